/*
 * Handles a widget click: once Wi-Fi is enabled and the network is ready, it loads every stored
 * profile through the ORMLite helper and starts SyncService for each profile whose first sync
 * matches the current SSID. When the ignore-SSID preference is set, every profile with a first
 * sync is started instead. A toast reports how many syncs were started, or why none ran, and the
 * service then stops itself. The widget ids arrive as an extra on the intent built by the widget
 * provider.
 */
package com.priribex.android.tools.wifisyncr.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.common.GeneralConstants;
import com.priribex.android.tools.wifisyncr.common.PreferencesConstants;
import com.priribex.android.tools.wifisyncr.common.WifiHelper;
import com.priribex.android.tools.wifisyncr.common.impl.WifiHelperImpl;
import com.priribex.android.tools.wifisyncr.persistence.DatabaseHelper;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;
import com.priribex.android.tools.wifisyncr.persistence.entity.Sync;
import com.priribex.android.tools.wifisyncr.sync.SyncService;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;

import java.sql.SQLException;
import java.util.List;

public class SyncWidgetService extends OrmLiteBaseService<DatabaseHelper> {
    private static final String TAG = "SyncWidgetService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        Log.i(TAG, "Syncing profiles...");

        // The ids only gate the work; an intent without them skips syncing and stopSelf entirely.
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        if (appWidgetIds != null && appWidgetIds.length > 0) {
            WifiHelper wifiHelper = new WifiHelperImpl(this);

            // Both checks must pass, since a sync needs a connected network, not just an enabled
            // radio.
            if (wifiHelper.isWifiEnabled() && wifiHelper.isNetworkReady()) {
                // All widgets share one click intent with every id, so one pass serves the click and
                // each matching profile is started once, however many widgets there are.
                for (int widgetId : appWidgetIds) {

                    List<Profile> profileList = null;

                    try {
                        // If the query throws, profileList stays null and the user sees the
                        // no-profiles toast rather than a crash.
                        profileList = getHelper().getProfileDao().queryForAll();
                    } catch (SQLException e) {
                        Log.e(getClass().toString(), "Error accessing DB", e);
                        e.printStackTrace();
                    }


                    if (profileList != null && profileList.size() > 0) {
                        int syncCount = 0;
                        String ssid = wifiHelper.getSsid();
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                        // Defaults to false, so by default a profile syncs only on its own
                        // network.
                        boolean ignoreSsid = preferences.getBoolean(PreferencesConstants.IGNORE_SSID, false);

                        for (Profile profile : profileList) {
                            // Evaluate profile definition
                            if (profile != null) {
                                // Only the first sync of a profile is compared, and profiles
                                // without one are skipped.
                                Sync sync = profile.getFirstSync();
                                if (sync != null && ssid != null) {
                                    // A null sync SSID never equals the current SSID, so such a
                                    // profile runs only when ignoreSsid is true.
                                    if (ssid.equals(sync.getSsid()) || ignoreSsid) {
                                        Intent syncService = new Intent(this, SyncService.class);
                                        // SyncService reads this id to find the profile again;
                                        // each matching profile gets its own start request.
                                        syncService.putExtra(GeneralConstants.INTENT_DATA_PROFILE_ID, profile.getId());

                                        Log.i(TAG, "Syncing profile " + profile.getId());
                                        startService(syncService);
                                        syncCount++;
                                    }
                                }
                            }
                        }

                        // The count is prefixed straight onto the string resource, e.g. two
                        // matches out of three profiles give "2" followed by the sync_synced text.
                        if (syncCount > 0) {
                            Toast.makeText(this,
                                    String.valueOf(syncCount) + getText(R.string.sync_synced), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(this, R.string.sync_no_profile_to_sync, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.sync_no_profiles, Toast.LENGTH_SHORT).show();
                    }
                    // Ends the loop after the first id, which is enough because one pass already
                    // covers all profiles.
                    break;
                }
            } else {
                Toast.makeText(this, R.string.wifistatus_notenabledconnected, Toast.LENGTH_SHORT).show();
            }
            stopSelf();
        }
        // Standard behavior
        super.onStart(intent, startId);
    }
}
