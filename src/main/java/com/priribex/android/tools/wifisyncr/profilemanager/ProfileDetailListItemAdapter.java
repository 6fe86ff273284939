/*
 * Backs a list of profile detail rows, each pairing a title string resource with a value text.
 * Items live in an in-memory list that addItem, addAllItems, removeItem and updateItem change, and
 * each change calls notifyDataSetChanged so the attached list redraws. getView then picks a
 * clickable or plain row layout for each item and fills in its title and value.
 */
package com.priribex.android.tools.wifisyncr.profilemanager;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priribex.android.tools.wifisyncr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileDetailListItemAdapter extends BaseAdapter {

    private static final String TAG = "ProfileDetailListItemAdapter";
    private Context mContext;
    private List<ProfileDetailListItem> mData = new ArrayList<ProfileDetailListItem>();

    private LayoutInflater mInflater;
    private static final Map<Integer, Boolean> CLICKABLE_MAP = new HashMap<Integer, Boolean>();

    static {
        CLICKABLE_MAP.put(R.string.profiledetail_sync_list_last_sync, false);
        CLICKABLE_MAP.put(R.string.profiledetail_sync_list_local_dir, true);
        CLICKABLE_MAP.put(R.string.profiledetail_sync_list_ssid, false);
        CLICKABLE_MAP.put(R.string.profiledetail_sync_list_url, true);
        CLICKABLE_MAP.put(R.string.profiledetail_sync_list_username, false);
    }

    public ProfileDetailListItemAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates a new row on every call and picks one of two layouts by the item's isClickable
     * flag. The title is a string resource id resolved through the context, while the value is set
     * as given.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getView " + position + " " + convertView);
        ViewHolder holder = new ViewHolder();
        View newView = null;
        if(mData.get(position).isClickable()) {
            newView = mInflater.inflate(R.layout.profiledetail_row_clickable, null);
        } else {
            newView = mInflater.inflate(R.layout.profiledetail_row, null);
        }

        holder.title = (TextView) newView.findViewById(R.id.profiledetail_title);
        holder.value = (TextView) newView.findViewById(R.id.profiledetail_value);

        holder.title.setText(mContext.getText(mData.get(position).getTitle()));
        holder.value.setText(mData.get(position).getValue());

        return newView;
    }

    public int getCount() {
        return mData.size();
    }

    public ProfileDetailListItem getItem(int position) {
        return mData.get(position);
    }

    /**
     * The id is simply the position, so ids shift when rows are removed or inserted before an
     * item.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null list is ignored. Each item goes through addItem, so adding three items fires three
     * change notifications.
     */
    public void addAllItems(List<ProfileDetailListItem> allItems) {
        if(allItems != null) {
            for(int i = 0; i < allItems.size(); i++) {
                addItem(allItems.get(i));
            }
        }
    }

    public void addItem(final ProfileDetailListItem item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    /**
     * Because index is an int, this removes by position; an index outside 0 to size minus one
     * throws from the list.
     */
    public void removeItem(int index) {
        mData.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Replaces the item in place by removing and then reinserting at the same index. For example,
     * updating position 1 of [a, b, c] with d gives [a, d, c]. The position must already exist, or
     * the remove throws.
     */
    public void updateItem(int position, ProfileDetailListItem value) {
        mData.remove(position);
        mData.add(position, value);
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView title;
        public TextView value;
    }

}
