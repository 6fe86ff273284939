package com.priribex.android.tools.wifisyncr.common.impl;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.priribex.android.tools.wifisyncr.common.WifiHelper;
import com.google.inject.Inject;

/**
 * Helps with wifi related tasks.
 */
public class WifiHelperImpl implements WifiHelper {
  
  /** Access to the Wifi Service. */
  @Inject
  private WifiManager wifiManager;
  
  /**
   * Constructor. Constructed with the current {@link Context} to access the WifiService.
   * @param context the current {@link Context}
   */
  @Inject
  public WifiHelperImpl (Context context) {
    this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
  }

  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.common.WifiHelper#isWifiEnabled()
   */
  @Override
  public final boolean isWifiEnabled() {
    return wifiManager.isWifiEnabled();
  }

  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.common.WifiHelper#isWifiConnected()
   */
  @Override
  public final boolean isWifiConnected() {
    
    // The connection counts as established only once the supplicant state is COMPLETED; states
    // such as scanning or associating report not connected.
    SupplicantState supplicantState = wifiManager.getConnectionInfo().getSupplicantState();

    // The constant is compared against the state, so a null state yields false instead of
    // throwing.
    return SupplicantState.COMPLETED.equals(supplicantState);
  }

  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.common.WifiHelper#startWifi()
   */
  @Override
  public final boolean startWifi() {
    // setWifiEnabled is only requested when wifi is off. A true result then means the request was
    // accepted, not that wifi is already up.
    return wifiManager.isWifiEnabled() ? true : wifiManager.setWifiEnabled(true);
  }

  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.common.WifiHelper#isNetworkReady()
   */
  @Override
  public final boolean isNetworkReady() {
    // Because of short-circuiting, connection info is only read when wifi is enabled.
    return isWifiEnabled() && isWifiConnected();
  }
  
  /* (non-Javadoc)
   * @see com.priribex.android.tools.wifisyncr.common.WifiHelper#getSsid()
   */
  @Override
  public final String getSsid() {
    return wifiManager.getConnectionInfo().getSSID();
  }
}
