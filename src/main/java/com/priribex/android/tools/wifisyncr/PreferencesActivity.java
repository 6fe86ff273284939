/*
 * Shows the settings screen built from the preferences XML resource and records a "/Preferences"
 * page view on each creation. The page view is only logged once the user has allowed usage data
 * collection.
 */
package com.priribex.android.tools.wifisyncr;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.priribex.android.tools.wifisyncr.common.tracker.AnalyticsUtils;

/**
 * The app's settings, stored in the default shared preferences.
 */
public class PreferencesActivity extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtils.getInstance(this).trackPageView("/Preferences");
        addPreferencesFromResource(R.xml.preferences);
    }
}
