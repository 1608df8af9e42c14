package com.obririo.lockscreen;
// SKELETON: replace with the real class.
import android.content.Context;
import android.widget.FrameLayout;
import com.obririo.lockscreen.security.SecurityManager;
public abstract class LockScreenBaseView extends FrameLayout {
    protected SecurityManager mSecurityManager;
    protected LockScreenManager.ILockScreenCallback mCallback;
    public LockScreenBaseView(Context context) { super(context); }
    public abstract void onCreate();
    public abstract void initUiLayout();
    public abstract void onShow();
    public abstract void onDestroy();
    public abstract void updateTime();
    public abstract void updateMissedCall(int missedCall);
    public abstract void updateSMS(int smsUnread);
    public abstract void updateBattery(boolean charging, int level, int scale);
    public abstract void updateNewVersionHint(boolean hasNew);
    public abstract void reloadGallery();
    protected void launchCamera() {}
    protected void launchUrgentCall() {}
}
