/*
 * Helpers that drive the lock screen in Robolectric tests the way the device would. startService
 * sets up battery and storage state and creates LockScreenService, and every broadcast or message
 * send is followed by running the main looper. windows() reads the views added through the
 * WindowManager, so tests can find the lock screen and toasts. Gestures are dispatched straight to
 * a window's view, then looper time is advanced so animations finish. screenOff needs startService
 * to have run first, or windows().get(0) finds no window.
 */
package com.obririo.lockscreen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obririo.lockscreen.service.LockScreenService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Drives the lock screen in tests the way the device does: LockScreenService's receivers hear
 * broadcasts, and touches and keys go to the lock screen's window.
 */
public final class LockScreenDriver {
    private LockScreenDriver() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A battery at 45 of 100 and mounted storage, then the running service.
     */
    public static void startService() {
        // The battery broadcast is sticky, so a receiver the service registers later still gets
        // the level 45 of 100 at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app().sendStickyBroadcast(battery);
        Robolectric.buildService(LockScreenService.class).create();
    }

    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // settle(0) advances no time and only runs what is already due, so work the receivers
        // posted is done before the caller looks.
        settle(0);
    }

    /**
     * Returns the lock screen's window.
     */
    public static View screenOff() {
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Index 0 is the first window added, which is taken to be the lock screen.
        return windows().get(0);
    }

    static void unlock(View lock) {
        // A horizontal drag of 140 pixels along y 200; the unlock must leave no window at all.
        swipe(lock, 20, 200, 160, 200);
        assertTrue(windows().isEmpty());
    }

    static void back(View window) {
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // 400 ms of looper time lets any closing animation finish.
        settle(400);
    }

    /**
     * A touch on the window from one point to another in ten moves, then the animations run.
     */
    public static void swipe(View window, float x0, float y0, float x1, float y1) {
        // All events share the down time: moves are 10 ms apart and the up comes at 120 ms. For
        // the unlock drag from x 20 to 160, move i sits at x = 20 + 14 * i, so move 5 is at 90 and
        // move 10 reaches 160.
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10,
                    MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        settle(400);
    }

    /**
     * A camera app to start, then an upward drag from the lock screen's camera icon.
     */
    public static void dragFromCamera(View lock) {
        // A still-image camera activity is registered with the package manager, so the launch the
        // drag triggers can resolve.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Still";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), cameraApp);
        int[] camera = centre(lock.findViewById(R.id.view_info_layer_camera));
        // The drag rises 260 pixels straight up from the icon's centre.
        swipe(lock, camera[0], camera[1], camera[0], camera[1] - 260);
    }

    public static int[] centre(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // A view placed at 100,500 with a size of 40 by 60 gives 120,530.
        return new int[] { location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2 };
    }

    /**
     * The lock screen with its story shown, after an upward swipe.
     */
    public static View openStory() {
        View lock = screenOff();
        // An upward drag at x 160 from y 300 to y 60.
        swipe(lock, 160, 300, 160, 60);
        return lock;
    }

    /**
     * What ConnectivityReceiver posts when the network changes, handed to the app's handlers.
     */
    public static void connect(boolean network, boolean wifi) {
        Bundle data = new Bundle();
        data.putBoolean(MessageDefinition.EXTRA_CONNECTIVITY_NETWORK, network);
        data.putBoolean(MessageDefinition.EXTRA_CONNECTIVITY_WIFI, wifi);
        LockScreenApplication.sendMessage(app(), MessageDefinition.MSG_CONNECTIVITY_CHANGED, data);
        // sendMessage posts to the main looper, so the looper is idled for the handlers to run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the service's single worker has run every task posted to it so far.
     */
    public static void awaitServiceWork(LockScreenService service) throws Exception {
        // The executor is a private field, so it is read by reflection; renaming that field breaks
        // this helper.
        Field pool = LockScreenService.class.getDeclaredField("mThreadPool");
        pool.setAccessible(true);
        ((ExecutorService) pool.get(service)).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(20, TimeUnit.SECONDS);
    }

    public static List<View> windows() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // Robolectric's shadow keeps the views in the order they were added.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /**
     * The text of the topmost window, a LockedToast.
     */
    static String toastText() {
        List<View> windows = windows();
        // The last view added is taken to be the toast; anything other than a TextView there
        // throws ClassCastException.
        return ((TextView) windows.get(windows.size() - 1)).getText().toString();
    }

    public static void settle(long millis) {
        // idleFor advances the main looper's clock by millis, running tasks as they fall due. idle
        // then runs whatever is due at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption becomes a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
