/*
 * setUp registers PATTERN through SecuritySetupActivity, drawing it twice, then starts the
 * lock-screen service, so every test begins with a pattern lock in force. Tests use
 * LockScreenDriver to show the lock window, swipe, open the story detail view and broadcast system
 * intents. The windows() count tells locked, one window, from unlocked, none. afterPattern is the
 * shared check for detail-view actions: an action is held while the pattern shows and goes through
 * only after the right drawing.
 */
package com.obririo.lockscreen.security;

import static com.obririo.lockscreen.LockScreenDriver.broadcast;
import static com.obririo.lockscreen.LockScreenDriver.dragFromCamera;
import static com.obririo.lockscreen.LockScreenDriver.openStory;
import static com.obririo.lockscreen.LockScreenDriver.screenOff;
import static com.obririo.lockscreen.LockScreenDriver.settle;
import static com.obririo.lockscreen.LockScreenDriver.startService;
import static com.obririo.lockscreen.LockScreenDriver.swipe;
import static com.obririo.lockscreen.LockScreenDriver.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.obririo.lockscreen.AppStatics;
import com.obririo.lockscreen.LockScreenApplication;
import com.obririo.lockscreen.R;
import com.obririo.lockscreen.activity.SettingActivity;
import com.obririo.lockscreen.activity.WebBrowserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The lock screen with a pattern set: it unlocks and opens screens only after the right one. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockScreenTest {
    /**
     * In PatternDriver's row-by-row numbering: 0, 1 and 2 across the top row, then 5 below 2.
     */
    private static final int[] PATTERN = {0, 1, 2, 5};
    /**
     * A different five-dot pattern, used as the wrong drawing.
     */
    private static final int[] WRONG = {6, 4, 2, 5, 8};

    private final LockScreenApplication mApp = (LockScreenApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Intent setupIntent = new Intent(mApp, SecuritySetupActivity.class);
        setupIntent.putExtra(SecuritySetupActivity.EXTRA_MODE, SecurityMode.Pattern.getIndex());
        ActivityController<SecuritySetupActivity> setup =
                Robolectric.buildActivity(SecuritySetupActivity.class, setupIntent).setup();
        // Lets posted work run before drawing; PatternDriver asserts that the view has been laid
        // out.
        settle(0);
        // The first drawing enters the pattern and the second confirms it; only after both does
        // the setup activity finish.
        PatternDriver.draw(setup.get(), PATTERN);
        PatternDriver.draw(setup.get(), PATTERN);
        assertTrue(setup.get().isFinishing());
        // Once finished, the setup activity is taken through the rest of its lifecycle.
        setup.pause().stop().destroy();
        assertEquals(SecurityMode.Pattern, mApp.getSecurityManager().getSecurityMode());
        startService();
    }

    @After
    public void tearDown() {
        AppStatics.reset();
    }

    @Test
    public void rightSwipeShowsThePatternAndOnlyTheRightOneUnlocks() {
        View lock = screenOff();
        // A rightward swipe brings up the pattern instead of unlocking, so the window count stays
        // at one.
        swipe(lock, 20, 200, 160, 200);
        assertEquals(1, windows().size());
        // A wrong drawing leaves the lock in place even after 400 ms of settling.
        PatternDriver.draw(lock, WRONG);
        settle(400);
        assertEquals(1, windows().size());
        PatternDriver.draw(lock, PATTERN);
        settle(400);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void detailViewScreensOpenOnlyAfterTheRightPattern() {
        View lock = openStory();
        lock.findViewById(R.id.view_detail_toolbar_share).performClick();
        assertEquals(Intent.ACTION_SEND, afterPattern(lock).getAction());

        // Each action starts from a fresh story view, because the previous correct pattern closed
        // the lock window.
        lock = openStory();
        lock.findViewById(R.id.view_detail_bottom_setting).performClick();
        assertEquals(SettingActivity.class.getName(), afterPattern(lock).getComponent().getClassName());

        lock = openStory();
        lock.findViewById(R.id.view_detail_bottom_feedback).performClick();
        assertEquals(WebBrowserActivity.class.getName(), afterPattern(lock).getComponent().getClassName());

        lock = openStory();
        GridView grid = lock.findViewById(R.id.view_detail_thumbnail_grid_container);
        // Clicks the grid item at position 1 with id 1.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertEquals(WebBrowserActivity.class.getName(), afterPattern(lock).getComponent().getClassName());
    }

    @Test
    public void cameraOpensOverTheLockWhichComesBackWithTheHomeKey() {
        // Dragging from the camera starts the still-image camera and removes the lock window
        // without asking for the pattern.
        dragFromCamera(screenOff());
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
                shadowOf(mApp).getNextStartedActivity().getAction());
        assertTrue(windows().isEmpty());
        // The close-system-dialogs broadcast with reason homekey brings the lock window back.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertEquals(1, windows().size());
    }

    /** Nothing starts while the pattern shows; the right one unlocks and starts the screen. */
    private Intent afterPattern(View lock) {
        settle(400);
        assertEquals(1, windows().size());
        // Nothing has started yet; the action's intent would be queued here if it had run before
        // the pattern.
        assertNull(shadowOf(mApp).getNextStartedActivity());
        PatternDriver.draw(lock, PATTERN);
        settle(400);
        assertTrue(windows().isEmpty());
        // getNextStartedActivity takes the intent off the queue, so the next check starts from an
        // empty one.
        return shadowOf(mApp).getNextStartedActivity();
    }
}
