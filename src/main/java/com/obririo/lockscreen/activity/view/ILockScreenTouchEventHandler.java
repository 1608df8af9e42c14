package com.obririo.lockscreen.activity.view;

import android.view.MotionEvent;

/**
 * 触屏操作类
 */
public interface ILockScreenTouchEventHandler {
    /**
     * 事件执行
     */
    boolean handleTouchEvent(MotionEvent event);

    /**
     * 事件拦截
     */
    boolean handleInterceptTouchEvent(MotionEvent event);
}
