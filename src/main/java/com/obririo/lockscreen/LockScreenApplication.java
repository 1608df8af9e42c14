/*
 * Sets up the app's process-wide parts at start and gives every component one shared main-thread
 * message handler to register with and post to. onCreate builds the handler first, because every
 * registration below and in LockScreenManager goes through it. It then sets up the settings,
 * gallery, layout and security parts and registers the app's own handlers before the lock screen
 * manager, so they run ahead of its handlers for the same message. The static helpers reach the
 * instance through the application context; the first-run flag lives in the default shared
 * preferences.
 */
package com.obririo.lockscreen;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.obririo.lockscreen.LockScrennMsgHdlr.IMessageHandler;
import com.obririo.lockscreen.activity.LayoutConfig;
import com.obririo.lockscreen.gallery.GalleryException;
import com.obririo.lockscreen.gallery.GalleryManager;
import com.obririo.lockscreen.report.ErrorReportService;
import com.obririo.lockscreen.security.SecurityManager;
import com.obririo.lockscreen.service.LockScreenService;
import com.obririo.lockscreen.settings.SettingManager;
import com.obririo.lockscreen.update.TaskManager;
import com.obririo.lockscreen.util.DebugLog;

public class LockScreenApplication extends Application {
    private static final String TAG = LockScreenApplication.class.getSimpleName();
    private static final String KEY_FIRST_RUN = "first_run";

    private LockScrennMsgHdlr mMessageHandler;
    private SecurityManager mSecurityManager;
    /**
     * False until the first update-check message; written and read on the main thread, where the
     * handler runs.
     */
    private boolean mHasNewVersion;

    @Override
    public void onCreate() {
        super.onCreate();
        mMessageHandler = new LockScrennMsgHdlr();
        // Crashes during the rest of the start are recorded too.
        ErrorReportService.initialize(this);
        SettingManager.initialize(this);
        // If the gallery fails to load, LayoutConfig is left uninitialized and start-up goes on.
        try {
            GalleryManager.initialize(this);
            Point resolution = GalleryManager.getInstance().getImageResolution();
            LayoutConfig.initialize(this, resolution.x, resolution.y);
        } catch (GalleryException e) {
            DebugLog.e(TAG, "Load gallery failed.", e);
        }
        mSecurityManager = new SecurityManager(this);
        registerMessage(this, MessageDefinition.MSG_VERSION_UPDATE_CHECK, new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                // getData on a message posted with no Bundle gives an empty one, so a missing
                // extra reads as false.
                mHasNewVersion = msg.getData().getBoolean(MessageDefinition.EXTRA_HAS_NEW_VERSION);
                // The lock screen manager hears it too.
                return false;
            }
        });
        registerMessage(this, MessageDefinition.MSG_VERIFY_CANCEL, new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                mSecurityManager.onVerifyCancel();
                return true;
            }
        });
        registerMessage(this, MessageDefinition.MSG_VERIFY_OKAY, new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                mSecurityManager.onVerifyOkay();
                return true;
            }
        });
        // It listens to the app's messages from now on.
        new LockScreenManager(this);
        TaskManager.registerTasks(this);

        // The service is started only when the lock screen is enabled in settings; the default is
        // off.
        if (SettingManager.getInstance().getBoolean(R.string.prefs_id_basic_enable_lock_screen, false)) {
            startService(new Intent(this, LockScreenService.class));
        }
    }

    private static LockScreenApplication from(Context context) {
        // Throws ClassCastException if the application context is not this class.
        return (LockScreenApplication) context.getApplicationContext();
    }

    public static Handler getMessageHandler(Context context) {
        return from(context).mMessageHandler;
    }

    public static void registerMessage(Context context, int what, IMessageHandler handler) {
        from(context).mMessageHandler.register(what, handler);
    }

    public static void unregisterMessage(Context context, int what, IMessageHandler handler) {
        from(context).mMessageHandler.unregister(what, handler);
    }

    public static void sendMessage(Context context, int what, Bundle data) {
        Handler handler = getMessageHandler(context);
        Message msg = handler.obtainMessage(what);
        if (data != null) {
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }

    /**
     * True until consumeFirstRunFlag has run once for this install.
     */
    public static boolean isFirstRun(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_FIRST_RUN, true);
    }

    public static void consumeFirstRunFlag(Context context) {
        // commit writes synchronously, so the flag is stored before the call returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_FIRST_RUN, false).commit();
    }

    public static boolean hasNewVersion(Context context) {
        return from(context).mHasNewVersion;
    }

    public SecurityManager getSecurityManager() {
        return mSecurityManager;
    }
}
