/*
 * Turns the system's minute tick and its clock and time-zone changes into an empty MSG_UPDATE_TIME
 * message on the inherited mHandler, so whatever handles that message can refresh the shown time.
 * getRequireFilter supplies the actions to register for. Live broadcasts and any sticky intent
 * passed in both go through handleReceiverSticklyIntent.
 */
package com.obririo.lockscreen.receiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obririo.lockscreen.MessageDefinition;
import com.obririo.lockscreen.util.DebugLog;

public class TimeUpdateReceiver extends AbsServiceReceiver
{
    final static String TAG = TimeUpdateReceiver.class.getSimpleName();

    public TimeUpdateReceiver(Service owner)
    {
        super(owner);
        DebugLog.i(TAG, "TimeUpdateReceiver created by " + owner.getClass().getSimpleName());
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Live broadcasts reuse the sticky-intent path, so both pass the same checks.
        handleReceiverSticklyIntent(context, intent);
    }

    /**
     * The minute tick, a clock change and a time zone change all mean the shown time is stale.
     */
    @Override
    protected IntentFilter getRequireFilter()
    {
        IntentFilter filter = new IntentFilter();
        // ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered at
        // run time, not to ones declared in the manifest.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        return filter;
    }

    /**
     * Each of the three actions posts an empty MSG_UPDATE_TIME. A null intent, as when registerTo
     * finds no sticky broadcast, sends nothing.
     */
    @Override
    protected void handleReceiverSticklyIntent(Context context, Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // The action is checked again because the intent passed in may not come through the
            // registered filter, as with a sticky intent; any other action is ignored.
            if (Intent.ACTION_TIME_TICK.equals(action)
                    || Intent.ACTION_TIME_CHANGED.equals(action)
                    || Intent.ACTION_TIMEZONE_CHANGED.equals(action))
            {
                mHandler.sendEmptyMessage(MessageDefinition.MSG_UPDATE_TIME);
            }
        }
    }
}
