package com.obririo.lockscreen.activity.view;
// SKELETON: replace with the real class.
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
public class InfoLayerView extends FrameLayout {
    public InfoLayerView(Context c, AttributeSet a) { super(c, a); }
    public void updateDateTime() {}
    public void setMissedCall(int n) {}
    public void setUnreadSMS(int n) {}
    public void updateBattery(boolean charging, int scale, int level) {}
    public void setImageMeta(String meta) {}
    public void firstTipsVisibility(int v) {}
    public boolean getCameraTouchState() { return false; }
    public void resetCameraTouchState() {}
    public void enableUnlockAnimation(boolean e) {}
}
