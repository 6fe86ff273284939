/*
 * Contract for checking and enabling Wi-Fi, bound to WifiHelperImpl by CommonModule.
 */
package com.priribex.android.tools.wifisyncr.common;

public interface WifiHelper {	
	
	boolean startWifi();	
	
	boolean isWifiEnabled();
	
	boolean isWifiConnected();
	
	boolean isNetworkReady();
	
	String getSsid();
		
	
	
}
