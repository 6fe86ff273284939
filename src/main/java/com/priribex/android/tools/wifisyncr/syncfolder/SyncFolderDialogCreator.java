/*
 * Builds, but does not show, a dialog that shows a sync folder path as text with a single OK
 * button. The caller must show the returned dialog.
 */
package com.priribex.android.tools.wifisyncr.syncfolder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.priribex.android.tools.wifisyncr.R;

/**
 * Shows a profile's sync folder when no file manager app can open it.
 */
public final class SyncFolderDialogCreator {

    private SyncFolderDialogCreator() {
        // Utility class.
    }

    public static Dialog createSyncFolderDialog(Context context, String path) {
        View view = LayoutInflater.from(context).inflate(R.layout.show_syncfolder, null);
        ((TextView) view.findViewById(R.id.syncfolder_path)).setText(path);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.open_syncfolder_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }
}
