/*
 * Checks that broadcasts heard by LockScreenService's receivers update a lock screen window that
 * is already shown: missed calls, messages, battery and time. It also checks that unlocking clears
 * the counts but keeps the battery level. setUp starts the service, so its receivers are
 * registered before each test turns the screen off.
 */
package com.obririo.lockscreen;

import static com.obririo.lockscreen.LockScreenDriver.broadcast;
import static com.obririo.lockscreen.LockScreenDriver.screenOff;
import static com.obririo.lockscreen.LockScreenDriver.startService;
import static com.obririo.lockscreen.LockScreenDriver.text;
import static com.obririo.lockscreen.LockScreenDriver.unlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the service's receivers report reaches the shown lock screen through LockScreenManager.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenManagerTest {
    @Before
    public void setUp() {
        startService();
    }

    @After
    public void tearDown() {
        AppStatics.reset();
    }

    @Test
    public void onlyUnansweredRingingCountsAndCountsGoWithTheUnlockWhileBatteryStays() {
        View lock = screenOff();
        View callIcon = lock.findViewById(R.id.view_info_layer_notification_call_icon);
        assertEquals(View.GONE, callIcon.getVisibility());

        // Ringing then idle is a missed call; ringing, off-hook, idle was answered; idle alone is
        // no call at all. Only the first counts, so the icon shows and reads 1.
        call(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        call(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_IDLE);
        call(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(View.VISIBLE, callIcon.getVisibility());
        assertEquals("1", text(lock, R.id.view_info_layer_notification_call));

        broadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        broadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        // Two received-SMS broadcasts give a count of 2.
        assertEquals("2", text(lock, R.id.view_info_layer_notification_message));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // A level of 160 on a scale of 200 must show as 80%, so the level is divided by the scale
        // rather than read as a percent.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 160);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 200);
        broadcast(battery);
        assertEquals("80%", text(lock, R.id.view_info_layer_battery_num));

        TextView time = lock.findViewById(R.id.view_info_layer_datetime_time);
        // The time text is blanked first, so the match proves the tick rewrote it, as H:MM or
        // HH:MM.
        time.setText("");
        broadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(time.getText().toString().matches("\\d{1,2}:\\d\\d"));

        unlock(lock);
        // The screen-off after unlocking shows a new window in which both counts are hidden. The
        // battery still shows the last reported 80%.
        lock = screenOff();
        assertEquals(View.GONE,
                lock.findViewById(R.id.view_info_layer_notification_call).getVisibility());
        assertEquals(View.GONE,
                lock.findViewById(R.id.view_info_layer_notification_message).getVisibility());
        assertEquals("80%", text(lock, R.id.view_info_layer_battery_num));
    }

    /**
     * Each state is sent as its own phone-state broadcast, in order, with the looper run after
     * each one.
     */
    private static void call(String... states) {
        for (String state : states) {
            Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            intent.putExtra(TelephonyManager.EXTRA_STATE, state);
            broadcast(intent);
        }
    }

}
