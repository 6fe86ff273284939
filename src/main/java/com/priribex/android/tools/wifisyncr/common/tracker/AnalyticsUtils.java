/*
 * Each call to getInstance gives a fresh, stateless tracker. Consent is read again on every
 * trackPageView, so a change to the setting applies to the next page view.
 */
package com.priribex.android.tools.wifisyncr.common.tracker;

import android.content.Context;
import android.util.Log;

import com.priribex.android.tools.wifisyncr.common.GeneralConstants;
import com.priribex.android.tools.wifisyncr.common.Utils;

/**
 * Records the app's page views for the analytics property, and only while the user allows
 * usage data collection. No analytics service can be reached here: a recorded page view is
 * written to the log.
 */
public final class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";

    private final Context mContext;

    private AnalyticsUtils(Context context) {
        // Keeping the application context means the tracker holds no reference to the calling
        // activity.
        mContext = context.getApplicationContext();
    }

    public static AnalyticsUtils getInstance(Context context) {
        return new AnalyticsUtils(context);
    }

    public void trackPageView(String page) {
        if (Utils.isUsageDataCollectionAllowed(mContext)) {
            // The log line ends with the page path. The settings test relies on this when it
            // checks for a message ending in "/Preferences".
            Log.i(TAG, GeneralConstants.GOOGLE_ANALYTICS_WEB_PROPERTY_ID + " page view " + page);
        }
    }
}
