package com.obririo.lockscreen.receiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;

import com.obririo.lockscreen.MessageDefinition;
import com.obririo.lockscreen.util.DebugLog;

public class SMSReceiver extends AbsServiceReceiver
{
    final static String TAG = SMSReceiver.class.getSimpleName();


    public SMSReceiver(Service owner)
    {
        super(owner);
        DebugLog.i(TAG, "SMSReceiver created by " + owner.getClass().getSimpleName());
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        handleReceiverSticklyIntent(context, intent);
    }

    @Override
    protected IntentFilter getRequireFilter()
    {
        return new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
    }

    /**
     * A null intent, as when registerTo finds no sticky broadcast, sends nothing. Each matching
     * broadcast posts an empty MSG_NEW_SMS_ARRIVED message; the message content is not read.
     */
    @Override
    protected void handleReceiverSticklyIntent(Context context, Intent intent)
    {
        if (intent != null && Telephony.Sms.Intents.SMS_RECEIVED_ACTION
                .equals(intent.getAction()))
        {
            mHandler.sendEmptyMessage(MessageDefinition.MSG_NEW_SMS_ARRIVED);
        }
    }
}
