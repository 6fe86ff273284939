/*
 * Sets up the app's RoboGuice injector by adding CommonModule to the module list that
 * RoboApplication collects when it builds the injector.
 */
package com.priribex.android.tools.wifisyncr;

import com.google.inject.Module;
import com.priribex.android.tools.wifisyncr.common.CommonModule;

import java.util.List;

import roboguice.application.RoboApplication;

/**
 * The application: registers CommonModule with RoboGuice, which binds WifiHelper.
 */
public class WifiSyncrApplication extends RoboApplication {

    @Override
    protected void addApplicationModules(List<Module> modules) {
        modules.add(new CommonModule());
    }
}
