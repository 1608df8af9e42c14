/*
 * Defines the message codes and Bundle extra keys that lock-screen components pass to each other,
 * for example the version-update message and its new-version flag sent from the settings screen.
 * Every code is a distinct offset from one private base, and the class cannot be instantiated.
 */
package com.obririo.lockscreen;

public final class MessageDefinition {

    /**
     * Codes are grouped by tens above this base, so MSG_UPDATE_TIME is 1001, MSG_SCREEN_ON is 1010
     * and MSG_RESUME_LOCK is 1040; a new code must use an offset not already taken.
     */
    private static final int MSG_BASE = 1000;
    public static final int MSG_UPDATE_TIME = MSG_BASE + 1;

    public static final int MSG_BATTERY_STATUS_CHANGED = MSG_BASE + 2;
    public static final int MSG_CONNECTIVITY_CHANGED = MSG_BASE + 3;
    public static final int MSG_NEW_SMS_ARRIVED = MSG_BASE + 4;
    public static final int MSG_CALL_IDLE = MSG_BASE + 5;
    public static final int MSG_CALL_RINGING = MSG_BASE + 6;
    public static final int MSG_CALL_OFFHOOK = MSG_BASE + 7;
    public static final int MSG_SCREEN_ON = MSG_BASE + 10;
    public static final int MSG_SCREEN_OFF = MSG_BASE + 11;
    public static final int MSG_HOME_KEY_PRESSED = MSG_BASE + 12;
    public static final int MSG_POWER_KEY_LONG_PRESSED = MSG_BASE + 13;
    public static final int MSG_HOME_KEY_LONG_PRESSED = MSG_BASE + 14;

    // Scheduled update tasks
    public static final int MSG_SCHEDULED_TASK_DAILY_UPDATE = MSG_BASE + 20;
    public static final int MSG_SCHEDULED_TASK_RETRY_UPDATE = MSG_BASE + 21;
    public static final int MSG_SCHEDULED_TASK_NEWVERSION_UPDATE = MSG_BASE + 22;

    public static final int MSG_UPDATE_FINISHED = MSG_BASE + 30;

    //Version update
    public static final int MSG_VERSION_UPDATE_CHECK = MSG_BASE + 31;

    public static final int MSG_RESUME_LOCK = MSG_BASE + 40;
    public static final int MSG_VERIFY_CANCEL = MSG_BASE + 41;
    public static final int MSG_VERIFY_OKAY = MSG_BASE + 42;

    /**
     * String keys for values carried in a message's Bundle; readers and writers must use the same
     * constants.
     */
    public static final String EXTRA_INCOMING_NUMBER = "number";

    public static final String EXTRA_BATTERY_STATUS_LEVEL = "Level";
    public static final String EXTRA_BATTERY_STATUS_SCALE = "Scale";
    public static final String EXTRA_BATTERY_STATUS_IN_CHARING = "InCharging";

    public static final String EXTRA_CONNECTIVITY_NETWORK = "IsNetworkAvailable";
    public static final String EXTRA_CONNECTIVITY_WIFI = "IsWifiAvailable";

    public static final String EXTRA_HAS_NEW_VERSION = "NewVersion";

    private MessageDefinition() {
    }
}
