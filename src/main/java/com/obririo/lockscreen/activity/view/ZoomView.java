package com.obririo.lockscreen.activity.view;
// SKELETON: replace with the real class.
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
public class ZoomView extends View {
    public ZoomView(Context c, AttributeSet a) { super(c, a); }
    public void setRadius(int progress, int radius) {}
}
