/*
 * Backs the profile picker with the platform's multiple-choice row layout, so the list view draws
 * and tracks each row's check state while this adapter only supplies the text.
 */
package com.priribex.android.tools.wifisyncr.automation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priribex.android.tools.wifisyncr.persistence.entity.Profile;

import java.util.List;

/**
 * Lists the profiles by name, each row with a check mark for the multiple choice list.
 */
public class SimpleProfileAdapter extends ArrayAdapter<Profile> {

    public SimpleProfileAdapter(Context context, List<Profile> profiles) {
        super(context, android.R.layout.simple_list_item_multiple_choice, profiles);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform row is a single checkable TextView, so the cast holds. Its text is replaced
        // with the profile name instead of the item's toString().
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
