/*
 * Injection configuration that makes every injected WifiHelper an instance of WifiHelperImpl.
 */
package com.priribex.android.tools.wifisyncr.common;

import com.priribex.android.tools.wifisyncr.common.impl.WifiHelperImpl;

import roboguice.config.AbstractAndroidModule;

public class CommonModule extends AbstractAndroidModule {

    @Override
    protected void configure() {
        bind(WifiHelper.class).to(WifiHelperImpl.class);
    }
}
