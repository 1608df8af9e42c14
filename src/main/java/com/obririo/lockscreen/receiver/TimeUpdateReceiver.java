package com.obririo.lockscreen.receiver;
// SKELETON: replace with the real class.
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
public class TimeUpdateReceiver extends AbsServiceReceiver {
    public TimeUpdateReceiver(Service owner) { super(owner); }
    @Override public void onReceive(Context context, Intent intent) {}
    @Override protected IntentFilter getRequireFilter() { return new IntentFilter(Intent.ACTION_TIME_TICK); }
    @Override protected void handleReceiverSticklyIntent(Context context, Intent intent) {}
}
