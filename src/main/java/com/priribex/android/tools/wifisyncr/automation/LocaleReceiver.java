/*
 * Starts the sync of the profiles chosen in LocaleEdit when a plug-in host fires the setting.
 * Without the pro purchase it only shows a toast. For the FIRE_SETTING action it reads the extras
 * bundle: if SYNC_ALL_KEY is true it takes the id of every profile stored in the database,
 * otherwise it takes the id strings under SYNC_LIST_KEY. Each id that parses as an integer starts
 * SyncService with that id. A toast then reports how many syncs were started, or that there were
 * none.
 */
package com.priribex.android.tools.wifisyncr.automation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.billing.auxiliary.ProductItem;
import com.priribex.android.tools.wifisyncr.common.GeneralConstants;
import com.priribex.android.tools.wifisyncr.persistence.DatabaseHelper;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;
import com.priribex.android.tools.wifisyncr.sync.SyncService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.List;

import net.robotmedia.billing.BillingController;

public class LocaleReceiver extends BroadcastReceiver {
	
	private static final String TAG = "SyncReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

        /* User needs Pro Version */
        if (!BillingController.isPurchased(context, ProductItem.PRO_VERSION
                .getItemId())) {
            Toast.makeText(context, R.string.pro_version_message_pro_version_needed,
                    Toast.LENGTH_SHORT).show();
        } else {
            // Any other action is ignored with no toast.
            if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {

                Log.i(TAG, "SyncReceiver called by Tasker/Locale.");

                String[] ids = null;

                final Bundle bundle = intent
                        .getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

                // Returns with only a log entry and no toast.
                if (bundle == null) {
                    Log.w(TAG, "No setting bundle supplied.");
                    return;
                }

                try {
                    final boolean all = bundle
                            .getBoolean(AutomationConstants.SYNC_ALL_KEY);

                    if (all) {
                        // releaseHelper further down balances this getHelper on the normal path.
                        final DatabaseHelper databaseHelper = (DatabaseHelper) OpenHelperManager
                                .getHelper(context);
                        final List<Profile> profileList = databaseHelper
                                .getProfileDao().queryForAll();

                        if (profileList != null) {
                            Log.i(TAG, profileList.size()
                                    + " Profiles found to sync ALL");

                            // Ids are converted to strings so both branches feed the same parse
                            // loop below.
                            ids = new String[profileList.size()];

                            for (int i = 0; i < profileList.size(); i++) {
                                ids[i] = String.valueOf(profileList.get(i).getId());
                            }
                        }

                        OpenHelperManager.releaseHelper();

                    } else {

                        // Null when the key is absent; then syncCount stays 0 and the "no profile"
                        // toast is shown.
                        ids = bundle
                                .getStringArray(AutomationConstants.SYNC_LIST_KEY);

                        if (ids != null) {
                            Log.i(TAG, ids.length
                                    + " Profiles found to sync CUSTOM");
                        }
                    }

                    int syncCount = 0;

                    if (ids != null) {

                        for (String id : ids) {
                            final int profileId;
                            try {
                                // A non-numeric id is logged, skipped and not counted.
                                profileId = Integer.parseInt(id);
                            } catch (NumberFormatException e) {
                                Log.w(TAG, "Ignoring invalid profile id.");
                                continue;
                            }
                            final Intent syncIntent = new Intent(context,
                                    SyncService.class);
                            syncIntent.putExtra(GeneralConstants.INTENT_DATA_PROFILE_ID, profileId);
                            Log.i(TAG, "Syncing profile " + id);
                            // One service start per profile; for ["3", "x", "5"] two starts happen
                            // and the toast reads "2" followed by the synced text.
                            context.startService(syncIntent);
                            syncCount++;
                        }
                    }

                    if (syncCount > 0) {

                        Toast.makeText(context, String.valueOf(syncCount) + " " +
                                context.getText(R.string.sync_synced),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.sync_no_profile_to_sync,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (SQLException e) {
                    // Database errors are only logged, so the user sees no toast in this case.
                    Log.e(TAG, "Database/SQL error.", e);
                }
            }
        }
    }
}
