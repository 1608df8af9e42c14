/*
 * Forwards phone-state broadcasts to the owning Service's Handler as call idle, ringing and
 * offhook messages. The filter admits only ACTION_PHONE_STATE_CHANGED, and both the sticky replay
 * at registration and onReceive go through one handler that switches on the EXTRA_STATE string. A
 * call that rings, is answered and then ends typically arrives as ringing, offhook, idle.
 */
package com.obririo.lockscreen.receiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.obririo.lockscreen.MessageDefinition;
import com.obririo.lockscreen.util.DebugLog;

public class TelephonyStatusReceiver extends AbsServiceReceiver
{
    final static String TAG = TelephonyStatusReceiver.class.getSimpleName();

    /**
     * Equals TAG, the simple class name "TelephonyStatusReceiver".
     */
    public final static String ACTION = TAG;

    public final static String EVT_CALL_STATE_IDLE = "CALL_STATE_IDLE";

    public final static String EVT_CALL_STATE_RINGING = "CALL_STATE_RINGING";

    public final static String EVT_CALL_STATE_OFFHOOK = "CALL_STATE_OFFHOOK";

    public final static String EXTRA_EVENT = "EVENT";

    public final static String EXTRA_NUMBER = "NUMBER";

    public TelephonyStatusReceiver(Service owner)
    {
        super(owner);
        DebugLog.i(TAG, "TelephonyStatusReceiver created by " + owner.getClass().getSimpleName());
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        handleReceiverSticklyIntent(context, intent);
    }

    @Override
    protected IntentFilter getRequireFilter()
    {
        return new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    @Override
    protected void handleReceiverSticklyIntent(Context context, Intent intent)
    {
        // A null intent, when registration finds no sticky phone-state broadcast, is skipped.
        if (intent != null)
        {
            String action = intent.getAction();
            DebugLog.i(TAG, "Got new \"" + action + "\" intent.");
            // Idle, ringing and offhook post MSG_CALL_IDLE, MSG_CALL_RINGING and MSG_CALL_OFFHOOK;
            // any other state posts nothing. Only ringing carries data, the incoming number under
            // EXTRA_INCOMING_NUMBER, which can be null when the app lacks permission to read it.
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action))
            {
                String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Compared by equals against the EXTRA_STATE constants, so only the three exact
                // state strings produce a message.
                if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
                {
                    mHandler.sendEmptyMessage(MessageDefinition.MSG_CALL_IDLE);
                }
                else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
                {
                    // obtainMessage already targets this Handler; the number travels in the data
                    // Bundle under EXTRA_INCOMING_NUMBER rather than in obj.
                    Message msg = mHandler.obtainMessage();
                    msg.what = MessageDefinition.MSG_CALL_RINGING;
                    Bundle data = new Bundle();
                    data.putString(MessageDefinition.EXTRA_INCOMING_NUMBER, intent
                            .getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
                    msg.setData(data);
                    mHandler.sendMessage(msg);
                }
                else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                {
                    mHandler.sendEmptyMessage(MessageDefinition.MSG_CALL_OFFHOOK);
                }
            }
        }
    }

}
