/*
 * Screen for creating or editing one profile: a list with fixed positions shows remote URL (0),
 * local directory (1), SSID (2), last sync (3) and, when a username exists, the username (4). Taps
 * on rows 0 and 1 start the share browser or local folder browser for a result, and
 * onActivityResult writes the chosen values back into those positions, while the credentials are
 * kept in fields. saveProfile checks that name, URL and folder are set, then save reads them back
 * from the list positions and creates or updates the profile and its first sync row. The getters,
 * updates and removals all depend on these positions staying in this order.
 */
package com.priribex.android.tools.wifisyncr.profilemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.common.GeneralConstants;
import com.priribex.android.tools.wifisyncr.common.ProfilePreferencesConstants;
import com.priribex.android.tools.wifisyncr.common.RoboOrmLiteListActivity;
import com.priribex.android.tools.wifisyncr.common.tracker.AnalyticsUtils;
import com.priribex.android.tools.wifisyncr.localfilebrowser.LocalFileBrowser;
import com.priribex.android.tools.wifisyncr.network.NetworkExplorer;
import com.priribex.android.tools.wifisyncr.persistence.DatabaseHelper;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;
import com.priribex.android.tools.wifisyncr.persistence.entity.Sync;

import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Displays Profile detail information in the profile overview. Used to allow editing of the profile information.
 */
public class ProfileDetailActivity extends RoboOrmLiteListActivity<DatabaseHelper> {

	/**
	 * Request code matched in onActivityResult for the share browser.
	 */
	private static final int PICK_SHARE = 0;
	/**
	 * Request code for the local folder browser.
	 */
	private static final int PICK_FOLDER = 1;

	private static final String TAG = "ProfileDetailActivity";

	private DateFormat dateFormat;
	private DateFormat timeFormat;

	/**
	 * Null while a new profile is being entered; save assigns it when creating.
	 */
	private Profile mProfile;
	
	@InjectView(android.R.id.list)
	private ListView mProfileDetailList;
	@InjectView(R.id.profiledetail_sync_locked_icon)
	private ImageView mLockIcon;
	@InjectView(R.id.profilename)
	private EditText mProfilename;
	private ProfileDetailListItemAdapter mProfileDetailListAdapter;

	/**
	 * Username and password for the share, taken from the stored sync or the share browser result
	 * and written by save; only the username is shown in the list.
	 */
	private String username;
	private String password;
	private DatabaseHelper mDatabaseHelper;

	/**
	 * {@inheritDoc}
	 * <p>
	 * Loads the profile information passed via the {@link Intent Intent's} extras if existent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up UI
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflater.inflate(R.layout.profiledetail, null));

		
		AnalyticsUtils.getInstance(this).trackPageView("/ProfileDetail");

		if (mDatabaseHelper == null) {
			this.mDatabaseHelper = new DatabaseHelper(this);
		}

		// Only rows 0 (URL) and 1 (local directory) react to a tap; other positions do nothing.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				switch (position) {
				case 0:
					configureShare();
					break;
				case 1:
					configureFolder();
					break;
				}
			}

		});

		mProfileDetailListAdapter = new ProfileDetailListItemAdapter(this);
		mProfileDetailList.setAdapter(mProfileDetailListAdapter);

		try {

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// getInt returns 0 when the key is absent, and ids below 1 load nothing.
				int profileId = extras.getInt(GeneralConstants.INTENT_DATA_PROFILE_ID);
				if (profileId > 0) {
					mProfile = getHelper().getProfileDao().queryForId(profileId);
					fillData(mProfile);
				}
			} else {
				mProfileDetailListAdapter.addAllItems(createEmptyList());
			}
		} catch (SQLException e) {
			Log.e(TAG, "SQL error.");
			e.printStackTrace();
		}

	}

	/**
	 * Prepare the list contents if we have a profile to fill with content.
	 * 
	 * @param profile
	 *            Profile that should be displayed on this screen
	 */
	private void fillData(Profile profile) {

		// Builds rows 0–3 from the first sync, adds the username row when one is set, and falls
		// back to the empty layout when the profile has no sync.
		if (profile != null) {
			Sync sync = mProfile.getFirstSync();

			// Set profile name in edit field
			mProfilename.setText(profile.getName());
			List<ProfileDetailListItem> list = new ArrayList<ProfileDetailListItem>();

			if (sync != null) {

				
				list.add(new ProfileDetailListItem(R.string.profiledetail_sync_list_url, sync.getRemotePath(), true));
				list.add(new ProfileDetailListItem(R.string.profiledetail_sync_list_local_dir, sync.getLocalPath(), true));
				list.add(new ProfileDetailListItem(R.string.profiledetail_sync_list_ssid, sync.getSsid(), false));

				Date date = sync.getLastSynced();

				// A date at time 0 is shown as never synced, the same as a missing date.
				if (date != null && date.getTime() != 0) {
					dateFormat = android.text.format.DateFormat.getDateFormat(this);
					timeFormat = android.text.format.DateFormat.getTimeFormat(this);
					// Formatted with the device's date and time settings and joined as date -
					// time.
					list.add(new ProfileDetailListItem(R.string.profiledetail_sync_list_last_sync, dateFormat.format(date) + " - "
							+ timeFormat.format(date), false));
				} else {
					list.add(new ProfileDetailListItem(R.string.profiledetail_sync_list_last_sync, getText(R.string.sync_status_lastsync_never)
							.toString(), false));
				}

				username = sync.getUsername();
				password = sync.getPassword();

				// Only shows username in list...
				if (username != null && !"".equals(username)) {
					list.add(new ProfileDetailListItem(R.string.profiledetail_sync_list_username, username, false));

					// add list and show the credentials section
					mProfileDetailListAdapter.addAllItems(list);
					showCredentials();
				} else {
					mProfileDetailListAdapter.addAllItems(list);
					hideCredentials();
				}

			} else {
				mProfileDetailListAdapter.addAllItems(createEmptyList());
			}
		}
	}

	/**
	 * Create the general parts of the list (URL, Dir, SSID, last sync)
	 * 
	 * @return List with empty profile related ListItems.
	 */
	private List<ProfileDetailListItem> createEmptyList() {

		// Keeps positions 0–3 the same as fillData, so the getters and onActivityResult indexes
		// also work for a new profile.
		List<ProfileDetailListItem> list = new ArrayList<ProfileDetailListItem>();
		list.add(new ProfileDetailListItem(R.string.profiledetail_sync_list_url, null, true));
		list.add(new ProfileDetailListItem(R.string.profiledetail_sync_list_local_dir, null, true));
		list.add(new ProfileDetailListItem(R.string.profiledetail_sync_list_ssid, null, false));
		list.add(new ProfileDetailListItem(R.string.profiledetail_sync_list_last_sync, getText(R.string.sync_status_lastsync_never).toString(), false));

		return list;
	}

	
	public void onOpenPreferencesClick(View view) {
		// Preferences are keyed by profile id, so they are only reachable once the profile has
		// been saved and has an id of 1 or more.
		if (mProfile != null && mProfile.getId() >= 1) {
			Intent prefIntent = new Intent(this, ProfilePreferences.class);
			prefIntent.putExtra(ProfilePreferencesConstants.BUNDLE_PROFILEID, mProfile.getId());
			startActivity(prefIntent);
		} else {
			Toast.makeText(this, R.string.profiledetail_error_message_prefsnotavailable, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts the {@link NetworkExplorer} to let the user choose a SMB share he wants to use for this profile
	 */
	public void configureShare() {

		Intent smbBrowserIntent = new Intent(this, NetworkExplorer.class);
		startActivityForResult(smbBrowserIntent, PICK_SHARE);
	}

	/**
	 * Starts the {@link LocalFileBrowser} to let the user choose the local directory to synchronize with
	 */
	public void configureFolder() {
		Intent folderBrowserIntent = new Intent(this, LocalFileBrowser.class);

		// A non-empty local directory at position 1 is passed as the starting directory for the
		// browser.
		if (mProfileDetailListAdapter.getItem(1).getValue() != null && !"".equals(mProfileDetailListAdapter.getItem(1).getValue())) {
			folderBrowserIntent.putExtra(GeneralConstants.INTENT_DATA_SYNC_DIRECTORY, mProfileDetailListAdapter.getItem(1).getValue());
		}

		startActivityForResult(folderBrowserIntent, PICK_FOLDER);

	}

	/**
	 * Check if the form is complete (profile name, remote url and local path set)
	 * and confirm in this case (persist profile to DB).
	 * 
	 * @param view
	 *            the view which raised the event
	 */
	public void saveProfile(View view) {

		boolean profileSet = true;
		boolean urlSet = true;
		boolean localPathSet = true;

		// A value that is blank after trimming counts as not set, the same as a missing one.
		if (mProfilename.getText().toString().trim().length() <= 0) {
			profileSet = false;
		}

		if (getRemoteShare() == null || getRemoteShare().trim().length() <= 0) {
			urlSet = false;
		}

		if (getLocalFolder() == null || getLocalFolder().trim().length() <= 0) {
			localPathSet = false;
		}

		// Only a complete form is saved; the caller gets RESULT_OK with the original intent.
		if (profileSet && urlSet && localPathSet) {
			save();
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.profiledetail_error_title);

			// Messages for missing fields are joined in the order name, share, path and appended
			// to the general error text.
			String error = "";

			if (!profileSet) {
				error = error + getString(R.string.profiledetail_error_message_profilename);
			}

			if (!urlSet) {
				error = error + getString(R.string.profiledetail_error_message_remote_share);
			}

			if (!localPathSet) {
				error = error + getString(R.string.profiledetail_error_message_localpath);
			}

			builder.setMessage(getString(R.string.profiledetail_error_message) + error);
			builder.setNeutralButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.setCancelable(true);
			builder.show();
		}
	}

	/**
	 * Cancel the wizard and return to the profile list without any modifications.
	 * 
	 * @param view
	 *            the view which raised the event
	 */
	public void cancel(View view) {
		// Leaves without writing anything to the database.
		setResult(Activity.RESULT_CANCELED, getIntent());
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results with a request code not handled here and results that are not RESULT_OK leave
		// the list unchanged.
		if (requestCode == PICK_SHARE) {
			if (resultCode == Activity.RESULT_OK) {

				// Refresh URL and SSID in the list with the chosen share
				mProfileDetailListAdapter.updateItem(0, new ProfileDetailListItem(R.string.profiledetail_sync_list_url, data
						.getStringExtra(GeneralConstants.INTENTRESULT_SMBSHAREURL), true));
				// The share browser also reports the SSID of the network the share was found on,
				// which replaces row 2.
				mProfileDetailListAdapter.updateItem(2, new ProfileDetailListItem(R.string.profiledetail_sync_list_ssid, data
						.getStringExtra(GeneralConstants.INTENTRESULT_SMBSHAREURL_SSID), false));

				// The stored credentials are replaced by the browser's result, becoming null when
				// it sends none.
				username = data.getStringExtra(GeneralConstants.INTENTRESULT_SMBUSERNAME);
				password = data.getStringExtra(GeneralConstants.INTENTRESULT_SMBPASSWORD);

				if (username != null && username.length() > 0) {

					showCredentials();
				} else {
					hideCredentials();
				}
			}
		} else if (requestCode == PICK_FOLDER) {

			if (resultCode == Activity.RESULT_OK) {
				// Replaces only row 1, leaving the URL, SSID and credentials as they were.
				mProfileDetailListAdapter.updateItem(1, new ProfileDetailListItem(R.string.profiledetail_sync_list_local_dir, data
						.getStringExtra(GeneralConstants.INTENTRESULT_FOLDERURL).toString(), true));
				Log.d(TAG, "chosen local folder: " + data.getStringExtra(GeneralConstants.INTENTRESULT_FOLDERURL));
			}
		}
	}

	/**
	 * An existing profile (id 1 or more) gets its first sync created or updated, then its new
	 * name; otherwise a new profile and its first sync are created.
	 */
	private void save() {
		try {
			if (mProfile != null && mProfile.getId() >= 1) {
				Log.d(TAG, "Updating profile " + mProfile.getId() + " in DB.");

				Sync sync = mProfile.getFirstSync();
				// A profile without sync rows gets its first one here.
				if (sync == null) {
					sync = new Sync(mProfile, null, null, null, null, null);
				}
				sync.setLocalPath(getLocalFolder());
				sync.setRemotePath(getRemoteShare());
				sync.setSsid(getSsid());
				sync.setUsername(username);
				sync.setPassword(password);
				// createOrUpdate inserts the sync built just above and updates one already stored.
				getHelper().getSyncDao().createOrUpdate(sync);
				mProfile.setName(mProfilename.getText().toString());
				
				getHelper().getProfileDao().update(mProfile);
			} else {
				Log.d(TAG, "Persisting new profile.");
				// create assigns the id. Reading the profile back fills syncList, so the refresh
				// below can load the new sync into it.
				mProfile = new Profile(mProfilename.getText().toString());
				getHelper().getProfileDao().create(mProfile);
				mProfile = getHelper().getProfileDao().queryForId(mProfile.getId());
				// Sync takes ssid, remote path and local path in that order, matching the
				// migration in DatabaseHelper.
				Sync sync = new Sync(mProfile, getSsid(), getRemoteShare(), getLocalFolder(), username, password);
				getHelper().getSyncDao().create(sync);
				mProfile.getSyncList().refreshCollection();
				// Stores the profile again after the new sync has been loaded into its collection.
				getHelper().getProfileDao().update(mProfile);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Error creating/updating the profile in DB.", e);
			e.printStackTrace();
		}

	}

	private void showCredentials() {

		mLockIcon.setVisibility(View.VISIBLE);

		// Fewer than 5 rows means the username row at position 4 is absent; else it gets the new name.
		if (mProfileDetailListAdapter.getCount() < 5) {
			mProfileDetailListAdapter.addItem(new ProfileDetailListItem(R.string.profiledetail_sync_list_username, username, false));
		} else {
			mProfileDetailListAdapter.updateItem(4, new ProfileDetailListItem(R.string.profiledetail_sync_list_username, username, false));
		}
	}

	/**
	 * Removes the username row at position 4 if present, leaving the four base rows.
	 */
	private void hideCredentials() {

		mLockIcon.setVisibility(View.GONE);

		if (mProfileDetailListAdapter.getCount() > 4) {
			mProfileDetailListAdapter.removeItem(4);
		}

	}

	/**
	 * Each getter reads a fixed position and returns null on any failure, such as a list with too
	 * few rows, which saveProfile treats as not set.
	 */
	private String getSsid() {
		String returnValue;

		try {
			returnValue = mProfileDetailListAdapter.getItem(2).getValue();
		} catch (Throwable t) {
			Log.e(TAG, "error retrieving SSID...", t);
			returnValue = null;
		}

		return returnValue;
	}

	private String getRemoteShare() {
		String returnValue;

		try {
			// Position 0 holds the remote share URL.
			returnValue = mProfileDetailListAdapter.getItem(0).getValue();
		} catch (Throwable t) {
			Log.e(TAG, "error retrieving remote share...", t);
			returnValue = null;
		}

		return returnValue;
	}

	private String getLocalFolder() {
		String returnValue;

		try {
			// Position 1 holds the local directory.
			returnValue = mProfileDetailListAdapter.getItem(1).getValue();
		} catch (Throwable t) {
			Log.e(TAG, "error retrieving local folder...", t);
			returnValue = null;
		}

		return returnValue;
	}
}
