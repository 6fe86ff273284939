/*
 * Stand-in for the QuickAction library's ActionItem (net.londatiga.android), which no registry
 * serves: a title, an icon and the listener its button runs.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View.OnClickListener;

public class ActionItem {

    String title;
    Drawable icon;
    OnClickListener listener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }
}
