package com.priribex.android.tools.wifisyncr.profilemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priribex.android.tools.wifisyncr.R;
import com.priribex.android.tools.wifisyncr.common.StatusLastSync;
import com.priribex.android.tools.wifisyncr.common.Utils;
import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Fills each profile row with its name, last sync time, size, file count, sync status text and
 * status icon.
 */
public class ProfileListArrayAdapter extends ArrayAdapter<Profile> {

    private Context mContext;

    public ProfileListArrayAdapter(Context context, int resource, int textViewResourceId, List<Profile> objects) {
        super(context, resource, textViewResourceId, objects);
        mContext = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        Profile profile = getItem(position);

        // First let's verify the convertView is not null
        if (row == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated only when no recycled view is passed. Otherwise the existing
            // row is refilled.
            row = inflater.inflate(R.layout.profilemanager_row, null);
        }
        if(profile != null) {
            // Now the text view
            TextView tv = (TextView) row.findViewById(R.id.profiletitle);
            tv.setText(profile.getName());
            // Then the last sync date
            // A null or NEVER status means no sync data is available, so the date line just reads
            // "-" and the status reads as never.
            StatusLastSync statusLastSync = profile.getStatusLastSync() != null ? profile.getStatusLastSync()
                    : StatusLastSync.NEVER;
            if(statusLastSync != StatusLastSync.NEVER) {
                Date lastSynced = profile.getLastSynced();
                // The date line is filled only when a timestamp exists, even if the status says a
                // sync happened; otherwise it is cleared.
                if(lastSynced != null) {
                    // The date and time formats follow the device locale and its 12/24-hour
                    // setting.
                    DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(mContext);
                    DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(mContext);
                    tv = (TextView) row.findViewById(R.id.profilelastsync);
                    tv.setText(mContext.getText(R.string.sync_last_sync) + ": " +
                            dateFormatter.format(lastSynced) + " - " + timeFormatter.format(lastSynced));
                } else {
                    tv = (TextView) row.findViewById(R.id.profilelastsync);
                    tv.setText("");
                }
                // Print size + number of files in this directory
                long filecount = profile.getFilecount();
                // using the megabyte version

                String sizePlusUnit = Utils.getHumanReadableMegaByteCount(profile.getProfileSizeMb(), true);

                tv = (TextView) row.findViewById(R.id.profile_size_of_files);
                tv.setText(sizePlusUnit);
                // One file uses the singular string and two or more use the plural, so 1 gives "1
                // file" and 5 gives "5 files".
                if(filecount > 0) {
                    // A recycled row may come with both views hidden by a profile without files.
                    row.findViewById(R.id.profile_size_of_files).setVisibility(View.VISIBLE);
                    tv = (TextView) row.findViewById(R.id.profile_number_of_files);
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(filecount + " " + (filecount > 1 ? mContext.getText(R.string.profilelist_files)
                            : mContext.getText(R.string.profilelist_file)));
                } else {
                    // With zero files, both the size and the count views are hidden, even though
                    // the size text was already set.
                    row.findViewById(R.id.profile_size_of_files).setVisibility(View.GONE);
                    row.findViewById(R.id.profile_number_of_files).setVisibility(View.GONE);
                }
            } else {
                // Print a message that the directory wasn't synced yet
                tv = (TextView) row.findViewById(R.id.profilelastsync);
                tv.setText(mContext.getText(R.string.sync_last_sync) + ": -");
                // Clears size and count that a recycled row still holds.
                ((TextView) row.findViewById(R.id.profile_size_of_files)).setText("");
                ((TextView) row.findViewById(R.id.profile_number_of_files)).setText("");
            }
            // Then the status last sync
            tv = (TextView) row.findViewById(R.id.profilestatuslastsync);
            // The status supplies both the text resource and the icon resource.
            tv.setText(mContext.getText(R.string.sync_status_last_sync) + ": " +
                    mContext.getText(statusLastSync.getStringId()));
            // Then the icon
            ImageView iv = (ImageView) row.findViewById(R.id.profilestatuslastsync_icon);
            iv.setImageResource(statusLastSync.getIcon());
        }
        return row;
    }
}
