package com.priribex.android.tools.wifisyncr.common;

/*
 * Ways for synchronization.
 */
public enum SyncProtocol {
	
	/**
	 * SMB is the only way of synchronization defined.
	 */
	SMB
}
