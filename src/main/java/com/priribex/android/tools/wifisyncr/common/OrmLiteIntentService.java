/*
 * Gives an IntentService subclass a lazily obtained ORMLite helper. The helper is released in
 * onDestroy only if getHelper was ever called.
 */
package com.priribex.android.tools.wifisyncr.common;

import android.app.IntentService;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

/**
 * An IntentService that holds an ORMLite helper, obtained on first use and released when the
 * service is destroyed.
 */
public abstract class OrmLiteIntentService<H extends OrmLiteSqliteOpenHelper> extends IntentService {

    private volatile H helper;

    public OrmLiteIntentService(String name) {
        super(name);
    }

    @SuppressWarnings("unchecked")
    public H getHelper() {
        // The helper is fetched on the first call and reused afterwards.
        if (helper == null) {
            helper = (H) OpenHelperManager.getHelper(this);
        }
        return helper;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing only when a helper was obtained keeps one release for each acquisition.
        // Clearing the field stops a second onDestroy from releasing twice.
        if (helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }
}
