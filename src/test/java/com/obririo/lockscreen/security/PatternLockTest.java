/*
 * Covers registering, changing and clearing a pattern through the settings screens and the verify
 * callbacks. It drives UnlockStyleActivity, SecuritySetupActivity, SecurityVerifyActivity and
 * SecurityUnlockActivity with PatternDriver. Started activities are not run automatically, so each
 * test takes the started intent from the shadow, builds that activity itself with start, and hands
 * its result code back to the caller with receiveResult. State is checked through the
 * application's SecurityManager, through a newly built SecurityManager, through the screen's
 * notification text, and through the radio drawables on UnlockStyleActivity.
 */
package com.obririo.lockscreen.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obririo.lockscreen.AppStatics;
import com.obririo.lockscreen.LockScreenApplication;
import com.obririo.lockscreen.R;
import com.obririo.lockscreen.activity.UnlockStyleActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatternLockTest {
    private static final int[] PATTERN = {0, 1, 2, 5};
    /**
     * A second five-dot pattern, used either as the new pattern or as the wrong one.
     */
    private static final int[] OTHER = {6, 4, 2, 5, 8};

    private final LockScreenApplication mApp = (LockScreenApplication) RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppStatics.reset();
    }

    @Test
    public void settingsPatternDrawnTwiceIsSavedAndKept() {
        // setup() takes the activity through create, start and resume, so its views exist to be
        // clicked.
        UnlockStyleActivity style = Robolectric.buildActivity(UnlockStyleActivity.class).setup().get();
        style.findViewById(R.id.unlock_style_pattern).performClick();
        // The pattern row starts setup for a result; the intent is taken from the shadow and the
        // activity is built by hand.
        IntentForResult started = shadowOf(style).getNextStartedActivityForResult();
        assertEquals(SecuritySetupActivity.class.getName(), started.intent.getComponent().getClassName());

        Activity setup = start(started.intent);
        PatternDriver.draw(setup, PATTERN);
        // After the first drawing, the notification shows unlock_complete_letgo and the screen
        // stays open.
        assertEquals(text(R.string.unlock_complete_letgo), notification(setup));
        PatternDriver.draw(setup, PATTERN);
        assertTrue(setup.isFinishing());
        // Hands setup's result code back to the style screen, as a return from the started
        // activity would.
        shadowOf(style).receiveResult(started.intent, shadowOf(setup).getResultCode(), null);

        assertEquals(SecurityMode.Pattern, mApp.getSecurityManager().getSecurityMode());
        assertEquals(SecurityMode.Pattern, new SecurityManager(mApp).getSecurityMode());
        // Index 2 of the compound drawables is the right-hand one: pattern is checked and none is
        // unchecked.
        assertEquals(R.drawable.radio_btn_on, rightDrawable(style, R.id.unlock_style_pattern));
        assertEquals(R.drawable.radio_btn_off, rightDrawable(style, R.id.unlock_style_none));
    }

    @Test
    public void registerRefusesShortAndDifferingPatterns() {
        Activity setup = startSetup();
        // A three-dot drawing is refused, while the four-dot PATTERN is taken as a first drawing.
        PatternDriver.draw(setup, 0, 1, 2);
        assertEquals(text(R.string.unlock_notrule_repaint_draw), notification(setup));
        PatternDriver.draw(setup, PATTERN);
        // A second drawing that differs from the first is refused, the screen stays open and
        // nothing is saved.
        PatternDriver.draw(setup, OTHER);
        assertEquals(text(R.string.unlock_inconsistent_repaint_draw), notification(setup));
        assertFalse(setup.isFinishing());
        assertEquals(SecurityMode.None, mApp.getSecurityManager().getSecurityMode());

        // After a mismatch the next drawing is a new first one.
        PatternDriver.draw(setup, OTHER);
        // OTHER is now treated as a new first drawing, and a matching second drawing finishes
        // setup.
        assertEquals(text(R.string.unlock_complete_letgo), notification(setup));
        PatternDriver.draw(setup, OTHER);
        assertTrue(setup.isFinishing());
        assertEquals(SecurityMode.Pattern, mApp.getSecurityManager().getSecurityMode());
    }

    @Test
    public void noneAndPatternAgainAskForTheCurrentPatternFirst() {
        // Starts with PATTERN saved, so changing the style must ask for the current pattern first.
        register(PATTERN);
        UnlockStyleActivity style = Robolectric.buildActivity(UnlockStyleActivity.class).setup().get();

        // Pattern again: verify the current one, then draw a new one.
        style.findViewById(R.id.unlock_style_pattern).performClick();
        IntentForResult verify = shadowOf(style).getNextStartedActivityForResult();
        assertEquals(SecurityVerifyActivity.class.getName(), verify.intent.getComponent().getClassName());
        Activity verifier = start(verify.intent);
        // The current pattern passes verification, and the result handed back makes the style
        // screen start setup.
        PatternDriver.draw(verifier, PATTERN);
        assertTrue(verifier.isFinishing());
        shadowOf(style).receiveResult(verify.intent, shadowOf(verifier).getResultCode(), null);
        IntentForResult setupIntent = shadowOf(style).getNextStartedActivityForResult();
        assertEquals(SecuritySetupActivity.class.getName(), setupIntent.intent.getComponent().getClassName());
        Activity setup = start(setupIntent.intent);
        // OTHER drawn twice replaces PATTERN.
        PatternDriver.draw(setup, OTHER);
        PatternDriver.draw(setup, OTHER);
        assertTrue(setup.isFinishing());
        // A fresh verify screen now refuses the old PATTERN and accepts OTHER.
        assertTrue(acceptsOnly(OTHER, PATTERN));

        // None: a wrong pattern clears nothing, the current one clears the lock.
        style.findViewById(R.id.unlock_style_none).performClick();
        verify = shadowOf(style).getNextStartedActivityForResult();
        assertEquals(SecurityVerifyActivity.class.getName(), verify.intent.getComponent().getClassName());
        verifier = start(verify.intent);
        // PATTERN is no longer current, so the verifier stays open and the mode stays Pattern.
        PatternDriver.draw(verifier, PATTERN);
        assertFalse(verifier.isFinishing());
        assertEquals(SecurityMode.Pattern, mApp.getSecurityManager().getSecurityMode());
        // OTHER passes and finishes the verifier; the result handed back then sets the mode to
        // None, both in memory and as a new SecurityManager reads it.
        PatternDriver.draw(verifier, OTHER);
        assertTrue(verifier.isFinishing());
        shadowOf(style).receiveResult(verify.intent, shadowOf(verifier).getResultCode(), null);
        assertEquals(SecurityMode.None, mApp.getSecurityManager().getSecurityMode());
        assertEquals(SecurityMode.None, new SecurityManager(mApp).getSecurityMode());
        assertEquals(R.drawable.radio_btn_on, rightDrawable(style, R.id.unlock_style_none));
    }

    @Test
    public void verifyActivityReportsPassedOrCanceled() {
        register(PATTERN);
        final List<String> heard = new ArrayList<String>();
        ISecurityManager.IVerifyCallback callback = new ISecurityManager.IVerifyCallback() {
            @Override
            public void passed() {
                heard.add("passed");
            }

            @Override
            public void canceled() {
                heard.add("canceled");
            }
        };

        // The unlock screen is started with a callback that records each outcome in heard.
        Activity unlock = showVerify(callback);
        PatternDriver.draw(unlock, OTHER);
        // A wrong drawing starts an animation on the notification view; idle runs posted work
        // before the text is read.
        assertNotNull(unlock.findViewById(R.id.security_view_notification).getAnimation());
        idle();
        assertEquals(text(R.string.unlock_repaint_draw), notification(unlock));
        assertFalse(unlock.isFinishing());
        PatternDriver.draw(unlock, PATTERN);
        idle();
        assertTrue(unlock.isFinishing());
        assertEquals("[passed]", heard.toString());

        unlock = showVerify(callback);
        // The bottom button cancels and finishes the screen, and back press cancels as well.
        unlock.findViewById(R.id.security_view_bottom_button).performClick();
        idle();
        assertTrue(unlock.isFinishing());
        showVerify(callback).onBackPressed();
        idle();
        // One passed from the right pattern, then one canceled each from the button and from back,
        // in that order.
        assertEquals("[passed, canceled, canceled]", heard.toString());
    }

    /**
     * Expects showVerifyActivity to start SecurityUnlockActivity through the application, then
     * builds that activity.
     */
    private Activity showVerify(ISecurityManager.IVerifyCallback callback) {
        mApp.getSecurityManager().showVerifyActivity(callback);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SecurityUnlockActivity.class.getName(), intent.getComponent().getClassName());
        return start(intent);
    }

    /** True when a fresh verify screen refuses {@code refused} and takes {@code accepted}. */
    private boolean acceptsOnly(int[] accepted, int[] refused) {
        // The refused pattern is drawn first on the same screen, so a screen that finished on it
        // makes the result false.
        Activity verifier = start(new Intent(mApp, SecurityVerifyActivity.class));
        PatternDriver.draw(verifier, refused);
        boolean refusedOk = !verifier.isFinishing();
        PatternDriver.draw(verifier, accepted);
        return refusedOk && verifier.isFinishing();
    }

    private Activity startSetup() {
        Intent intent = new Intent(mApp, SecuritySetupActivity.class);
        intent.putExtra(SecuritySetupActivity.EXTRA_MODE, SecurityMode.Pattern.getIndex());
        return start(intent);
    }

    /**
     * Two identical drawings complete registration, and the mode must then be Pattern.
     */
    private void register(int[] dots) {
        Activity setup = startSetup();
        PatternDriver.draw(setup, dots);
        PatternDriver.draw(setup, dots);
        assertEquals(SecurityMode.Pattern, mApp.getSecurityManager().getSecurityMode());
    }

    private static Activity start(Intent intent) {
        // Builds whichever activity the intent's component names, then runs pending main-looper
        // work.
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int resId) {
        return mApp.getString(resId);
    }

    private static String notification(Activity activity) {
        return ((TextView) activity.findViewById(R.id.security_view_notification)).getText().toString();
    }

    /**
     * Returns the resource id that the right-hand compound drawable was created from.
     */
    private static int rightDrawable(Activity activity, int id) {
        TextView tv = (TextView) activity.findViewById(id);
        return shadowOf(tv.getCompoundDrawables()[2]).getCreatedFromResId();
    }
}
