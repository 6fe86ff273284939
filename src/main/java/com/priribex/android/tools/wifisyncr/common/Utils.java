/*
 * Static helpers for reading this package's version code and name, checking the usage-data consent
 * preference, and formatting megabyte counts.
 */
package com.priribex.android.tools.wifisyncr.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Utils.
 */
public final class Utils {

	private Utils() {};
	
	private static final int BYTE_1000 = 1000;
	private static final int BYTE_1024 = 1024;

	public static int getActualVersionCode(Context context) {

		// Stays 0 if the package lookup throws.
		int versionCode = 0;

		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing
		}

		return versionCode;
	}

	public static String getActualVersionName(Context context) {

		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		// Stays null if the package lookup throws.
		String versionName = null;

		try {
			info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Do nothing.
		}

		return versionName;
	}

	public static boolean isUsageDataCollectionAllowed(Context context) {
        
        // first check: is app-internal setting available yet?
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains(PreferencesConstants.ALLOW_USAGE_DATA_COLLECTION)) {
            // A setting that was never stored counts as no consent; the default of true below is
            // never used, because the key is known to exist.
            return false;
        }
        
        // at this point: usage data collection setting is available in prefs
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PreferencesConstants.ALLOW_USAGE_DATA_COLLECTION, true);
	}
	
	/**
	 * Formats a size given in megabytes as human readable text.
	 */
	public static String getHumanReadableMegaByteCount(long megaBytes, boolean si) {
	    int unit = si ? BYTE_1000 : BYTE_1024;
	    String ret;
	    
	    // Zero and negative counts both read "< 1 MB".
	    if(megaBytes < 1) {
	    	ret = "< 1 MB";
	    } else if(megaBytes < unit) {
	    	ret = megaBytes + " MB";
	    } else {
	        // For 1536 MB with si false, the unit is 1024 and exp is floor(log 1536 / log 1024) =
	        // 1, so the prefix is "Gi" and the result is "1.5 GiB"; with si true, 2500 MB gives
	        // "2.5 GB".
	        int exp = (int) (Math.log(megaBytes) / Math.log(unit));
	        String prefix = "GTPE".charAt(exp-1) + (si ? "" : "i");
	        // String.format uses the default locale, so the decimal separator follows the device
	        // settings.
	        ret = String.format("%.1f %sB", megaBytes / Math.pow(unit, exp), prefix);
	    }

	    return ret;
	}
}
