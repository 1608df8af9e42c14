package com.obririo.lockscreen.activity.view;
// SKELETON: replace with the real class.
import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
public class ThumbnailView extends GridView {
    public ThumbnailView(Context c, AttributeSet a) { super(c, a); }
}
