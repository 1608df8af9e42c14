package com.obririo.lockscreen;
// SKELETON: replace with the real class.
import android.content.Context;
public class LockedToast {
    public static LockedToast makeText(Context c, String text, int duration) { return new LockedToast(); }
    public void show() {}
}
