/*
 * Reports screen on, screen off and some system-dialog dismissals to the owning Service's Handler
 * as empty messages. ACTION_CLOSE_SYSTEM_DIALOGS is told apart by its "reason" extra: the home
 * key, the power menu and the recent-apps key each map to their own message code. Unknown or empty
 * reasons are only logged.
 */
package com.obririo.lockscreen.receiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.obririo.lockscreen.MessageDefinition;
import com.obririo.lockscreen.util.DebugLog;

public class ScreenStatusReceiver extends AbsServiceReceiver
{
    final static String TAG = ScreenStatusReceiver.class.getSimpleName();

    public ScreenStatusReceiver(Service owner)
    {
        super(owner);

        DebugLog.i(TAG, "ScreenStatusReceiver created by " + owner.getClass().getSimpleName());
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        handleReceiverSticklyIntent(context, intent);
    }

    /**
     * Sends a message carrying only the what code, with no data attached.
     */
    private void reportToOwner(int what)
    {
        mHandler.sendEmptyMessage(what);

    }

    @Override
    protected IntentFilter getRequireFilter()
    {
        IntentFilter filter = new IntentFilter();
        // Receivers with higher priority values are called earlier when a broadcast is delivered
        // in order.
        filter.setPriority(999);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        return filter;
    }

    @Override
    protected void handleReceiverSticklyIntent(Context context, Intent intent)
    {
        // A null intent from registration is skipped.
        if (intent != null)
        {
            String action = intent.getAction();
            DebugLog.i(TAG, "Got new \"" + action + "\" intent.");
            if (action.equals(Intent.ACTION_SCREEN_ON))
            {
                reportToOwner(MessageDefinition.MSG_SCREEN_ON);
            }
            else if (action.equals(Intent.ACTION_SCREEN_OFF))
            {
                reportToOwner(MessageDefinition.MSG_SCREEN_OFF);
            }
            else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                // Matching is by exact string; any other reason posts nothing.
                String reason = intent.getStringExtra("reason");
                if (!TextUtils.isEmpty(reason))
                {
                    if ("homekey".equals(reason))
                    {
                        // home button
                        reportToOwner(MessageDefinition.MSG_HOME_KEY_PRESSED);
                    }
                    else if ("globalactions"
                            .equals(reason))
                    {
                        reportToOwner(MessageDefinition.MSG_POWER_KEY_LONG_PRESSED);
                    }
                    else if ("recentapps"
                            .equals(reason))
                    {
                        reportToOwner(MessageDefinition.MSG_HOME_KEY_LONG_PRESSED);
                    }
                    else
                    {
                        DebugLog.w(TAG, "reason = " + reason);
                    }
                }
                else
                {
                    DebugLog.w(TAG, "reason is empty.");
                }
            }
        }
    }
}
