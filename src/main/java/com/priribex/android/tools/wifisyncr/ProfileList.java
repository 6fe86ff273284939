/*
 * Shows the stored sync profiles in a list and lets the user sync, edit, reset, delete or open the
 * folder of each one, through a popup on item click and a long-press context menu. updateUi is the
 * central refresh: it reloads every profile from the database, reconciles RUNNING statuses with
 * whether the sync service exists, then refills the adapter. A sync starts by handing a profile id
 * to SyncService after wifi, SSID and already-running checks. The service reports back through
 * broadcasts, which SyncProgressReceiver turns into toasts, progress-bar changes and another
 * updateUi. On a first run or a version change, onCreate also sets up billing and shows a
 * changelog whose dismissal stores the version code and only then checks wifi.
 */
package com.priribex.android.tools.wifisyncr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.priribex.android.tools.wifisyncr.about.MainAboutDialogCreator;
import com.priribex.android.tools.wifisyncr.billing.BillingActivity;
import com.priribex.android.tools.wifisyncr.billing.auxiliary.ProductItem;
import com.priribex.android.tools.wifisyncr.common.ChangelogBuilder;
import com.priribex.android.tools.wifisyncr.common.GeneralConstants;
import com.priribex.android.tools.wifisyncr.common.GeneralConstants.ServiceCommand;
import com.priribex.android.tools.wifisyncr.common.PreferencesConstants;
import com.priribex.android.tools.wifisyncr.common.RoboOrmLiteListActivity;
import com.priribex.android.tools.wifisyncr.common.StatusLastSync;
import com.priribex.android.tools.wifisyncr.common.Utils;
import com.priribex.android.tools.wifisyncr.common.WifiHelper;
import com.priribex.android.tools.wifisyncr.common.tracker.AnalyticsUtils;
import com.priribex.android.tools.wifisyncr.persistence.DatabaseHelper;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;
import com.priribex.android.tools.wifisyncr.profilemanager.ProfileDetailActivity;
import com.priribex.android.tools.wifisyncr.profilemanager.ProfileListArrayAdapter;
import com.priribex.android.tools.wifisyncr.sync.SyncService;
import com.priribex.android.tools.wifisyncr.syncfolder.SyncFolderDialogCreator;
import com.google.inject.Inject;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest.ResponseCode;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction.PurchaseState;

import roboguice.inject.InjectView;

public class ProfileList extends RoboOrmLiteListActivity<DatabaseHelper> {

	/**
	 * Preference key for the version code whose changelog was last acknowledged; isUpdate compares
	 * it with the running version, and the changelog button writes it.
	 */
	private static final String LAST_VERSION_CODE_KEY = "last_version_code";
	private static final String TAG = "ProfileList";

	/**
	 * Default shared preferences, read for the notifier, autostart-wifi and version-code settings.
	 */
	private SharedPreferences mPreferences;

	private ProfileListArrayAdapter mProfileListArrayAdapter;
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Snapshot from the last refreshProfileList; null before the first successful query and left
	 * unchanged when a query fails. isSyncRunning and onSyncClick read it, so it is only as fresh
	 * as the last updateUi.
	 */
	private List<Profile> mProfileList;

	/**
	 * Indeterminate bar shown while a sync runs; changed only through showSyncProgressInUi and
	 * hideSyncProgressInUi.
	 */
	@InjectView(R.id.action_sync_progress)
	private ProgressBar mProgressBar;

	/**
	 * Holds the cancel control; VISIBLE during a sync, GONE otherwise so it takes no space.
	 */
	@InjectView(R.id.bottom_control_bar)
	private LinearLayout mBottomControlBar;

	/**
	 * Created only on an update run that finds the pro item unpurchased; its callbacks route
	 * billing results back into this activity.
	 */
	private AbstractBillingObserver mBillingObserver;

	/**
	 * Created on the first onResume and unregistered in onDestroy; null means no receiver is
	 * registered.
	 */
	private SyncProgressReceiver mSyncProgressReceiver;

	@Inject
	private WifiHelper mWifiHelper;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		AnalyticsUtils.getInstance(this).trackPageView("/ProfileList");

		// The layout must be set before getListView, registerForContextMenu and updateUi, which
		// use the list and the progress views.
		setContentView(R.layout.profilemanager);
		if (mDatabaseHelper == null)
			mDatabaseHelper = new DatabaseHelper(this);
		registerForContextMenu(getListView());
		createQuickActions();
		// First fill of the list; through checkRunningSync this also decides whether the progress
		// UI starts visible.
		updateUi();

		// A first run counts as an update because the stored code defaults to 0. In that case the
		// wifi check waits for the changelog to be dismissed, so its dialog does not stack on the
		// changelog.
		if (isUpdate()) {
			// Configure billing.
			if (!BillingController.isPurchased(this,
					ProductItem.PRO_VERSION.getItemId())) {
				// Only onBillingChecked and onTransactionsRestored carry behaviour; the purchase
				// callbacks do nothing here.
				mBillingObserver = new AbstractBillingObserver(ProfileList.this) {
					@Override
					public void onPurchaseStateChanged(String itemId,
							PurchaseState state) {
					}

					@Override
					public void onBillingChecked(boolean supported) {
						ProfileList.this.onBillingChecked(supported);
					}

					@Override
					public void onRequestPurchaseResponse(String itemId,
							ResponseCode response) {
					}

					@Override
					public void onTransactionsRestored() {
						// After a restore the local purchase state may now include the pro item,
						// so the header logo is checked again.
						ProfileList.this.checkProStatusAndUpdateUi();
						super.onTransactionsRestored();
					}

					@Override
					public void onErrorRestoreTransactions(ResponseCode response) {
						super.onErrorRestoreTransactions(response);
					}
				};

				BillingController.registerObserver(mBillingObserver);
				// The answer arrives asynchronously in the observer's onBillingChecked, which
				// forwards to this activity's onBillingChecked.
				BillingController.checkBillingSupported(this);
			} else {
				// Already purchased: only the header logo needs swapping, with no billing
				// round-trip.
				checkProStatusAndUpdateUi();
			}

			// Show changelog dialog.
			final int versionCode = Utils.getActualVersionCode(this);
			ChangelogBuilder.create(this,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = mPreferences
									.edit();
							// Because the code is stored only here, the changelog keeps
							// reappearing on every launch until this listener runs.
							editor.putLong(LAST_VERSION_CODE_KEY, versionCode);
							editor.commit();
							dialog.dismiss();
							ProfileList.this.checkWifiState();
						}
					}).show();
		} else {
			// Normal start: purchase state is read locally and no billing check is made.
			checkWifiState();
			checkProStatusAndUpdateUi();
		}
	}

	/**
	 * Reached through the billing observer. If billing is unsupported nothing changes; if
	 * supported but not purchased locally, transactions are restored, and their completion calls
	 * checkProStatusAndUpdateUi through onTransactionsRestored.
	 */
	public void onBillingChecked(boolean supported) {
		if (supported) {
			if (!BillingController.isPurchased(this,
					ProductItem.PRO_VERSION.getItemId())) {
				BillingController.restoreTransactions(this);
			} else {
				checkProStatusAndUpdateUi();
			}
		}
	}

	/**
	 * Only ever switches the logo to the pro image and never back, so a non-pro result keeps the
	 * layout's default header.
	 */
	private void checkProStatusAndUpdateUi() {
		boolean isProUser = BillingController.isPurchased(this,
				ProductItem.PRO_VERSION.getItemId());
		if (isProUser) {
			ImageView header = (ImageView) findViewById(R.id.action_bar_logo);
			header.setImageResource(R.drawable.header_plus);
		}
	}

	/**
	 * On SQLException mProfileList keeps its previous contents, so the list shows the old data
	 * rather than clearing.
	 */
	private void refreshProfileList() {
		try {
			mProfileList = getHelper().getProfileDao().queryForAll();
		} catch (SQLException e) {
			Log.e(TAG, "Cant get profile list from DB.");
			e.printStackTrace();
		}
	}

	/**
	 * Compares profile.getStatusLastSync() to the presence of
	 * SyncService.instance. If there is no service instance (the service is
	 * killed, maybe because the app crashed) but one or more
	 * StatusLastSync.RUNNING entries exist in the database, the crashed sync is
	 * aborted. The sync progress bar is shown only while the service exists and
	 * a sync is running; otherwise it is removed.
	 */
	private void checkRunningSync() {
		// A missing service with RUNNING entries means no sync can actually finish them, so they
		// are marked aborted first.
		if (SyncService.instance == null && isSyncRunning()) {
			Log.w(TAG, "Crashed profiles found, aborting them.");
			try {
				abortAllRunningSyncs();
			} catch (SQLException e) {
				Log.e(TAG, "Error aborting running profiles.");
			}
		}

		// abortAllRunningSyncs changes the profiles in mProfileList in place, so this second
		// isSyncRunning sees no RUNNING entry. Example: service absent, one RUNNING profile → it
		// becomes ABORTED and the progress UI is hidden; service present with no RUNNING profile →
		// also hidden.
		if (SyncService.instance == null || !isSyncRunning()) {
			hideSyncProgressInUi();
		} else {
			showSyncProgressInUi();
		}
	}

	/**
	 * A null list counts as nothing running; the scan returns at the first RUNNING profile.
	 */
	private boolean isSyncRunning() {
		if (mProfileList != null) {
			for (Profile profile : mProfileList) {
				if (profile.getStatusLastSync() == StatusLastSync.RUNNING) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Called only after isSyncRunning found a RUNNING entry, so mProfileList is non-null here.
	 * Each RUNNING profile gets ABORTED and the current time, saved one at a time; an SQLException
	 * ends the loop and leaves later profiles unchanged in the database.
	 */
	private void abortAllRunningSyncs() throws SQLException {
		for (Profile profile : mProfileList) {
			if (profile.getStatusLastSync() == StatusLastSync.RUNNING) {
				profile.setStatusLastSync(StatusLastSync.ABORTED);
				profile.setLastSynced(new Date());
				getHelper().getProfileDao().update(profile);
			}
		}
	}

	/**
	 * True whenever the stored code differs from the running one, in either direction. Example:
	 * stored 12, running 13 → true; both 13 → false; nothing stored reads as 0 → true.
	 */
	private boolean isUpdate() {
		final int versionCode = Utils.getActualVersionCode(this);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		long lastVersionCode = settings.getLong(LAST_VERSION_CODE_KEY, 0);

		// Check if it is the first run or an update.
		if (versionCode != lastVersionCode) {
			Log.i(TAG, "versionCode " + versionCode
					+ " is different from the last known version "
					+ lastVersionCode);
			return true;
		} else {
			Log.i(TAG, "versionCode " + versionCode + " is already known");
			return false;
		}
	}

	/**
	 * The four action items are created once and shared by every popup; their click listeners are
	 * replaced on each row click so they act on the profile last tapped.
	 */
	private void createQuickActions() {
		final ListView listview = getListView();

		final ActionItem editAction = new ActionItem();
		editAction.setTitle(getString(R.string.label_edit_button));
		editAction.setIcon(getResources().getDrawable(R.drawable.ic_edit));

		final ActionItem deleteAction = new ActionItem();
		deleteAction.setTitle(getString(R.string.label_delete_button));
		deleteAction.setIcon(getResources().getDrawable(R.drawable.ic_delete));

		final ActionItem syncAction = new ActionItem();
		syncAction.setTitle(getString(R.string.label_sync_button));
		syncAction.setIcon(getResources().getDrawable(R.drawable.ic_sync));

		final ActionItem openAction = new ActionItem();
		openAction.setTitle(getString(R.string.label_folder_information));
		openAction.setIcon(getResources().getDrawable(R.drawable.ic_open));

		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A new popup is anchored at the tapped row view on every click.
				final QuickAction quickAction = new QuickAction(view);
				final Profile profile = (Profile) listview
						.getItemAtPosition(position);
				if (profile == null) {
					Log.e(TAG, "Cant find profile with ID " + id);
				} else {
					// The local path of the profile's first sync entry is the folder offered by
					// the open action.
					final File syncFolder = new File(profile.getFirstSync()
							.getLocalPath());

					editAction.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							editProfile(profile);
							dismissQuickAction(quickAction);
						}
					});

					deleteAction.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteProfile(profile);
							dismissQuickAction(quickAction);
						}
					});

					syncAction.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							syncProfile(profile);
							dismissQuickAction(quickAction);
						}
					});

					openAction.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							openSyncFolder(syncFolder);
							dismissQuickAction(quickAction);
						}
					});

					quickAction.addActionItem(syncAction);
					// Popup order is sync, then open only when the folder exists on the device,
					// then edit and delete.
					if (syncFolder != null && syncFolder.exists()) {
						quickAction.addActionItem(openAction);
					}
					quickAction.addActionItem(editAction);
					quickAction.addActionItem(deleteAction);

					quickAction.setAnimStyle(4);
					quickAction.show();
				}
			}
		});
	}

	/**
	 * Order matters: the list is reloaded before checkRunningSync reads statuses. The first call
	 * creates and attaches the adapter; later calls clear it and re-add each profile, with
	 * notifyOnChange refreshing the view.
	 */
	public void updateUi() {
		refreshProfileList();
		checkRunningSync();
		if (mProfileListArrayAdapter == null) {
			mProfileListArrayAdapter = new ProfileListArrayAdapter(this,
					R.layout.profilemanager_row, R.id.profile_manager_row,
					mProfileList);
			setListAdapter(mProfileListArrayAdapter);
			mProfileListArrayAdapter.setNotifyOnChange(true);
		} else {
			mProfileListArrayAdapter.clear();
			// A null or empty query result leaves the adapter empty after the clear.
			if (mProfileList != null && !mProfileList.isEmpty()) {
				for (Profile profile : mProfileList) {
					mProfileListArrayAdapter.add(profile);
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The long-press menu offers sync, edit, reset and delete, dispatched in
		// onContextItemSelected.
		getMenuInflater().inflate(R.menu.profile_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean returnValue;
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
				.getMenuInfo();
		// menuInfo.position indexes the adapter, so the profile is the one in the long-pressed
		// row.
		Profile profile = mProfileListArrayAdapter.getItem(menuInfo.position);
		switch (item.getItemId()) {
		case R.id.itemProfileSyncNow:
			syncProfile(profile);
			returnValue = true;
			break;
		case R.id.itemProfileEdit:
			editProfile(profile);
			returnValue = true;
			break;
		case R.id.itemProfileResetState:
			resetProfile(profile);
			returnValue = true;
			break;
		case R.id.itemProfileDelete:
			deleteProfile(profile);
			returnValue = true;
			break;
		default:
			// Ids not handled here go to the superclass, whose result is returned.
			returnValue = super.onContextItemSelected(item);
		}
		return returnValue;
	}

	/**
	 * After confirmation the profile is set back to NEVER with no last-sync time. A DB failure is
	 * only logged; updateUi still runs and reloads from the database, so the list shows what was
	 * actually stored.
	 */
	private void resetProfile(final Profile profile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.profilelist_suretoreset)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								profile.setStatusLastSync(StatusLastSync.NEVER);
								profile.setLastSynced(null);
								try {
									getHelper().getProfileDao()
											.update(profile);
								} catch (SQLException e) {
									Log.e(TAG, "DB/SQL Error reseting profile.");
								}
								updateUi();
							}
						})
				.setNegativeButton(R.string.dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * If anything is running, one toast is shown; otherwise each profile goes through syncProfile,
	 * so a failing wifi or SSID check shows a toast for every profile.
	 */
	public void onSyncClick(View view) {
		if (isSyncRunning()) {
			toastSyncAlreadyRunning();
		} else {
			for (Profile profile : mProfileList) {
				syncProfile(profile);
			}
		}
	}

	private void toastSyncAlreadyRunning() {
		toastMessage(getString(R.string.profilelist_message_sync_already_running));
	}

	public void onCreateProfileClick(View view) {
		createProfile();
	}

	public void onCancelSyncClick(View view) {
		cancelSync();
	}

	public void onOpenFacebookClick(View view) {
		openBrowser("https://www.facebook.com/exampleapps");
	}

	public void onOpenTwitterClick(View view) {
		openBrowser("https://twitter.com/exampleapps");
	}

	/**
	 * Sets the static cancel flag that SyncService reads; the ABORTED broadcast handler reads the
	 * same flag to choose the user-cancelled message. The progress UI hides at once without
	 * waiting for the service.
	 */
	private void cancelSync() {
		SyncService.setSyncIsCanceled(true);
		hideSyncProgressInUi();
	}

	/**
	 * Checks run in order: wifi enabled and network ready; SSID matching the profile's first sync
	 * unless the ignore-SSID preference is on or the current SSID is null; no sync already
	 * running. Example: connected to "home", profile expects "office", ignore off → wrong-SSID
	 * toast and no service start.
	 */
	private void syncProfile(Profile profile) {
		if (!mWifiHelper.isWifiEnabled() || !mWifiHelper.isNetworkReady()) {
			Toast.makeText(this, R.string.wifistatus_notenabledconnected,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (mWifiHelper.getSsid() != null
				&& !mWifiHelper.getSsid().equals(
						profile.getFirstSync().getSsid())
				&& !PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean(PreferencesConstants.IGNORE_SSID, false)) {
			Toast.makeText(this, R.string.wifistatus_wrongsssid,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (isSyncRunning()) {
			toastSyncAlreadyRunning();
			return;
		}

		// Progress is shown before the service replies; the STARTED broadcast shows it again.
		showSyncProgressInUi();
		if (mPreferences.getBoolean(PreferencesConstants.ANDROID_NOTIFIER_SUPPORT, false)) {
			sendAndroidNotifierMessage("Syncing profile " + profile.getName()
					+ "...");
		}

		// The service receives only the profile id and loads the profile itself.
		Intent intent = new Intent(this, SyncService.class);
		intent.putExtra(GeneralConstants.INTENT_DATA_PROFILE_ID, profile.getId());
		startService(intent);

	}

	/**
	 * Broadcasts a title and description to an external notifier's action; callers send it only
	 * when the notifier preference is on, and with no receiver installed the broadcast has no
	 * effect.
	 */
	private void sendAndroidNotifierMessage(String message) {
		Intent i = new Intent(
				"org.damazio.notifier.service.UserReceiver.USER_MESSAGE");
		i.putExtra("title", "Wifi Syncr");
		i.putExtra("description", message);
		Log.v(TAG, "Sending AndroidNotifier notification...");
		sendBroadcast(i);
	}

	/**
	 * Used on a local sync start and on the STARTED broadcast; hideSyncProgressInUi undoes both
	 * visibility changes.
	 */
	private void showSyncProgressInUi() {
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.VISIBLE);
		mBottomControlBar.setVisibility(View.VISIBLE);
	}

	/**
	 * After confirmation the row is removed from the adapter only if the database delete
	 * succeeded, so a failed delete leaves the list matching the database.
	 */
	private void deleteProfile(final Profile profile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.profilelist_suretodelete)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									getHelper().getProfileDao().delete(profile);
									mProfileListArrayAdapter.remove(profile);
								} catch (SQLException e) {
									Log.e(TAG, "DB/SQL Error reseting profile.");
								}
							}
						})
				.setNegativeButton(R.string.dialog_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The detail screen gets the profile id; createProfile uses the same request code without an
	 * id, and onActivityResult reloads the list on RESULT_OK.
	 */
	private void editProfile(Profile profile) {
		Intent intent = new Intent(this, ProfileDetailActivity.class);
		intent.putExtra(GeneralConstants.INTENT_DATA_PROFILE_ID, profile.getId());
		startActivityForResult(intent, GeneralConstants.ACTIVITY_PROFILE_DETAIL);
	}

	/**
	 * With wifi off, the "autostartWifi" preference turns it on directly; otherwise a dialog asks
	 * the user. With wifi on but not connected, only a toast is shown.
	 */
	private void checkWifiState() {
		// With wifi off, the autostart preference decides between turning it on at once and asking
		// through the wifi-start dialog.
		if (!mWifiHelper.isWifiEnabled()) {
			if (mPreferences.getBoolean(PreferencesConstants.AUTOSTART_WIFI, false)) {
				Toast.makeText(this, R.string.wifistatus_autostart,
						Toast.LENGTH_LONG).show();
				mWifiHelper.startWifi();
			} else {
				showDialog(GeneralConstants.DIALOG_WIFISTART_ID);
			}
		} else {
			if (!mWifiHelper.isNetworkReady()) {
				Toast.makeText(this, R.string.wifistatus_notconnected,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Every handled item returns true; unknown ids return false so the framework keeps handling
	 * them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemMainmenuAdd:
			createProfile();
			break;
		case R.id.itemMainmenuSettings:
			Intent preferencesIntent = new Intent(this,
					PreferencesActivity.class);
			startActivity(preferencesIntent);
			break;
		case R.id.itemMainmenuAbout:
			showDialog(GeneralConstants.DIALOG_ABOUT_ID);
			break;
		case R.id.itemMainmenuPro:
			Intent billingIntent = new Intent(this, BillingActivity.class);
			startActivity(billingIntent);
			break;
		default:
			return false;
		}
		return true;
	}

	private void createProfile() {
		Intent i = new Intent(this, ProfileDetailActivity.class);
		startActivityForResult(i, GeneralConstants.ACTIVITY_PROFILE_DETAIL);
	}

	/**
	 * Tries a view intent bound to one file-manager package, then one bound to another, starting
	 * each only if it resolves; otherwise a dialog shows the folder's file URI.
	 */
	private void openSyncFolder(File syncFolder) {
		Intent intentInstalled = new Intent(Intent.ACTION_VIEW);
		Intent intentOpenIntents = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(syncFolder);
		intentInstalled.setDataAndType(uri, "vnd.android.cursor.item/*");
		intentInstalled.setPackage("com.metago.astro");
		intentOpenIntents.setPackage("org.openintents.filemanager");

		if (isCallable(intentInstalled)) {
			startActivity(intentInstalled);
		} else if (isCallable(intentOpenIntents)) {
			startActivity(intentOpenIntents);
		} else {

			Dialog sdialog = SyncFolderDialogCreator
					.createSyncFolderDialog(this, uri.toString());
			sdialog.show();
		}
	}

	/**
	 * Resolvable when at least one default-category activity matches; starting an unresolvable
	 * intent would throw ActivityNotFoundException.
	 */
	private boolean isCallable(Intent intent) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list != null && list.size() > 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * The wifi start dialog asks to enable wifi; the about dialog is the about list. showDialog
	 * creates each one once and reuses it afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown ids return null, which showDialog treats as no dialog to show.
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case GeneralConstants.DIALOG_WIFISTART_ID:
			builder.setMessage(getString(R.string.wifistatus_dialogmessage))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.dialog_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mWifiHelper.startWifi();
									dialog.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.dialog_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case GeneralConstants.DIALOG_ABOUT_ID:
			dialog = MainAboutDialogCreator.createMainAboutDialog(this);
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// One request code covers both creating and editing a profile. The list is reloaded only on
		// RESULT_OK.
		switch (requestCode) {
		case GeneralConstants.ACTIVITY_PROFILE_DETAIL:
			if (resultCode == RESULT_OK) {
				updateUi();
			}
			break;
		}
	}

	public void toastMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try {
			Profile profile = getHelper().getProfileDao().queryForId((int) id);
			editProfile(profile);
		} catch (SQLException e) {
			Log.e(TAG, "SQL error");
			e.printStackTrace();
		}
	}

	/**
	 * INVISIBLE keeps the progress bar's space in the layout, while GONE collapses the control
	 * bar.
	 */
	private void hideSyncProgressInUi() {
		mProgressBar.setVisibility(View.INVISIBLE);
		mBottomControlBar.setVisibility(View.GONE);
	}

	/**
	 * Handles the service's progress broadcasts, each carrying a command name and a profile id.
	 * Every broadcast ends in updateUi, so statuses the service wrote to the database reach the
	 * list.
	 */
	public class SyncProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				ServiceCommand command = ServiceCommand.valueOf(intent
						.getStringExtra(GeneralConstants.SYNCPROGRESS_COMMAND));
				// -1 when the extra is missing. The profile is looked up before the switch,
				// although only ALREADYUP2DATE and FINISHED use it, for the notifier text.
				int profile_id = intent.getIntExtra(
						GeneralConstants.SYNCPROGRESS_PROFILE_ID, -1);
				Profile currentProfile = getHelper().getProfileDao()
						.queryForId(profile_id);
				switch (command) {
				case STARTED:
					showSyncProgressInUi();
					break;
				case ALREADYUP2DATE:
					Toast.makeText(getApplicationContext(),
							R.string.syncservice_allup2date, Toast.LENGTH_LONG)
							.show();
					if (mPreferences.getBoolean(PreferencesConstants.ANDROID_NOTIFIER_SUPPORT, false)) {
						sendAndroidNotifierMessage("Profile "
								+ currentProfile.getName() + " already synced.");
					}
					hideSyncProgressInUi();
					break;
				case FINISHED:
					if (mPreferences.getBoolean(PreferencesConstants.ANDROID_NOTIFIER_SUPPORT, false)) {
						sendAndroidNotifierMessage("Finished syncing profile "
								+ currentProfile.getName());
					}
					hideSyncProgressInUi();
					break;
				case ABORTED:
					// The same static flag set by cancelSync tells a user cancel apart from an
					// error abort.
					if (SyncService.isSyncIsCanceled()) {
						Toast.makeText(getApplicationContext(),
								R.string.syncservice_userabortedsync,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.syncservice_errorwhilesyncing,
								Toast.LENGTH_LONG).show();
					}
					hideSyncProgressInUi();
					break;
				case NOSPACEONDEVICE:
					Toast.makeText(getApplicationContext(),
							R.string.syncservice_nospaceleftondevice,
							Toast.LENGTH_LONG).show();
					hideSyncProgressInUi();
					break;
				// The percentage is only logged; the bar stays indeterminate.
				case UPDATEPROGRESS:
					int progress = intent.getIntExtra(
							GeneralConstants.SYNCPROGRESS_VALUE, -1);
					Log.d(TAG, "Received UPDATEPROGRESS with " + progress
							+ "% done.");
					break;
				default:
					Log.e(TAG,
							"Received unkown broadcast command from sync service!");
				}
			} catch (SQLException e) {
				Log.e(TAG, "Error accessing DB in SyncReceiver");
				e.printStackTrace();
			}

			// Runs after every command, also after a DB error, so the list is always reloaded.
			updateUi();
		}
	}

	@Override
	protected void onResume() {
		// Registered on the first resume only and kept until onDestroy, so the list also follows
		// syncs that end while another screen is on top.
		if (mSyncProgressReceiver == null) {
			mSyncProgressReceiver = new SyncProgressReceiver();
			this.registerReceiver(mSyncProgressReceiver, new IntentFilter(
					GeneralConstants.SYNCPROGRESS_UPDATE));
		}
		// Rechecks on each resume because a sync may have ended, or the service died, while this
		// screen was paused; it uses the existing mProfileList without querying again.
		checkRunningSync();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Null when onResume never ran, so there is nothing to unregister.
		if (mSyncProgressReceiver != null) {
			unregisterReceiver(mSyncProgressReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Dismissal is posted 10 ms later rather than done inline, so it runs after the action item's
	 * click handling has returned.
	 */
	private void dismissQuickAction(final QuickAction quickAction) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				quickAction.dismiss();
			}
		}, 10);
	}

	/**
	 * Opens the page in whatever app handles ACTION_VIEW for that URI.
	 */
	private void openBrowser(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
	}
}
