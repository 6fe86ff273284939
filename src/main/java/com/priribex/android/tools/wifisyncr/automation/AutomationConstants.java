package com.priribex.android.tools.wifisyncr.automation;

/**
 * Central Class for all Constants used for Automation
 */
public abstract class AutomationConstants {

    private AutomationConstants() {
        // Constants.
    }

    /**
     * Host-facing label for the sync-all case.
     */
    public static final String SYNC_ALL_BLURB = "Sync All Profiles";

    /**
     * Bundle keys written by LocaleEdit and read by LocaleReceiver; renaming them breaks settings
     * already saved.
     */
    public static final String SYNC_ALL_KEY = "SyncAllProfiles";
    public static final String SYNC_LIST_KEY = "SyncProfilesList";
}
