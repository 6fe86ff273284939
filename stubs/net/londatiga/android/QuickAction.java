/*
 * Stand-in for the QuickAction library's popup (net.londatiga.android), which no registry
 * serves: a popup under its anchor view with a button for each added action, in the order
 * they were added.
 */
package net.londatiga.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class QuickAction {

    private final View anchor;
    private final LinearLayout track;
    private final PopupWindow window;

    public QuickAction(View anchor) {
        this.anchor = anchor;
        track = new LinearLayout(anchor.getContext());
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public void addActionItem(ActionItem item) {
        Button button = new Button(anchor.getContext());
        button.setText(item.title);
        button.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
        button.setOnClickListener(item.listener);
        track.addView(button);
    }

    public void setAnimStyle(int style) {
        // The popup shows without an animation.
    }

    public void show() {
        window.showAsDropDown(anchor);
    }

    public void dismiss() {
        window.dismiss();
    }
}
