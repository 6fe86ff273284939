/*
 * Holds shared constants: the folder for per-profile local directories, dialog ids, an activity
 * request code, the sync notification id, keys for intent extras and returned results, and the
 * action and extra names for sync progress messages, along with the ServiceCommand enum. The
 * private constructor combined with abstract means the class can be neither instantiated nor
 * subclassed from outside.
 */
package com.priribex.android.tools.wifisyncr.common;

public abstract class GeneralConstants {
    
	private GeneralConstants() {}

	// Folder to store local directories to synchronize for a profile.
	public static final String PATH_TO_LOCAL_DIRECTORIES = "/wifisyncr/";
	
	// Dialogs.
	public static final int DIALOG_WIFISTART_ID = 0;
	/**
	 * Dialog ids only have to be unique within the activity that shows them.
	 */
	public static final int DIALOG_ABOUT_ID = 1;
	public static final int DIALOG_SYNC_PREPARE = 2;
	public static final int DIALOG_SYNC_PROGRESS = 3;
	
	// Activity start Intent results.
	public static final int ACTIVITY_PROFILE_DETAIL = 0;

	// Sync notification stuff.
	public static final int NOTIFICATION_ID_SYNC = 0;

	// Intent parameters.
	public static final String INTENT_DATA_PROFILE_ID = "profile_id";
	/**
	 * Sender and receiver must use the same constant for an extra to be found.
	 */
	public static final String INTENT_DATA_SYNC_DIRECTORY = "sync_path";
	public static final String INTENT_DATA_SYNC_ALL = "sync_all";
	
	// Results passed through Intents
	public static final String INTENTRESULT_SMBSHAREURL = "smbUrl";
	/**
	 * Keys under which a finished activity returns its chosen share, credentials and folder to the
	 * caller.
	 */
	public static final String INTENTRESULT_SMBSHAREURL_SSID = "smbUrlSsid";
	public static final String INTENTRESULT_SMBUSERNAME = "smbusername";
	public static final String INTENTRESULT_SMBPASSWORD = "smbpassword";
	public static final String INTENTRESULT_FOLDERURL = "folderUrl";

	//Sync Progress stuff
	public static final String SYNCPROGRESS_UPDATE = "com.priribex.android.tools.wifisyncr.syncservice.PROGRESS_UPDATE";
	/**
	 * The package-name prefix keeps these action and extra names from clashing with names used by
	 * other apps.
	 */
	public static final String SYNCPROGRESS_VALUE = "com.priribex.android.tools.wifisyncr.syncservice.PROGRESS_VALUE";
	public static final String SYNCPROGRESS_COMMAND = "com.priribex.android.tools.wifisyncr.syncservice.COMMAND";
	public static final String SYNCPROGRESS_SYNCID = "com.priribex.android.tools.wifisyncr.syncservice.SYNCID";
	public static final String SYNCPROGRESS_PROFILE_ID = "com.priribex.android.tools.wifisyncr.syncservice.PROFILE_ID";
	public static final String SYNCPROGRESS_SYNCSIZE_SYNCED = "com.priribex.android.tools.wifisyncr.syncservice.SYNCSIZE";
	public static final String SYNCPROGRESS_FILECOUNT_SYNCED = "com.priribex.android.tools.wifisyncr.syncservice.FILECOUNT";
	public static enum ServiceCommand { UPDATEPROGRESS, STARTED, FINISHED, ABORTED, ALREADYUP2DATE, NOSPACEONDEVICE}
	
	//Social Media links
	public static final String FACEBOOK_PAGE_URL = "https://www.facebook.com/priribex";
	public static final String TWITTER_PAGE_URL = "https://twitter.com/priribex";
	
	// Google Analytics 
	public static final String GOOGLE_ANALYTICS_WEB_PROPERTY_ID = "UA-25549923-1";
}
