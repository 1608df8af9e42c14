/*
 * Keeps the lock screen's state across the app's messages and turns them into window changes and
 * view updates. The constructor registers handlers with the application's message handler; each
 * returns false so other handlers for the same message still run. show(), hide() and the
 * callback's suspend() move between three states: nothing shown (mLockView null), shown (window
 * added) and suspended (view kept, window removed). The view gets this manager's callback and
 * calls back through it to unlock or suspend. All handlers run on the main thread, so the fields
 * need no locking.
 */
package com.obririo.lockscreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.obririo.lockscreen.LockScrennMsgHdlr.IMessageHandler;
import com.obririo.lockscreen.gallery.GalleryException;
import com.obririo.lockscreen.gallery.GalleryManager;
import com.obririo.lockscreen.util.DebugLog;

/**
 * Owns the lock screen: shows a LockMainView in a window above other apps when the screen goes
 * off, hands it the messages of the service's receivers and takes it away on unlock. Missed calls
 * and new messages are counted while the lock screen is shown; the unlock clears the counts.
 */
public class LockScreenManager {
    private static final String TAG = LockScreenManager.class.getSimpleName();

    /**
     * The last battery state heard, raw as BatteryManager gives it (e.g. 45 of 100). Scale 0
     * means none was heard yet.
     */
    public static class BatteryInfo {
        public int level;
        public int scale;
    }

    /**
     * What the lock screen view asks of its manager.
     */
    public interface ILockScreenCallback {
        void unlock();

        /**
         * Takes the lock screen away while another screen is used over it; it comes back with
         * the home key, the recent apps or the screen going off.
         */
        void suspend();

        BatteryInfo getLastBatteryInfo();

        boolean hasNewVersion();
    }

    private final Context mAppContext;
    private final WindowManager mWindowManager;
    /**
     * One instance for the manager's lifetime; getLastBatteryInfo hands out this same object, so
     * whoever holds it sees later updates too.
     */
    private final BatteryInfo mBatteryInfo = new BatteryInfo();

    /**
     * Both null whenever no lock screen exists; mHostView is the window root that holds mLockView.
     */
    private View mHostView;
    private LockMainView mLockView;

    /**
     * True only while mLockView exists and its window has been removed by suspend().
     */
    private boolean mSuspended;
    private int mMissedCalls;
    private int mUnreadSms;
    /**
     * mRinging and mOffhook follow the current call so that idle can tell a missed call from an
     * answered or outgoing one.
     */
    private boolean mRinging;
    private boolean mOffhook;

    public LockScreenManager(Context context) {
        mAppContext = context.getApplicationContext();
        mWindowManager = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
        // mCallback and mKeyListener are field initializers, which run before this body, so they
        // are set before any handler can call show().
        register(MessageDefinition.MSG_SCREEN_OFF, new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                show();
                return false;
            }
        });
        IMessageHandler resume = new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                // The home key and its long press only bring back a suspended lock screen; with
                // none suspended they do nothing.
                if (mSuspended) {
                    show();
                }
                return false;
            }
        };
        register(MessageDefinition.MSG_HOME_KEY_PRESSED, resume);
        register(MessageDefinition.MSG_HOME_KEY_LONG_PRESSED, resume);
        register(MessageDefinition.MSG_UPDATE_TIME, new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                if (mLockView != null) {
                    mLockView.updateTime();
                }
                return false;
            }
        });
        register(MessageDefinition.MSG_BATTERY_STATUS_CHANGED, new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle data = msg.getData();
                // Stored even when no lock screen is shown, so the next view can read the last
                // state through getLastBatteryInfo.
                mBatteryInfo.level = data.getInt(MessageDefinition.EXTRA_BATTERY_STATUS_LEVEL);
                mBatteryInfo.scale = data.getInt(MessageDefinition.EXTRA_BATTERY_STATUS_SCALE);
                boolean charging = data.getBoolean(
                        MessageDefinition.EXTRA_BATTERY_STATUS_IN_CHARING);
                if (mLockView != null) {
                    mLockView.updateBattery(charging, mBatteryInfo.level, mBatteryInfo.scale);
                }
                return false;
            }
        });
        register(MessageDefinition.MSG_NEW_SMS_ARRIVED, new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                // Messages that arrive while no lock screen is shown are not counted.
                if (mLockView != null) {
                    mUnreadSms++;
                    mLockView.updateSMS(mUnreadSms);
                }
                return false;
            }
        });
        register(MessageDefinition.MSG_CALL_RINGING, new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                mRinging = true;
                // A new ringing starts a fresh call, clearing any off-hook left from before.
                mOffhook = false;
                return false;
            }
        });
        register(MessageDefinition.MSG_CALL_OFFHOOK, new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                mOffhook = true;
                return false;
            }
        });
        register(MessageDefinition.MSG_CALL_IDLE, new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                // A ringing that ends without being answered is a missed call.
                boolean missed = mRinging && !mOffhook;
                // Cleared for the next call. Ringing then idle counts one; ringing, off-hook, idle
                // is answered; off-hook then idle with no ringing is outgoing and counts none.
                mRinging = false;
                mOffhook = false;
                // A call missed while no lock screen is shown is not counted.
                if (missed && mLockView != null) {
                    mMissedCalls++;
                    mLockView.updateMissedCall(mMissedCalls);
                }
                return false;
            }
        });
        register(MessageDefinition.MSG_UPDATE_FINISHED, new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                if (mLockView != null) {
                    mLockView.reloadGallery();
                } else {
                    // Read now, so the next lock screen starts from the updated galleries.
                    try {
                        GalleryManager.getInstance().reload();
                    } catch (GalleryException e) {
                        DebugLog.e(TAG, "Reload galleries failed.", e);
                    }
                }
                return false;
            }
        });
        register(MessageDefinition.MSG_VERSION_UPDATE_CHECK, new IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                // The application keeps the flag; it registered first, so it is already set.
                if (mLockView != null) {
                    mLockView.updateNewVersionHint(mCallback.hasNewVersion());
                }
                return false;
            }
        });
    }

    private void register(int what, IMessageHandler handler) {
        LockScreenApplication.registerMessage(mAppContext, what, handler);
    }

    /**
     * Builds the lock screen and adds it full screen as a window above other apps. Does nothing
     * while one is shown.
     */
    private void show() {
        // A suspended lock screen comes back as the same view in a new window; onCreate and onShow
        // are not run again.
        if (mSuspended) {
            mSuspended = false;
            mWindowManager.addView(mHostView, createWindowParams());
            mHostView.requestFocus();
            return;
        }
        if (mLockView != null) {
            return;
        }
        DebugLog.i(TAG, "Show lock screen.");
        mLockView = new LockMainView(mAppContext);
        // The callback is set before onCreate so the view can use it from its first step.
        mLockView.mCallback = mCallback;
        mLockView.onCreate();
        mLockView.initUiLayout();

        // Inflated with no parent, so the window parameters alone size the root.
        mHostView = LayoutInflater.from(mAppContext).inflate(R.layout.lock_host_view, null);
        ViewGroup container = (ViewGroup) mHostView.findViewById(R.id.lock_view_container);
        container.addView(mLockView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The host keeps the focus so the back key reaches it.
        mHostView.setFocusableInTouchMode(true);
        mHostView.setOnKeyListener(mKeyListener);
        // The view is fully built before the window is added, and onShow runs only after it is on
        // screen.
        mWindowManager.addView(mHostView, createWindowParams());
        mHostView.requestFocus();

        mLockView.onShow();
    }

    private void hide() {
        if (mLockView == null) {
            return;
        }
        DebugLog.i(TAG, "Hide lock screen.");
        // A suspended view has no window, and WindowManager.removeView throws
        // IllegalArgumentException for a view it does not hold.
        if (!mSuspended) {
            mWindowManager.removeView(mHostView);
        }
        mSuspended = false;
        mLockView.onDestroy();
        mLockView = null;
        mHostView = null;
        // What was shown has been seen.
        mMissedCalls = 0;
        mUnreadSms = 0;
    }

    @SuppressWarnings("deprecation")
    private static WindowManager.LayoutParams createWindowParams() {
        // TYPE_SYSTEM_ERROR puts the window above ordinary apps and FLAG_SHOW_WHEN_LOCKED above
        // the system keyguard; OPAQUE because the lock screen covers the whole screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.OPAQUE);
        lp.setTitle(TAG);
        return lp;
    }

    private final View.OnKeyListener mKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Both the down and the up of back are consumed so the key goes no further, and
            // onKeyBack runs once per press, on release; other keys pass on.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP && mLockView != null) {
                    mLockView.onKeyBack();
                }
                return true;
            }
            return false;
        }
    };

    private final ILockScreenCallback mCallback = new ILockScreenCallback() {
        @Override
        public void unlock() {
            hide();
        }

        @Override
        public void suspend() {
            // Guards against suspending with no lock screen, or twice, which would remove the
            // window a second time.
            if (mLockView != null && !mSuspended) {
                mSuspended = true;
                mWindowManager.removeView(mHostView);
            }
        }

        @Override
        public BatteryInfo getLastBatteryInfo() {
            return mBatteryInfo;
        }

        @Override
        public boolean hasNewVersion() {
            // Read from the application each time, so it reflects the latest update check.
            return LockScreenApplication.hasNewVersion(mAppContext);
        }
    };
}
