/*
 * Base for broadcast receivers that a Service registers at runtime and that report to that
 * Service's message Handler. Each subclass supplies a filter and one handler method, and both the
 * sticky replay at registration and later broadcasts go through that method.
 */
package com.obririo.lockscreen.receiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.obririo.lockscreen.LockScreenApplication;

public abstract class AbsServiceReceiver extends BroadcastReceiver
{
    protected Class<?> mReportOwner;

    protected Handler mHandler;

    public AbsServiceReceiver(Service owner)
    {
        mReportOwner = owner.getClass();
        mHandler = LockScreenApplication.getMessageHandler(owner);
    }

    public void registerTo(Context context)
    {
        // registerReceiver returns the most recent sticky broadcast matching the filter, or null
        // if there is none, so every handleReceiverSticklyIntent must accept a null intent.
        Intent sticklyIntent = context.registerReceiver(this, getRequireFilter());
        handleReceiverSticklyIntent(context, sticklyIntent);
    }

    public void unregisterFrom(Context context)
    {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered with that context, so pair each call with an earlier registerTo.
        context.unregisterReceiver(this);
    }

    protected abstract IntentFilter getRequireFilter();

    protected abstract void handleReceiverSticklyIntent(Context context, Intent intent);
}
