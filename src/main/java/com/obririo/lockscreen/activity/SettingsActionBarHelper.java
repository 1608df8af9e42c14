/*
 * Static helpers that find the views of a shared custom action bar in an activity and set its
 * title, background, home button icon, click listener or title height. Every lookup goes through
 * the owner activity, so callers must first call setContentView with a layout that contains
 * settings_actionbar.
 */
package com.obririo.lockscreen.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obririo.lockscreen.R;
import com.obririo.lockscreen.util.LayoutFixedHelper;

public class SettingsActionBarHelper {
    /**
     * Resolves the string id through the application context, then hands off to the String
     * overload.
     */
    public static void setActionBarTitle(Activity owner, int titleId) {
        String title = owner.getApplicationContext().getResources().getString(titleId);
        setActionBarTitle(owner, title);
    }

    public static void setActionBarTitle(Activity owner, String title) {
        LinearLayout actionBarWidget = (LinearLayout) owner.findViewById(R.id.settings_actionbar);
        TextView tv = (TextView) actionBarWidget.findViewById(R.id.settings_actionbar_title);
        tv.setText(title);
    }

    public static void setActionbarBacground(Activity owner, int color) {
        LinearLayout actionBarWidget = (LinearLayout) owner.findViewById(R.id.settings_actionbar);
        actionBarWidget.setBackgroundColor(color);
    }

    /**
     * Finds the button in the whole activity rather than inside the bar, and uses the drawable as
     * its background.
     */
    public static void setActionbarIcon(Activity owner, Drawable icon) {
        Button bt = (Button) owner.findViewById(R.id.settings_actionbar_btn);
        bt.setBackground(icon);
    }

    public static void setActionBarHomeBtnClickListener(Activity owner, View.OnClickListener listener) {
        LinearLayout actionBarWidget = (LinearLayout) owner.findViewById(R.id.settings_actionbar);
        Button homeBtn = (Button) actionBarWidget.findViewById(R.id.settings_actionbar_btn);
        homeBtn.setOnClickListener(listener);
    }

    /**
     * Writes the scaled height from LayoutFixedHelper into the title's existing layout params
     * object. The cast only works if the title's parent supplies MarginLayoutParams.
     */
    public static void fixedLayout(Activity owner) {
        int fixedHeight = LayoutFixedHelper.getFixedHeight(owner, R.dimen.actionbar_height_scale);

        TextView tv = (TextView) owner.findViewById(R.id.settings_actionbar_title);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();

        lp.height = fixedHeight;
    }

}
