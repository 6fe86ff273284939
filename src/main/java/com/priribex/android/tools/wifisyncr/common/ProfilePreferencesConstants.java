/*
 * Keys for per-profile settings: the bundle key for a profile id, the SharedPreferences file name
 * and the sync-deletions preference.
 */
package com.priribex.android.tools.wifisyncr.common;

public abstract class ProfilePreferencesConstants {

    public static final String BUNDLE_PROFILEID = "bundle.profileid";
    
    /* Filename for the profile setting SharedPreferences file */
    public static final String PREF_FILENAME  = "profilePreferences";

	//Syncdeletions
	public static final String SYNC_DELETION = "syncDeletions";

    private ProfilePreferencesConstants() {}
}
