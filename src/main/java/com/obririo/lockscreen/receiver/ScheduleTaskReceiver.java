/*
 * Maps three app-defined broadcast actions, retry update, daily update and new-version update, to
 * scheduled-task messages on the owning Service's Handler. The actions come from getRequireFilter,
 * and the sticky replay in registerTo and each later broadcast run the same dispatch.
 */
package com.obririo.lockscreen.receiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obririo.lockscreen.MessageDefinition;
import com.obririo.lockscreen.service.LockScreenService;
import com.obririo.lockscreen.util.DebugLog;

public class ScheduleTaskReceiver extends AbsServiceReceiver
{

    final static String TAG = ScheduleTaskReceiver.class.getSimpleName();

    /**
     * Each action is the package name of LockScreenService plus a suffix; package p gives
     * "p.update.daily". Senders must use these constants exactly for the filter to match.
     */
    public final static String TASK_UPDATE_DAILY = LockScreenService.class
            .getPackage().getName() + ".update.daily";

    public final static String TASK_UPDATE_RETRY = LockScreenService.class
            .getPackage().getName() + ".update.retry";

    public final static String TASK_NEWVERSION_UPDATE = LockScreenService.class
            .getPackage().getName() + ".newversion.update";

    public ScheduleTaskReceiver(Service owner)
    {
        super(owner);
        DebugLog.i(TAG, "ScheduleTaskReceiver created by " + owner.getClass().getSimpleName());
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        handleReceiverSticklyIntent(context, intent);
    }

    @Override
    protected IntentFilter getRequireFilter()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TASK_UPDATE_DAILY);
        filter.addAction(TASK_UPDATE_RETRY);
        filter.addAction(TASK_NEWVERSION_UPDATE);
        return filter;
    }

    @Override
    protected void handleReceiverSticklyIntent(Context context, Intent intent)
    {
        // No message is posted for a null intent from registration or for an action outside the
        // three.
        if (intent != null)
        {
            String action = intent.getAction();
            DebugLog.i(TAG, "Got new \"" + action + "\" intent.");
            if (action.equals(TASK_UPDATE_RETRY))
            {
                mHandler.sendEmptyMessage(MessageDefinition.MSG_SCHEDULED_TASK_RETRY_UPDATE);
            }
            else if (action.equals(TASK_UPDATE_DAILY))
            {
                mHandler.sendEmptyMessage(MessageDefinition.MSG_SCHEDULED_TASK_DAILY_UPDATE);
            }
            else if (action.equals(TASK_NEWVERSION_UPDATE))
            {
                mHandler.sendEmptyMessage(MessageDefinition.MSG_SCHEDULED_TASK_NEWVERSION_UPDATE);
            }
        }
    }
}
