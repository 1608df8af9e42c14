/*
 * Supplies the lock screen's fixed gesture rates, namely the side-swipe offset and the fractions
 * that trigger an action, an animation or a mode switch; each getter returns a constant and the
 * class has only static members.
 */
package com.obririo.lockscreen.activity;

/**
 * Lock screen default behavior config
 */
final public class ActionConfig {

    private ActionConfig() {
    }

    public static float getSideSwipeOffsetRate() {
        return 1.0f / 3.0f;
    }

    public static float getHorizontalActionTriggerThresholdRate() {
        return 1.0f / 3.0f;
    }

    public static float getVerticalActionTriggerThresholdRate() {
        return 1.0f / 4.0f;
    }

    public static float getHorizontalAnimationTriggerThresholdRate() {
        return 1.0f / 36.0f;
    }

    public static float getVerticalAnimationTriggerThresholdRate() {
        return 1.0f / 64.0f;
    }

    public static float getModeSwitchTriggerThresholdRate() {
        return 1.0f / 3.0f;
    }

}
