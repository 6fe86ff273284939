package com.priribex.android.tools.wifisyncr.about;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.priribex.android.tools.wifisyncr.R;

/**
 * Supports dialog creation for the About list at the Main Activity.
 *
 * - Credits
 * - the FAQ
 * - Update Information (change log)
 * - Rating this App.
 *
 */
public final class MainAboutDialogCreator {

    private MainAboutDialogCreator() {
        // Utility class.
    }

    /**
     * Builds the About list dialog: credits, FAQ, change log and rating, each drawn with the
     * mainabout_row layout.
     */
    public static Dialog createMainAboutDialog(Context context) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // The array order is the row order, so each option's index is the position the item
        // listener receives on a click.
        final String[] options = {context.getString(R.string.mainabout_credits),
                context.getString(R.string.mainabout_faq),
                context.getString(R.string.mainabout_changelog),
                context.getString(R.string.mainabout_rate_update)};

        // Dialog Title
        builder.setTitle(R.string.mainabout_title);

        // List adapter
        final ListAdapter adapter = new ArrayAdapter<String>(context,
                R.layout.mainabout_row, options);
        builder.setAdapter(adapter, new MainAboutOnItemListener(context,
                builder.create()));
        return builder.create();
    }
}
