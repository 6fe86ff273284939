/*
 * Shows the settings screen of one profile and keeps its values in a shared preferences file of
 * their own. The file name is PREF_FILENAME followed by the profile id taken from the launching
 * intent, so each profile's settings stay apart.
 */
package com.priribex.android.tools.wifisyncr.profilemanager;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.common.ProfilePreferencesConstants;
import com.priribex.android.tools.wifisyncr.common.tracker.AnalyticsUtils;

public class ProfilePreferences extends PreferenceActivity {

    private int mProfileId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Track the preferences for a profile
        AnalyticsUtils.getInstance(this).trackPageView("/ProfilePreferences");

        // The launching intent must carry extras; if the id key is absent, getInt yields 0.
        mProfileId = getIntent().getExtras().getInt(ProfilePreferencesConstants.BUNDLE_PROFILEID);

        PreferenceManager prefMgr = getPreferenceManager();
        // This must run before addPreferencesFromResource so the preferences read and write this
        // file. For example, id 7 gives PREF_FILENAME + "7".
        prefMgr.setSharedPreferencesName(ProfilePreferencesConstants.PREF_FILENAME + mProfileId);

        addPreferencesFromResource(R.xml.profile_preferences);
    }

}
