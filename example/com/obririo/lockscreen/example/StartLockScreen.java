/*
 * Runs the app's start-up path inside Robolectric, from the application object to a shown lock
 * screen, printing each step and saving a PNG of the settings screen and of each overlay window.
 * start() drives the steps in order. The lock screen is reached by creating the service by hand,
 * sending the screen-off broadcast, then running the main looper so the posted messages reach the
 * lock screen manager; save() lays a view out at display size, draws it and writes it under
 * target/.
 */
package com.obririo.lockscreen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.obririo.lockscreen.activity.SettingActivity;
import com.obririo.lockscreen.service.LockScreenService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a device would, with Robolectric as the host: the application is created, the
 * launcher opens the settings, the running lock-screen service hears the screen go off and shows
 * the lock screen. A picture of each screen is saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLockScreen {

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("1. Application created: " + app.getClass().getName());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, resume and visible, so the decor view exists and can be
        // drawn.
        Activity settings = Robolectric.buildActivity(SettingActivity.class, launcher).setup().get();
        System.out.println("2. Launcher opened " + settings.getClass().getSimpleName());
        save(settings.getWindow().getDecorView(), "start-settings.png");

        // Robolectric only records startService, so this is the intent onCreate passed; it exists
        // only when the enable setting was on at start.
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("3. The application started " + service.getComponent().getShortClassName()
                + "; the host creates it");
        Robolectric.buildService(LockScreenService.class, service).create().startCommand(0, 1);

        // Receivers and the application's message handler both run on the main looper, so idling
        // it delivers the broadcast and every message it posts before the windows are read.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            // The settings window is TYPE_BASE_APPLICATION and is skipped; the lock screen's
            // TYPE_SYSTEM_ERROR window, and any other overlay, is saved.
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) window.getLayoutParams()).type
                    != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                System.out.println("4. Screen off broadcast: the lock screen is shown");
                save(window, "start-lockscreen.png");
            }
        }
    }

    private static void save(View view, String name) throws IOException {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY makes the view take the whole display whatever its own layout asks, as a
        // full-screen window would.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("   saved " + file.getAbsolutePath() + " (" + width + "x" + height + ")");
    }
}
