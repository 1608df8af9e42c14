/*
 * Forwards battery level, scale and charging state to the owning Service's Handler as
 * MSG_BATTERY_STATUS_CHANGED. ACTION_BATTERY_CHANGED is sticky, so registerTo hands back the
 * current battery intent and the owner hears the present state before any change; later broadcasts
 * arrive through onReceive.
 */
package com.obririo.lockscreen.receiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Message;

import com.obririo.lockscreen.MessageDefinition;
import com.obririo.lockscreen.util.DebugLog;

public class BatteryStatusReceiver extends AbsServiceReceiver
{
    final static String TAG = BatteryStatusReceiver.class.getSimpleName();


    public BatteryStatusReceiver(Service owner)
    {
        super(owner);
        DebugLog.i(TAG, "BatteryStatusReceiver created by " + owner.getClass().getSimpleName());
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        handleReceiverSticklyIntent(context, intent);
    }

    @Override
    protected IntentFilter getRequireFilter()
    {
        return new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }

    @Override
    protected void handleReceiverSticklyIntent(Context context, Intent intent)
    {
        if (intent != null && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
        {
            Bundle b = intent.getExtras();
            // Level and scale are passed raw, and no percentage is computed here; level 45 on
            // scale 100 means 45 percent.
            int current = b.getInt(BatteryManager.EXTRA_LEVEL);
            int total = b.getInt(BatteryManager.EXTRA_SCALE);
            int status = b.getInt(BatteryManager.EXTRA_STATUS);

            // obtainMessage draws from the global message pool and sets this Handler as the
            // target.
            Message msg = mHandler.obtainMessage();
            msg.what = MessageDefinition.MSG_BATTERY_STATUS_CHANGED;
            Bundle data = new Bundle();
            // Only BATTERY_STATUS_CHARGING gives true, so a plugged-in battery reported as FULL or
            // NOT_CHARGING is posted as not charging.
            data.putBoolean(MessageDefinition.EXTRA_BATTERY_STATUS_IN_CHARING,
                    (status == BatteryManager.BATTERY_STATUS_CHARGING));
            data.putInt(MessageDefinition.EXTRA_BATTERY_STATUS_LEVEL, current);
            data.putInt(MessageDefinition.EXTRA_BATTERY_STATUS_SCALE, total);
            msg.setData(data);
            mHandler.sendMessage(msg);
        }
    }
}
