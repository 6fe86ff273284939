package com.priribex.android.tools.wifisyncr.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.priribex.android.tools.wifisyncr.R;

/**
 * Widget definition
 * 
 */
public class SyncWidgetProvider extends AppWidgetProvider {
    /**
     * Builds the widget views and attaches a pending intent that starts the
     * SyncWidgetService with all given widget ids when the widget is clicked.
     *
     * @param context
     * @param appWidgetManager
     * @param appWidgetIds
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.syncwidget);

        // Clicking the widget starts the sync service
        Intent syncIntent = new Intent(context.getApplicationContext(),
                SyncWidgetService.class);
        // The service does its work only when this array is non-null and non-empty.
        syncIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Request code 0 and FLAG_UPDATE_CURRENT make every update share one PendingIntent, whose
        // extras are replaced by the latest id array.
        PendingIntent pendingIntent = PendingIntent.getService(
                context.getApplicationContext(), 0, syncIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The same views and click intent are applied to every id in the array.
        updateViews.setOnClickPendingIntent(R.id.syncwidget, pendingIntent);

        // Update Widget for all appWidgetIds
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
    }
}
