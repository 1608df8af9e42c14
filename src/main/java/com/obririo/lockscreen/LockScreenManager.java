package com.obririo.lockscreen;
// SKELETON: replace with the real class.
import android.content.Context;
public class LockScreenManager {
    public static class BatteryInfo { public int level; public int scale; }
    public interface ILockScreenCallback { void unlock(); BatteryInfo getLastBatteryInfo(); boolean hasNewVersion(); }
    public LockScreenManager(Context context) {}
}
