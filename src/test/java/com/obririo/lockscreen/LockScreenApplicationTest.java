/*
 * Checks LockScreenApplication's static message bus, its first-run flag and the work its startup
 * does, all against the application Robolectric creates for each test. Handlers are anonymous
 * objects that add their name to a shared list and return whether they consume the message. The
 * list therefore shows which handlers were reached and in what order.
 */
package com.obririo.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.obririo.lockscreen.receiver.ScheduleTaskReceiver;
import com.obririo.lockscreen.report.ErrorReportService;
import com.obririo.lockscreen.service.LockScreenService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenApplicationTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test, so whatever AppStatics.reset clears does not carry into the next
        // one.
        AppStatics.reset();
    }

    @Test
    public void messagesReachRegisteredHandlersInOrderUntilOneTakesThem() {
        final List<String> heard = new ArrayList<String>();
        // Three handlers share code 4242 and are registered in this order, and only the second
        // consumes. A fourth handler, under 4343, must never hear a 4242 message.
        LockScreenApplication.registerMessage(mContext, 4242, handler(heard, "first", false));
        LockScreenApplication.registerMessage(mContext, 4242, handler(heard, "second", true));
        LockScreenApplication.registerMessage(mContext, 4242, handler(heard, "third", false));
        LockScreenApplication.registerMessage(mContext, 4343, handler(heard, "other", true));

        LockScreenApplication.sendMessage(mContext, 4242, null);
        // sendMessage posts through the main looper, so no handler is called until the looper is
        // run here.
        shadowOf(Looper.getMainLooper()).idle();

        // first passes the message on and second consumes it, which stops delivery, so third and
        // other stay silent.
        assertEquals("[first, second]", heard.toString());
    }

    @Test
    public void firstRunFlagIsConsumedOnce() {
        assertTrue(LockScreenApplication.isFirstRun(mContext));
        LockScreenApplication.consumeFirstRunFlag(mContext);
        assertFalse(LockScreenApplication.isFirstRun(mContext));
    }

    @Test
    public void startBringsUpServiceCrashHandlerAndVersionCheckAlarm() {
        // Nothing is started in this test: these assertions read what the application did when
        // Robolectric created it. That is a started service, its error reporter installed as the
        // default uncaught handler, and one scheduled alarm.
        Intent started = shadowOf((android.app.Application) mContext).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
        assertNotNull(ErrorReportService.getInstance());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() == ErrorReportService.getInstance());
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the broadcast it would send, and that
        // broadcast's action names the new-version task.
        Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ScheduleTaskReceiver.TASK_NEWVERSION_UPDATE, alarm.getAction());
    }

    private static LockScrennMsgHdlr.IMessageHandler handler(final List<String> heard,
            final String name, final boolean consume) {
        return new LockScrennMsgHdlr.IMessageHandler() {
            @Override
            public boolean handleMessage(Message msg) {
                heard.add(name);
                return consume;
            }
        };
    }
}
