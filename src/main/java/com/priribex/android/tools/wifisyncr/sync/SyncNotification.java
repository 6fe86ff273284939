/*
 * Posts and removes one ongoing progress notification for the sync service. showNotification
 * builds a new notification on every call and posts it under one fixed id, so each call replaces
 * the previous one, and dispose cancels that id. The text joins the profile name with a message
 * for the phase, and tapping it opens the profile list.
 */
package com.priribex.android.tools.wifisyncr.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.priribex.android.tools.wifisyncr.ProfileList;
import com.priribex.android.tools.wifisyncr.R;

public class SyncNotification {
    /**
     * A string resource value is reused as the notification id; all calls share it, so only one
     * sync notification shows at a time.
     */
    private int notificationId = R.string.syncservice_servicename;
    /**
     * The progress passed in is read against this maximum, so 50 fills half the bar.
     */
    private static final int PROGRESS_BAR_MAX = 100;
    private SyncService mService;
    private NotificationManager mNotificationManager;

    public SyncNotification(SyncService service) {
        mService = service;
        mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Only the SYNC phase shows a determinate bar; other phases show an indeterminate one. A speed
     * is appended only when exactly one value is passed: SYNC with 250 yields the sync text plus "
     * @ 250 KB/s".
     */
    public void showNotification(String profileName, SyncService.SyncPhase status, int progress, long...bytesPerSecond) {
        CharSequence contentTitle = profileName + ": ";
        CharSequence text;
        boolean indeterminate = true;
        switch(status) {
        case PREPARE:
            text = mService.getText(R.string.syncservice_statuspreparesync);
            break;
        case COMPARE:
            text = mService.getText(R.string.syncservice_statuscompare);
            break;
        case SYNC:
            text = mService.getText(R.string.syncservice_statussync);
            if(bytesPerSecond != null && bytesPerSecond.length == 1) {
                text = text + " @ " + String.valueOf(bytesPerSecond[0]) + " KB/s";
            }
            indeterminate = false;
            break;
        // Any other phase falls back to the prepare text.
        default:
            text = mService.getText(R.string.syncservice_statuspreparesync);
        }

        CharSequence ticker = mService.getText(R.string.syncservice_notification_ticker);

        Notification notification = new Notification(R.drawable.stat_notify_sync, ticker, System.currentTimeMillis());
        // Set the ongoing flag
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Build up the RemoteViews
        notification.contentView = new RemoteViews(mService.getApplicationContext().getPackageName(),
                R.layout.progress_notification);
        // Set the icon
        notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.stat_notify_sync);
        // Set the title of the notification
        notification.contentView.setTextViewText(R.id.status_text, contentTitle.toString() + text);
        // Set the progress
        notification.contentView.setProgressBar(R.id.status_progress, PROGRESS_BAR_MAX,
                progress, indeterminate);

        // Set the intents
        PendingIntent contentIntent = PendingIntent.getActivity(mService, 0,
                new Intent(mService, ProfileList.class), 0);
        // Request code 0 and flags 0 are used, so each call asks for the same activity intent.
        notification.contentIntent = contentIntent;
        // Send the notification
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Removes whatever notification was last posted under the shared id.
     */
    public void dispose() {
        mNotificationManager.cancel(notificationId);
    }

}
