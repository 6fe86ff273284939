/*
 * Adds a lazily obtained ORMLite helper to a RoboGuice list activity. The helper is released when
 * the activity is destroyed, only if it was requested.
 */
package com.priribex.android.tools.wifisyncr.common;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import roboguice.activity.RoboListActivity;

/**
 * A RoboGuice list activity that also holds an ORMLite helper, obtained on first use and
 * released when the activity is destroyed.
 */
public abstract class RoboOrmLiteListActivity<H extends OrmLiteSqliteOpenHelper> extends RoboListActivity {

    private volatile H helper;

    @SuppressWarnings("unchecked")
    public H getHelper() {
        // The helper is fetched on first use and reused after that.
        if (helper == null) {
            helper = (H) OpenHelperManager.getHelper(this);
        }
        return helper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release happens only if getHelper ran, so each acquisition is balanced once, and the
        // field is cleared to stop a repeat release.
        if (helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }
}
