/*
 * Holds one row of the profile detail list: a title, its displayed value and whether the row
 * reacts to taps. The values are set once in the constructor.
 */
package com.priribex.android.tools.wifisyncr.profilemanager;

/**
 * One row of the profile detail list: a string resource as title, its value and whether a tap
 * on it opens a picker.
 */
public class ProfileDetailListItem {

    /**
     * This is a string resource id, not the text itself.
     */
    private int title;
    private String value;
    private boolean clickable;

    public ProfileDetailListItem(int title, String value, boolean clickable) {
        this.title = title;
        this.value = value;
        this.clickable = clickable;
    }

    public int getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public boolean isClickable() {
        return clickable;
    }
}
