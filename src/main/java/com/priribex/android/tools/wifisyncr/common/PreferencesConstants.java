package com.priribex.android.tools.wifisyncr.common;

/**
 * Preference keys. Renaming one leaves values stored under the old key unreachable.
 */
public abstract class PreferencesConstants {

    private PreferencesConstants () {}

    /* General */
    public static final String IGNORE_SSID = "ignoreSsid";
    
    /*
     * Automatically start wifi if wifi is not activated at the time 
     * the start of the sync process is initiated.
     */
    public static final String AUTOSTART_WIFI = "autostartWifi";
    
    /* Beta Features */
    public static final String ANDROID_NOTIFIER_SUPPORT = "useAndroidNotifier";

    /* Data Usage Tracking */
    public static final String ALLOW_USAGE_DATA_COLLECTION = "allowAnalytics";
    
}
