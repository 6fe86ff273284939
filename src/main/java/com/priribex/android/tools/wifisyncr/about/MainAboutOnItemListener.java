/*
 * Handles a tap on one of the four rows of the About list dialog. Each position maps to one
 * action: position 0 shows credits, 1 starts FaqActivity, 2 shows the change log and 3 opens the
 * store page. The list dialog passed in is always dismissed first, and any other position does
 * nothing beyond that.
 */
package com.priribex.android.tools.wifisyncr.about;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.common.ChangelogBuilder;
import com.priribex.android.tools.wifisyncr.common.DataLoader;
import com.priribex.android.tools.wifisyncr.faq.FaqActivity;

import java.io.IOException;

/**
 * Opens the About list's items by position: credits, FAQ, change log and rating.
 */
public class MainAboutOnItemListener implements DialogInterface.OnClickListener {

    private static final String TAG = "MainAboutOnItemListener";

    private final Context mContext;
    private final Dialog mDialog;

    public MainAboutOnItemListener(Context context, Dialog dialog) {
        mContext = context;
        mDialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list dialog is dismissed before the switch, so it is already gone when the chosen
        // dialog or activity appears.
        mDialog.dismiss();
        switch (which) {
        case 0:
            // The about layout's facebook and twitter images call the activity's onClick methods.
            View view = LayoutInflater.from(mContext).inflate(R.layout.about, null);
            // If the credits resource cannot be read, the error is only logged and the dialog
            // still opens, showing whatever text the layout itself holds.
            try {
                ((TextView) view.findViewById(R.id.about_thirdsparty_credits))
                        .setText(DataLoader.loadData(mContext, "credits_thirdparty"));
            } catch (IOException e) {
                Log.e(TAG, "Error reading credits file!", e);
            }
            new AlertDialog.Builder(mContext).setTitle(R.string.mainabout_credits).setView(view)
                    .setPositiveButton(R.string.close_button, null).show();
            break;
        case 1:
            mContext.startActivity(new Intent(mContext, FaqActivity.class));
            break;
        case 2:
            // With a null listener, the change log's only button just closes the dialog.
            ChangelogBuilder.create(mContext, null).show();
            break;
        case 3:
            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + mContext.getPackageName())));
            break;
        }
    }
}
