/*
 * Lets the user browse the device's directories and pick one as a sync folder. The pick goes back
 * to the launching intent as an absolute path with RESULT_OK. Every move goes through browseTo,
 * which checks the target, lists only non-hidden subdirectories, rebuilds the list through fill,
 * updates the path bar and sets the sync button. The shared field currentDirectory is what list
 * clicks, the back key, renaming and folder creation resolve names against. Because fill shows
 * names relative to it, onListItemClick rebuilds absolute paths by prefixing it. A long press
 * opens a rename dialog, and a managed dialog creates new folders.
 */
package com.priribex.android.tools.wifisyncr.localfilebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.common.FolderNameComparator;
import com.priribex.android.tools.wifisyncr.common.GeneralConstants;
import com.priribex.android.tools.wifisyncr.common.tracker.AnalyticsUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.activity.RoboListActivity;
import roboguice.inject.InjectView;

/**
 * Activity to choose a local folder on the device.
 */
public class LocalFileBrowser extends RoboListActivity {

  /** DEBUG LogTag. */
  private static final String TAG = "LocalFileBrowser";

  /** Short wait time before filling the list. */
  private static final int MIN_SLEEP_TIME = 10;

  /** Dialog ID for input Foldername dialog. */
  private static final int DIALOG_FOLDERNAME_INPUT = 0;

  /** Name to be used for Root-Path. */
  private static final String PATHROOT = "/";

  /** Possible displaymodes. */
  private enum DISPLAYMODE { ABSOLUTE, RELATIVE };

  /** Mode of displaying the file system. */
  private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;

  /** List of current directory entries. */
  private List<String> directoryEntries = new ArrayList<String>();

  /** The current directory. */
  private File currentDirectory = new File(PATHROOT);
  
  /** The root "/" directory. */
  private static final File ROOT = new File(PATHROOT);
  
  /** Comparator to sort folder names. */
  private static final FolderNameComparator FOLDER_NAME_COMPARATOR = new FolderNameComparator();
  
  /**
   * Set in onCreate from the external storage directory; isStorageDirectory and
   * browseToStorageRoot read it, so neither may run before onCreate has assigned it.
   */
  private File storageRootFile;
  
  /**
   * Filter to get only directories when accessing a given directory.
   */
  private static final FileFilter FILE_FILTER_DIR_ONLY = new FileFilter() {

    /**
     * Accepts only directories with names which don't start with a dot '.'.
     * @param file the file (i.e. directory) to test.
     * @return a boolean indicating if pathname should be accepted or not
     */
    public boolean accept(File file) {
      // Plain files never pass, so the list only ever holds folders; hidden folders such as
      // ".config" are skipped as well.
      return file.isDirectory() && !file.getName().startsWith(".");
    }
  };

  /** The UI element to show the currently chosen path. */
  @InjectView(R.id.filepath_bar)
  private TextView filepathBar;
  
  /**
   * Enabled or disabled by browseTo alone, after its permission and location checks.
   */
  @InjectView(R.id.syncToThisFolderButton)
  private Button mSyncToThisButton;

  /** {@inheritDoc} */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    AnalyticsUtils.getInstance(this).trackPageView("/LocalFileBrowser");
    
    // Must be assigned before the first browseTo below, which calls isStorageDirectory on this
    // field.
    storageRootFile = Environment.getExternalStorageDirectory();

    // The layout has to be set before browsing, because browseTo writes to the injected
    // filepathBar and mSyncToThisButton from this layout.
    setContentView(R.layout.filebrowser);

    registerForContextMenu(getListView());
    
    // Long presses go to onLongListItemClick; it always returns true, which consumes the event so
    // no normal item click follows.
    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
        return onLongListItemClick(v, pos, id);
      }
    });

    final Bundle extras = this.getIntent().getExtras();
    // Starts in the folder passed by the caller if one is given; a path that is not a folder falls
    // back inside browseTo to the storage root.
    if (extras != null && extras.containsKey(GeneralConstants.INTENT_DATA_SYNC_DIRECTORY)) {
      File initialDir = new File( extras.getString(GeneralConstants.INTENT_DATA_SYNC_DIRECTORY) );
      browseTo(initialDir);
    } else {
      browseToStorageRoot();
    }
  }

  @Override
  public void onBackPressed() {
    // Only "/" has no parent, so back leaves the activity there and otherwise climbs one level,
    // e.g. from /mnt/sdcard to /mnt.
    if (currentDirectory.getParent() != null) {
      upOneLevel();
    } else {
      finish();
    }
  }

  protected boolean onLongListItemClick(View v, int pos, long id) {
    Log.i(TAG, "onLongListItemClick id="+id);

    // The shown entry is a name relative to currentDirectory; "." and ".." are navigation entries,
    // not real folders, so they get no rename dialog.
    final String foldername = (String) getListView().getItemAtPosition(pos);
    if (!".".equals(foldername) && !"..".equals(foldername)) {
      final File chosenFile = new File(currentDirectory, foldername);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      LayoutInflater factory = LayoutInflater.from(this);
      final View renameView = factory.inflate(R.layout.filebrowser_input_rename, null);
      final TextView newFilenameText = (TextView) renameView.findViewById(R.id.filebrowser_new_filename);
      newFilenameText.setText(foldername);

      builder.setCancelable(true).setTitle(getString(R.string.filebrowsercontext_rename))
        .setView(renameView)
        .setPositiveButton(getString(R.string.filebrowser_rename_button_label),
        new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int id) {
            EditText editText = (EditText) renameView.findViewById(R.id.filebrowser_new_filename);
            String value = editText.getText().toString().trim();
            // The new name is resolved in the same currentDirectory, so a rename never moves the
            // folder elsewhere unless the typed name contains a separator.
            File newFile = new File(currentDirectory, value);
            rename(chosenFile, newFile);
          }
        }).setNeutralButton(getString(R.string.label_cancel_button),

            new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });

      AlertDialog renameDialog = builder.create();
      renameDialog.show();

    }

    // Returned for every position, including "." and "..", so a long press is always consumed.
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.filebrowser_menu, menu);
    return true;
  }

  /** {@inheritDoc} */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.itemFilebrowsermenuCancel:
        finish();
        return true;
      default:
        return false;
    }
  }

  /**
   * Choose the currently shown folder.
   * 
   * @param view
   *          the current {@link View}
   */
  public void useFolder(View view) {
    // The result reuses the launching intent with the absolute path added under
    // INTENTRESULT_FOLDERURL.
    setResult(Activity.RESULT_OK,
        getIntent().putExtra(GeneralConstants.INTENTRESULT_FOLDERURL, currentDirectory.getAbsolutePath()));
    finish();
  }

  /**
   * Create a new folder in current folder.
   * 
   * @param view
   *          the current {@link View}
   */
  public void createNewFolder(View view) {
    // The dialog itself is built in onCreateDialog under this id.
    showDialog(DIALOG_FOLDERNAME_INPUT);
  }

  /**
   * Creates folder with given name in current folder.
   * 
   * @param folderName
   *          name of new folder
   */
  private void createFolder(String folderName) {
    // mkdirs also creates missing parents, so a name such as "a/b" yields two nested folders.
    String folderPath = currentDirectory.getAbsolutePath() + "/" + folderName;
    File localPath = new File(folderPath);
    // An empty name (after the caller's trim) is rejected; an existing path, whether folder or
    // file, is reported as already existing instead of being created.
    if ("".equals(folderName)) {
      Toast toast = Toast.makeText(this, R.string.filebrowser_directory_could_not_be_created_empty_name, Toast.LENGTH_SHORT);
      toast.show();
    } else if (!localPath.exists()) {
      if (!localPath.mkdirs()) {
        Log.e(TAG, "Directory could not be created!");
        Toast toast = Toast.makeText(this, R.string.filebrowser_directory_could_not_be_created, Toast.LENGTH_SHORT);
        toast.show();
      } else {
        Log.v(TAG, "Successfully created path: " + localPath.getAbsolutePath());
      }
    } else {
      Log.e(TAG, "Directory already exists!");
      Toast toast = Toast.makeText(this, R.string.filebrowser_directory_already_exists, Toast.LENGTH_SHORT);
      toast.show();
    }
  }

  private void browseToRoot() {
    browseTo(ROOT);
  }

  private void browseToStorageRoot() {
    browseTo(storageRootFile);
  }
  
  private void upOneLevel() {
    if (currentDirectory.getParent() != null) {
      browseTo(currentDirectory.getParentFile());
    }
  }

  private void refresh() {
    browseTo(currentDirectory);
  }

  /**
   * The root "/" is accepted even when isDirectory reports false. The fallbacks always end: an
   * invalid target leads to the storage root, an invalid storage root leads to "/", and "/" is
   * only retried when listing another folder failed.
   */
  private void browseTo(final File aDirectory) {
    if (aDirectory.isDirectory() || isRootDirectory(aDirectory)) {
      currentDirectory = aDirectory;
      // currentDirectory is updated before listing, so a failed listing is followed by a jump to
      // "/", which replaces it again.
      final File[] files = currentDirectory.listFiles(FILE_FILTER_DIR_ONLY);
      if (files != null) {
        fill(files);
        filepathBar.setText(currentDirectory.getAbsolutePath());
        
        // The button is enabled only for a readable and writable folder that is neither "/" nor
        // the storage root; e.g. /mnt/sdcard/Music qualifies, /mnt/sdcard itself does not.
        boolean enabled = false;
        
        if (!currentDirectory.canRead()) {
          if (!currentDirectory.canWrite()) {
            Toast toast = Toast.makeText(this, R.string.filebrowser_no_read_write_access, Toast.LENGTH_SHORT);
            toast.show();
          } else {
            Toast toast = Toast.makeText(this, R.string.filebrowser_no_read_access, Toast.LENGTH_SHORT);
            toast.show();
          }
        } else if (!currentDirectory.canWrite()) {
          Toast toast = Toast.makeText(this, R.string.filebrowser_no_write_access, Toast.LENGTH_SHORT);
          toast.show();
        } else if (!isStorageDirectory(currentDirectory) && !isRootDirectory(currentDirectory)) {
          // Enable 'Sync to this folder' button
          enabled = true;
        } else {
          // If we are on the root or storage directory we don't want the user to select this 
          // folder for syncing
          enabled = false;
        }
        
        mSyncToThisButton.setEnabled(enabled);
      } else {
        // listFiles returns null when the folder cannot be listed, for example without read
        // permission.
        Toast toast = Toast.makeText(this, R.string.filebrowser_no_valid_directory, Toast.LENGTH_SHORT);
        toast.show();

        // Try to browse to root again, unless the root itself could not be listed
        if (!isRootDirectory(currentDirectory)) {
          browseToRoot();
        }
      }
    } else {
      Toast toast = Toast.makeText(this, R.string.filebrowser_no_valid_directory, Toast.LENGTH_SHORT);
      toast.show();

      // show storage root as fallback, or the root when the storage root is no folder either
      if (!isStorageDirectory(aDirectory)) {
        browseToStorageRoot();
      } else {
        browseToRoot();
      }
    }
  }

  /**
   * Sorts the array in place, rebuilds directoryEntries and installs a fresh adapter. "." and ".."
   * lead the list everywhere except at "/". Each path is cut after the current path, e.g. with
   * /mnt/sdcard (11 characters), /mnt/sdcard/Music becomes substring(12) = "Music". At "/" the
   * separator is the path itself, so /etc becomes substring(1) = "etc".
   */
  private void fill(final File[] files) {
    this.directoryEntries.clear();

    // sort entries by name
    Arrays.sort(files, FOLDER_NAME_COMPARATOR);

    // Short pause before filling the list
    try {
      // Blocks the calling UI thread for MIN_SLEEP_TIME milliseconds; an interruption is only
      // logged and the list is still filled.
      Thread.sleep(MIN_SLEEP_TIME);
    } catch (InterruptedException e) {
      Log.e(TAG, "Error waiting!", e);
    }

    // Add the "." and ".." == 'Up one level'
    if (!this.currentDirectory.getAbsolutePath().equals(ROOT.getAbsolutePath())) {
      // Add the "." == 'Go to root'
      this.directoryEntries.add(".");
      this.directoryEntries.add("..");
    }
    if (files != null) {
      // displayMode is final and set to RELATIVE, so in practice only the RELATIVE branch runs.
      switch (this.displayMode) {
        case ABSOLUTE:
          for (File file : files) {
            this.directoryEntries.add("/" + file.getPath());
          }
          break;
        case RELATIVE:
          // On relative Mode, we have to strip the current-path from the beginning
          int currentPathStringLenght = this.currentDirectory.getAbsolutePath().length();
          if (this.currentDirectory.getParent() != null) {
            for (File file : files) {
              this.directoryEntries.add(file.getAbsolutePath().substring(currentPathStringLenght + 1));
            }
          } else {
            for (File file : files) {
              this.directoryEntries.add(file.getAbsolutePath().substring(currentPathStringLenght));
            }
          }
          break;
        default:
          for (File file : files) {
            this.directoryEntries.add(file.getPath());
          }
      }
    }
    // The adapter wraps directoryEntries, so list positions match indexes in that list.
    ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this, R.layout.filebrowser_row,
        R.id.filebrowser_item, this.directoryEntries);

    this.setListAdapter(directoryList);
  }

  /** {@inheritDoc} */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Positions 0 and 1 are "." (jump to "/") and ".." (one level up) everywhere except at "/",
    // where the real folders start at 0.
    String selectedFileString = this.directoryEntries.get(position);
    if (selectedFileString.equals(".")) {
      browseToRoot();
    } else if (selectedFileString.equals("..")) {
      upOneLevel();
    } else {
      File clickedFile = null;
      switch (this.displayMode) {
        case RELATIVE:
          // Rebuilds the absolute path from the relative name, e.g. "Music" at /mnt/sdcard becomes
          // /mnt/sdcard/Music; at "/" the doubled slash in "//etc" is collapsed by File's path
          // normalization.
          clickedFile = new File(this.currentDirectory.getAbsolutePath() + "/"
              + this.directoryEntries.get(position));
          break;
        case ABSOLUTE:
          clickedFile = new File(this.directoryEntries.get(position));
          break;
        default:
          clickedFile = new File(this.directoryEntries.get(position));
          break;
      }
      if (clickedFile != null) {
        browseTo(clickedFile);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    Dialog dialog = null;

    LayoutInflater factory = LayoutInflater.from(this);
    // Only DIALOG_FOLDERNAME_INPUT is built; any other id returns null.
    switch (id) {
      case DIALOG_FOLDERNAME_INPUT:
        final View dialogView = factory.inflate(R.layout.filebrowser_input_foldername, null);

        builder.setCancelable(true)
            .setTitle(getString(R.string.file_browser_create_new_folder_headline)).setView(dialogView)
            .setPositiveButton(getString(R.string.button_label_create),
                new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog, int id) {
                    EditText editText = (EditText) dialogView.findViewById(R.id.filebrowser_input_foldername);
                    String value = editText.getText().toString().trim();
                    LocalFileBrowser.this.createFolder(value);
                    // Re-lists currentDirectory so the new folder shows up right after being
                    // created.
                    LocalFileBrowser.this.refresh();
                  }
                });

        dialog = builder.create();
        break;
      default:
    }
    return dialog;
  }

  /**
   * Renames a File or Directory.
   *
   * @param oldFile current file
   * @param newFile new file
   */
  private void rename(File oldFile, File newFile) {
    int toastMessageStringID;
    // renameTo reports success as a boolean rather than throwing. On success the message checks
    // newFile, on failure oldFile, since only the path that exists then can say whether it is a
    // folder.
    if (oldFile.renameTo(newFile)) {
      // Success
      refresh();
      if (newFile.isDirectory()) {
        toastMessageStringID = R.string.filebrowser_rename_folder_result_sucess;
      } else {
        toastMessageStringID = R.string.filebrowser_rename_file_result_sucess;
      }
    } else {
      // Failed
      if (oldFile.isDirectory()) {
        toastMessageStringID = R.string.filebrowser_rename_folder_result_failure;
      } else {
        toastMessageStringID = R.string.filebrowser_rename_file_result_failure;
      }
    }
    Toast toast = Toast.makeText(this, toastMessageStringID, Toast.LENGTH_SHORT);
    toast.show();
  }
  
  private boolean isRootDirectory(File file) {
    // Compares absolute path strings, so only a path that spells out exactly "/" counts as root;
    // isStorageDirectory below compares against the storage root the same way.
    return ROOT.getAbsolutePath().equals(file.getAbsolutePath());
  }
  
  private boolean isStorageDirectory(File file) {
    return storageRootFile.getAbsolutePath().equals(file.getAbsolutePath());
  }

}
