/*
 * Creates, without showing it, a dialog that shows the raw "changelog" text under a title ending
 * in the app's current version name. The caller shows the dialog and decides what its single
 * button does.
 */
package com.priribex.android.tools.wifisyncr.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.priribex.android.tools.wifisyncr.R;

import java.io.IOException;

/**
 * Builds the changelog dialog from the raw changelog text. Its only button runs the given
 * listener.
 */
public final class ChangelogBuilder {

    private static final String TAG = "ChangelogBuilder";

    private ChangelogBuilder() {
    }

    public static AlertDialog create(Context context, DialogInterface.OnClickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.changelog, null);
        TextView content = (TextView) view.findViewById(R.id.changelogcontent);
        try {
            // A read failure is logged and the dialog is still returned, with empty content.
            content.setText(DataLoader.loadData(context, "changelog"));
        } catch (IOException e) {
            Log.e(TAG, "Error reading changelog file!", e);
        }
        // The title is the string resource, a space and the version name. setCancelable(false)
        // means back cannot dismiss the dialog, so the button listener, when one is given, always
        // runs before it closes.
        return new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.mainabout_changelog_title) + " "
                        + Utils.getActualVersionName(context))
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.changelog_thanks, listener)
                .create();
    }
}
