/*
 * Lets the user browse the SMB network from its root down through workgroups, servers and shares,
 * then pick a folder and hand it back to the calling activity. Each navigation step runs a
 * ScanShareTask that lists the folders of one path off the UI thread: a tap, the context menu,
 * back, or a typed server. Only a successful listing replaces the current entry, the credentials
 * and the shown list. A failure shows a toast, and an auth or host error also reopens an input
 * dialog. Credentials typed into the credentials dialog are reused by every later scan until that
 * dialog is cancelled.
 */
package com.priribex.android.tools.wifisyncr.network;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.common.GeneralConstants;
import com.priribex.android.tools.wifisyncr.common.RemoteFileComparator;
import com.priribex.android.tools.wifisyncr.common.WifiHelper;
import com.priribex.android.tools.wifisyncr.common.tracker.AnalyticsUtils;
import com.priribex.android.tools.wifisyncr.faq.FaqActivity;
import com.google.inject.Inject;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;

import roboguice.activity.RoboListActivity;
import roboguice.inject.InjectView;

public class NetworkExplorer extends RoboListActivity {

  /**
   * Ids of the managed dialogs built in onCreateDialog.
   */
  private static final int DIALOG_SERVERINPUT = 0;
  private static final int DIALOG_CREDENTIALSINPUT = 1;
  
  private String serverUrlInput;
  
  private ProgressDialog scanProgressDialog;
  /**
   * Set by the credentials dialog and read by each scan; a scan authenticates only when both are
   * non-null.
   */
  private String username;
  private String password;
  private Context mContext;
  /**
   * Credentials of the last successful listing, returned with the chosen path; null when that
   * listing was anonymous.
   */
  private NtlmPasswordAuthentication ntlmPasswordAuthentication;
  private static final RemoteFileComparator REMOTE_FILE_COMPARATOR = new RemoteFileComparator();

  /**
   * Sorted folders of the current entry, backing the shown adapter.
   */
  private List<RemoteFile> mListedRemoteFiles = new ArrayList<RemoteFile>();
  
  
  @InjectView(R.id.button_network_sync_folder)
  private Button buttonSyncFolder;
  
  @InjectView(R.id.network_address_bar)
  private TextView networkAddressBar;
  
  /**
   * Entry whose folders are shown; null until the first scan succeeds.
   */
  private RemoteFile mRemoteFile;
  
  /** The path of the latest scan, listed or not; the credentials dialog scans it again. */
  private String mScanPath;
  
  @Inject
  private WifiHelper mWifiHelper;

  
  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    AnalyticsUtils.getInstance(this).trackPageView("/NetworkExplorer");
    mContext = this;
    setContentView(((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.networkshares, null));
    
    createListview();
    registerForContextMenu(getListView());
    
    // Disables the sync button until a scan has set a current entry.
    checkButtonAvailability();
    
    if (mWifiHelper.isNetworkReady()){
      new ScanShareTask().execute(CifsHelper.SMB_ROOT);
    }else {
      Toast.makeText(this, getString(R.string.wifistatus_notenabledconnected), Toast.LENGTH_LONG).show();
      finish();   
    }
  }

  private void createListview() {
    final ListView lv   = getListView();
    
    lv.setTextFilterEnabled(true);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        // ArrayAdapter item ids equal positions, so id picks the tapped entry and scans into it.
        scanListItem(id);
      }
    });
    
    buttonSyncFolder.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // The button is enabled only when mRemoteFile is set, so it is not null here.
        returnSharePath(mRemoteFile); 
      }
    });
  }
  /**
   * Rescans the parent; if that scan fails, the current entry stays.
   */
  private void goShareBack() {
    if (mRemoteFile != null &&  mRemoteFile.getParentPath() != null){
      new ScanShareTask().execute(mRemoteFile.getParentPath());
    }
  }
  
  /**
   * Puts the chosen path and the current Wi-Fi SSID into the launching intent, adds username and
   * password only when the listing used them, and then closes.
   */
  private void returnSharePath(RemoteFile remoteFile) {
    Intent intent = getIntent();
    intent.putExtra(GeneralConstants.INTENTRESULT_SMBSHAREURL, remoteFile.getPath());
    intent.putExtra(GeneralConstants.INTENTRESULT_SMBSHAREURL_SSID, mWifiHelper.getSsid());
    
    if (ntlmPasswordAuthentication != null){
      intent.putExtra(GeneralConstants.INTENTRESULT_SMBUSERNAME, ntlmPasswordAuthentication.getUsername());
      intent.putExtra(GeneralConstants.INTENTRESULT_SMBPASSWORD, ntlmPasswordAuthentication.getPassword());
    }
    setResult(RESULT_OK, intent);
    finish();
    
  }

  /**
   * Takes the adapter item at position id and scans its path.
   */
  private void scanListItem(long id) {
    new ScanShareTask().execute(((RemoteFile) this.getListAdapter().getItem((int)id)).getPath());
  }

  /**
   * Runs only after a successful scan, so mRemoteFile is set. Builds a fresh adapter over the new
   * list and refreshes the button for the new entry.
   */
  private void createListAdapter() {
    
    networkAddressBar.setText("Folder: " + mRemoteFile.getPath());
    RemoteFileArrayAdapter adapter = new RemoteFileArrayAdapter (this, R.layout.networkexplorer_row, R.id.foldername, mListedRemoteFiles);
    
    checkButtonAvailability();
    
    setListAdapter(adapter);
  }

  
  
  private void checkButtonAvailability() {
    if (mRemoteFile != null && mRemoteFile.getParentPath() != null){
      buttonSyncFolder.setEnabled(true);
    }else {
      buttonSyncFolder.setEnabled(false);
    }
  }



  private void scanHost(DialogInterface dialog, String serverUrl) {
    if(!"".equals(serverUrl)){
      serverUrlInput = serverUrl;
      dialog.dismiss();
      
      if(serverUrlInput == null || "".equals(serverUrlInput)){
        Toast.makeText(this, this.getString(R.string.network_errorhostunknown), Toast.LENGTH_LONG).show();
      }else {
        dismissDialog(DIALOG_SERVERINPUT);
        new ScanShareTask().execute(serverUrlInput);
      }
    }else {
      Toast.makeText(getApplicationContext(), getString(R.string.error_inputnotvalid), Toast.LENGTH_SHORT).show();
    }
  }
  
  /**
   * showDialog calls this once per id and then reuses the dialog, so typed text survives between
   * showings.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LayoutInflater factory = LayoutInflater.from(this);
    switch (id) {

    case DIALOG_SERVERINPUT:
      final View serverInputView = factory.inflate(R.layout.network_input_server, null);
      builder.setCancelable(true)
             .setTitle(this.getString(R.string.network_enterserver))
             .setView(serverInputView)
             .setPositiveButton(this.getString(R.string.network_scanshares), 
                              new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                 // The input is trimmed before scanHost checks it for emptiness.
                 scanHost(dialog, ((EditText)serverInputView.findViewById(R.id.serverurl)).getText().toString().trim());
               }
               
      }).setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          startActivity(new Intent(mContext, FaqActivity.class));
        }
      });
      dialog = builder.create();
      break;
     
     case DIALOG_CREDENTIALSINPUT:
       final View credentialsInputView = factory.inflate(R.layout.network_input_credentials,null);
       builder.setCancelable(true)
              .setTitle(this.getString(R.string.network_enterauthentication))
              .setView(credentialsInputView)
              .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          // Stores the trimmed credentials and rescans mScanPath, the path whose
                          // listing failed.
                          username = ((EditText)credentialsInputView.findViewById(R.id.network_username)).getText().toString().trim();
                          password = ((EditText)credentialsInputView.findViewById(R.id.network_password)).getText().toString().trim();
                          new ScanShareTask().execute(mScanPath);
                        }
                      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                          // Cancelling drops the credentials, so later scans go anonymous.
                          username = null;
                          password = null;
                        }
               }).setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                   startActivity(new Intent(mContext, FaqActivity.class));
                 }
               });
       dialog = builder.create();
       break;
    }
    return dialog;
}

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.network_menu, menu);
      return true;
  }
  
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
      // Every item, handled or not, is reported as consumed.
      switch (item.getItemId()) {
      case R.id.itemNetworkMenuScan:
        showDialog(DIALOG_SERVERINPUT);
          break;
      case R.id.itemNetworkMenuCancel:
          finish();
          break;
      }
      return true;
  }
  
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.network_context_menu, menu);
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    
    switch (item.getItemId()) {
    case R.id.itemNetworkOpen: 
          // info.id is the item position, as with a tap.
          scanListItem(info.id);
      break;
    default:
      result = super.onContextItemSelected(item);
    }
    return result;
  }
  
  @Override
  public void onBackPressed() {
    // Goes up one level while there is a parent; at the top level, back closes the activity
    // without a result.
    if (mRemoteFile != null && mRemoteFile.getParentPath() != null){
      goShareBack();
    }else {
      finish();
    }
  }
  
  /**
   * Lists the folders of one path in the background, using the activity's fields for its input and
   * output.
   */
  private class ScanShareTask extends AsyncTask<String, Integer, List<RemoteFile>>{

    /**
     * Failure caught in doInBackground, handled on the UI thread in onPostExecute.
     */
    private Throwable throwable;
    /**
     * Cleared by onCancelled so that a late result is dropped.
     */
    private volatile boolean running = true;
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate and cancelable; cancelling it cancels the task with
        // interruption.
        scanProgressDialog = ProgressDialog.show(NetworkExplorer.this, "" , NetworkExplorer.this.getString(R.string.network_scanning), true, true);
        scanProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            ScanShareTask.this.cancel(true);
          }
        });
    }

    @Override
    protected void onPostExecute(List<RemoteFile> result) {
      super.onPostExecute(result);
      
      if (running){
        scanProgressDialog.dismiss();
        if(throwable == null){
          // Empties the list the old adapter holds before the new sorted list takes its place.
          mListedRemoteFiles.clear();
          mListedRemoteFiles = result;
          createListAdapter();
        }else {
          // The progress dialog is already closed and the shown list stays as it was.
          handleExceptionAfterProcessing(throwable);
        }
      }
     }
    
    @Override
    protected List<RemoteFile> doInBackground(String... params) {
      
      try {
        // Stored before anything can fail, so the credentials dialog retries this same path.
        mScanPath = params[0];
        NtlmPasswordAuthentication authentication;
        if(username != null && password != null){
          // The domain is null; only username and password are given.
          authentication = new NtlmPasswordAuthentication(null, username, password);
        }else {
          authentication = null;
        }
        RemoteFile remoteFile;
        if (authentication != null){
          remoteFile = new RemoteSmbFile (params[0], authentication);
        }else {
          remoteFile = new RemoteSmbFile (params[0]);
        }
        
        // Throws on failure, so a failed scan skips the state updates below.
        List<RemoteFile> fileList = remoteFile.listFolders();
        // Sorts in place, which works because listFolders returns an ArrayList.
        Collections.sort(fileList, REMOTE_FILE_COMPARATOR);

        // Only a listed folder becomes current, with the credentials that listed it, so a failed
        // scan leaves the shown folder, the sync button and back as they were.
        ntlmPasswordAuthentication = authentication;
        mRemoteFile = remoteFile;
        return fileList;
      } catch (Throwable e){
        throwable = e;
      }
      return null;
    }
    
    private void handleExceptionAfterProcessing(Throwable e){
      String msg;
      
      // SmbAuthException extends SmbException, so it is tested first; otherwise an auth failure
      // would show the host error.
      if (e instanceof SmbAuthException){
        msg = NetworkExplorer.this.getString(R.string.network_authentication_required);
        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
        
        showDialog(DIALOG_CREDENTIALSINPUT);
        
      }else if (e instanceof SmbException) {
        msg = NetworkExplorer.this.getString(R.string.network_errorhostunknown);
        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
        
        showDialog(DIALOG_SERVERINPUT);
        
      }else if (e instanceof MalformedURLException) {
        msg = NetworkExplorer.this.getString(R.string.network_errormalformedurl);
        Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
        
      }else {
        // Other errors are only printed, with no dialog.
        e.printStackTrace();
      }
    }
    
    /**
     * Sets the running status to false, so that results are no longer accepted.
     */
    @Override
    protected void onCancelled() {
      this.running = false;
    }

    
  }
  
}
