/*
 * Exercises the lock screen end to end under Robolectric. Each test starts the service, brings the
 * lock window up through LockScreenDriver helpers, acts on its views, and checks the window list,
 * view state, toasts and started intents. setUp must run startService before any screenOff, and
 * tearDown stops the image server and resets statics so the next test gets fresh singletons.
 * Several tests poll with settle and sleep because gallery changes arrive asynchronously.
 */
package com.obririo.lockscreen;

import static com.obririo.lockscreen.LockScreenDriver.app;
import static com.obririo.lockscreen.LockScreenDriver.back;
import static com.obririo.lockscreen.LockScreenDriver.centre;
import static com.obririo.lockscreen.LockScreenDriver.connect;
import static com.obririo.lockscreen.LockScreenDriver.dragFromCamera;
import static com.obririo.lockscreen.LockScreenDriver.openStory;
import static com.obririo.lockscreen.LockScreenDriver.screenOff;
import static com.obririo.lockscreen.LockScreenDriver.settle;
import static com.obririo.lockscreen.LockScreenDriver.sleep;
import static com.obririo.lockscreen.LockScreenDriver.startService;
import static com.obririo.lockscreen.LockScreenDriver.swipe;
import static com.obririo.lockscreen.LockScreenDriver.text;
import static com.obririo.lockscreen.LockScreenDriver.toastText;
import static com.obririo.lockscreen.LockScreenDriver.unlock;
import static com.obririo.lockscreen.LockScreenDriver.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.obririo.lockscreen.activity.SettingActivity;
import com.obririo.lockscreen.activity.WebBrowserActivity;
import com.obririo.lockscreen.activity.view.WallpaperView;
import com.obririo.lockscreen.gallery.GalleryData;
import com.obririo.lockscreen.gallery.GalleryManager;
import com.obririo.stubs.ImageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The lock screen as LockScreenService's receivers and LockScreenManager bring it up, driven by
 * touches on its window. No unlock pattern is set.
 */
@RunWith(RobolectricTestRunner.class)
public class LockMainViewTest {
    /**
     * Fetched when the test object is built, so each test holds the application Robolectric made
     * for it.
     */
    private final Application mApp = app();

    @Before
    public void setUp() {
        startService();
    }

    @After
    public void tearDown() {
        // Kept in tearDown so the server stops and the statics reset even when a test fails.
        ImageServer.stop();
        AppStatics.reset();
    }

    @Test
    public void screenOffShowsWallpaperTimeBatteryCopyrightAndTheTipUntilTheFirstSwipeUp() {
        View lock = screenOff();
        // A second screen-off while the lock is already up must not add another window.
        screenOff();
        assertEquals(1, windows().size());

        GalleryData gd = GalleryManager.getInstance().getCurrent();
        ImageView wallpaper = lock.findViewById(R.id.view_wallpaper_image_wallpaper);
        assertEquals(gd.getWallpaper(), ((BitmapDrawable) wallpaper.getDrawable()).getBitmap());
        // The clock reads like 9:05 or 12:30, and the date like Monday, March 3.
        assertTrue(text(lock, R.id.view_info_layer_datetime_time).matches("\\d{1,2}:\\d\\d"));
        assertTrue(text(lock, R.id.view_info_layer_datetime_date).matches("\\w+day, \\w+ \\d+"));
        assertEquals("45%", text(lock, R.id.view_info_layer_battery_num));
        assertEquals(gd.getCopyright().split("[(]")[0], text(lock, R.id.view_info_layer_image_meta));
        assertEquals(View.VISIBLE, lock.findViewById(R.id.tips).getVisibility());
        WallpaperView layer = lock.findViewById(R.id.wallpaper_layer);
        layer.startBlurImageAnimation(255, 300);
        // Settling for 400, longer than the 300 passed in, leaves the blur alpha at the 255
        // target.
        settle(400);
        assertEquals(255f, layer.getBluredAlpha(), 0f);

        swipe(lock, 160, 300, 160, 60);
        // The first upward swipe hides the tip, and the last assertion shows it stays hidden on
        // the next lock after unlocking.
        assertEquals(View.GONE, lock.findViewById(R.id.tips).getVisibility());
        back(lock);
        unlock(lock);
        assertEquals(View.GONE, screenOff().findViewById(R.id.tips).getVisibility());
    }

    @Test
    public void rightSwipeUnlocksOnlyPastAThirdOfTheWidth() {
        View lock = screenOff();
        // Both swipes start at x=20 on the same row; ending at 100 leaves the lock up, while
        // ending at 140 removes it.
        swipe(lock, 20, 200, 100, 200);
        assertEquals(1, windows().size());
        swipe(lock, 20, 200, 140, 200);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void upwardSwipeOpensTheStoryAndPrevNextWalkTheGallery() {
        View lock = screenOff();
        swipe(lock, 160, 300, 160, 60);
        GalleryData gd = GalleryManager.getInstance().getCurrent();
        assertEquals(gd.getTitle(), text(lock, R.id.view_detail_description_title));
        assertEquals(gd.getText(), text(lock, R.id.view_detail_description_text));
        assertEquals(gd.getAuthor(), text(lock, R.id.view_detail_description_author));
        GridView grid = lock.findViewById(R.id.view_detail_thumbnail_grid_container);
        assertEquals(gd.getThumbnails().size(), grid.getChildCount());
        View prev = lock.findViewById(R.id.view_detail_top_float_layer_prev);
        View next = lock.findViewById(R.id.view_detail_top_float_layer_next);
        // At the start nothing is newer than the current gallery, so next is hidden and only prev
        // is offered.
        assertEquals(View.VISIBLE, prev.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());

        prev.performClick();
        GalleryData older = waitForTitleChange(lock, gd.getTitle());
        // Keys order the galleries, so prev must land on a smaller key and next must return to the
        // starting key.
        assertTrue(older.getKey().compareTo(gd.getKey()) < 0);
        ImageView wallpaper = lock.findViewById(R.id.view_wallpaper_image_wallpaper);
        assertEquals(older.getWallpaper(), ((BitmapDrawable) wallpaper.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        assertEquals(gd.getKey(), waitForTitleChange(lock, older.getTitle()).getKey());

        // The back key leaves the story for the full-screen wallpaper.
        back(lock);
        // Alpha 1 and scroll 0 mean the info layer is fully shown again and the switcher is back
        // at its top.
        assertEquals(1f, lock.findViewById(R.id.content_info_view).getAlpha(), 0f);
        assertEquals(0, lock.findViewById(R.id.content_mode_switcher).getScrollY());
    }

    @Test
    public void saveAndSetWallpaperAskFirstThenSayWhatHappenedAboveTheLockScreen() {
        View lock = openStory();
        lock.findViewById(R.id.view_detail_toolbar_save_gallery).performClick();
        // Index 1 is the dialog window stacked above the lock window.
        View dialog = windows().get(1);
        assertEquals(mApp.getString(R.string.tip_down_load_image),
                text(dialog, R.id.tool_bar_dialog_description));
        dialog.findViewById(R.id.cancel).performClick();
        assertEquals(1, windows().size());

        lock.findViewById(R.id.view_detail_toolbar_save_gallery).performClick();
        windows().get(1).findViewById(R.id.confirm).performClick();
        settle(0);
        String toast = toastText();
        String saved = mApp.getString(R.string.tip_wallpage_saved);
        // The toast is the saved message followed directly by the file path, and that path must
        // name an existing file.
        assertTrue(toast, toast.startsWith(saved));
        assertTrue(new File(toast.substring(saved.length())).isFile());
        WindowManager.LayoutParams lockParams = (WindowManager.LayoutParams) lock.getLayoutParams();
        WindowManager.LayoutParams toastParams =
                (WindowManager.LayoutParams) windows().get(1).getLayoutParams();
        // Equal window types put the toast at the lock screen's level, so it shows above the lock.
        assertEquals(lockParams.type, toastParams.type);
        // Waiting 2100 outlasts the toast, leaving only the lock window.
        settle(2100);
        assertEquals(1, windows().size());

        lock.findViewById(R.id.view_detail_toolbar_set_wallpaper).performClick();
        windows().get(1).findViewById(R.id.confirm).performClick();
        settle(0);
        assertEquals(mApp.getString(R.string.tip_wallpage_set_success), toastText());
        Bitmap set = shadowOf(WallpaperManager.getInstance(mApp)).getBitmap(
                WallpaperManager.FLAG_SYSTEM);
        // Comparing widths checks that the bitmap given to WallpaperManager came from the current
        // gallery.
        assertEquals(GalleryManager.getInstance().getCurrent().getWallpaper().getWidth(),
                set.getWidth());
    }

    @Test
    public void shareSettingsFeedbackAndARelatedImageStartTheirScreensAndUnlock() {
        openStory().findViewById(R.id.view_detail_toolbar_share).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);

        openStory().findViewById(R.id.view_detail_bottom_setting).performClick();
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());

        openStory().findViewById(R.id.view_detail_bottom_feedback).performClick();
        Intent feedback = nextStarted();
        assertEquals(WebBrowserActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getStringExtra("url").contains("feedback"));

        GridView grid = openStory().findViewById(R.id.view_detail_thumbnail_grid_container);
        // Clicking position 1 must open the page URL of the thumbnail info at the same index.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent related = nextStarted();
        assertEquals(WebBrowserActivity.class.getName(), related.getComponent().getClassName());
        assertEquals(GalleryManager.getInstance().getCurrent().getThumbnailInfo().get(1)
                .getPageUrl(), related.getStringExtra("url"));
    }

    @Test
    public void upwardDragFromTheCameraStartsTheCameraOrSaysThereIsNone() {
        View lock = screenOff();
        int[] camera = centre(lock.findViewById(R.id.view_info_layer_camera));
        dragFromCamera(lock);
        Intent started = nextStarted();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, started.getAction());
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity
        // context, and the lock screen lives in a window, not an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Unregistering the camera handler sends the second attempt down the no-camera path.
        shadowOf(mApp.getPackageManager()).removeResolveInfosForIntent(
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), "com.example.camera");
        lock = screenOff();
        // Repeats the drag by hand: from the centre of the camera button straight up 260 pixels.
        swipe(lock, camera[0], camera[1], camera[0], camera[1] - 260);
        assertEquals(mApp.getString(R.string.not_found_camera_app), toastText());
        // The lock screen snaps back to full screen, so a right swipe then unlocks.
        settle(2000);
        unlock(lock);
    }

    @Test
    public void anUpdateShowsTheNewGalleryAndANewVersionShowsTheHint() throws Exception {
        // GalleryUpdater asks android's clock for today's date.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        View lock = screenOff();
        GalleryData before = GalleryManager.getInstance().getCurrent();
        ImageServer.start();
        connect(true, true);
        ImageView wallpaper = lock.findViewById(R.id.view_wallpaper_image_wallpaper);
        // Polls up to 600 times with 50 ms sleeps, about 30 seconds, until the update replaces the
        // current gallery object.
        for (int i = 0; i < 600 && GalleryManager.getInstance().getCurrent() == before; i++) {
            settle(0);
            sleep(50);
        }
        GalleryData fresh = GalleryManager.getInstance().getCurrent();
        assertNotSame(before, fresh);
        // The fresh gallery must sort after the old one and be what the wallpaper and the caption
        // now show.
        assertTrue(fresh.getKey().compareTo(before.getKey()) > 0);
        assertEquals(fresh.getWallpaper(), ((BitmapDrawable) wallpaper.getDrawable()).getBitmap());
        assertEquals(fresh.getCopyright().split("[(]")[0],
                text(lock, R.id.view_info_layer_image_meta));

        View hint = lock.findViewById(R.id.view_detail_bottom_hints);
        // The hint starts hidden and appears once MSG_VERSION_UPDATE_CHECK carries
        // EXTRA_HAS_NEW_VERSION set to true.
        assertEquals(View.GONE, hint.getVisibility());
        Bundle version = new Bundle();
        version.putBoolean(MessageDefinition.EXTRA_HAS_NEW_VERSION, true);
        LockScreenApplication.sendMessage(mApp, MessageDefinition.MSG_VERSION_UPDATE_CHECK,
                version);
        settle(0);
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    /**
     * Asserting that no windows remain ties each started activity to a lock screen that has
     * already been dismissed.
     */
    private static Intent nextStarted() {
        assertTrue(windows().isEmpty());
        return shadowOf(app()).getNextStartedActivity();
    }

    private static GalleryData waitForTitleChange(View lock, String title) {
        // Waits up to 500 rounds of 20 ms, about 10 seconds, for the shown title to change. It
        // then requires the title to match the current gallery, whose data it returns.
        for (int i = 0; i < 500 && title.equals(text(lock, R.id.view_detail_description_title)); i++) {
            settle(0);
            sleep(20);
        }
        GalleryData gd = GalleryManager.getInstance().getCurrent();
        assertEquals(gd.getTitle(), text(lock, R.id.view_detail_description_title));
        return gd;
    }
}
