/*
 * Enumerates sync outcomes, each with an integer code, a label string and an icon, and maps codes
 * back to constants through a table built once when the enum class loads.
 */
package com.priribex.android.tools.wifisyncr.common;

import com.priribex.android.tools.wifisyncr.R;

import java.util.HashMap;
import java.util.Map;

public enum StatusLastSync {

	NEVER (0, R.string.sync_status_lastsync_never, R.drawable.ic_syncstatus_never),
	OK (1, R.string.sync_status_lastsync_ok, R.drawable.ic_syncstatus_ok),
	ERROR (2, R.string.sync_status_lastsync_error, R.drawable.ic_syncstatus_error),
	ABORTED (3, R.string.sync_status_lastsync_aborted, R.drawable.ic_syncstatus_aborted),
    RUNNING (4, R.string.sync_status_lastsync_running, R.drawable.ic_syncstatus_running);
	
	private int value;
	private int stringId;
	private int icon;
	
	StatusLastSync(int valueToSet, int stringIdToSet, int icon) {
		this.value = valueToSet;
		this.stringId = stringIdToSet;
		this.icon = icon;
	}
	
	//put to a static map during initialization
	private static Map<Integer, StatusLastSync> reverseMap =
		new HashMap<Integer, StatusLastSync>();
	static{
		// This runs after every constant is constructed, so values() is complete; codes must stay
		// unique, or a later constant would replace an earlier one in the map.
		for (StatusLastSync value : StatusLastSync.values()){
			reverseMap.put(value.getValue(), value);
		}
	}
	
	public int getValue() {
		return value;
	}

	public int getStringId() {
		return stringId;
	}

	public int getIcon() {
		return icon;
	}
	
	/**
	 * Returns null for a code with no constant, for example 5.
	 */
	public static StatusLastSync getEnumForValue(int value){
		return reverseMap.get(value);
	}
	
	
}
