/*
 * Plain LinearLayout used as the typed container that the security activities and views add their
 * content into.
 */
package com.obririo.lockscreen.security;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SecurityHostView extends LinearLayout {

    public SecurityHostView(Context context) {
        this(context, null);
    }

    public SecurityHostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
