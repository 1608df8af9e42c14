/*
 * A ScrollView that lets an optional ILockScreenTouchEventHandler take over touch handling; with
 * no handler set it behaves like a plain ScrollView.
 */
package com.obririo.lockscreen.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ContentScrollView extends ScrollView {

    private ILockScreenTouchEventHandler mHandler;

    public ContentScrollView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    public ContentScrollView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public ContentScrollView(Context context) {
	super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
	if(mHandler != null){
		if(mHandler.handleTouchEvent(ev)){
			return true;
		} else {
			return super.onTouchEvent(ev);
		}
	}

	return super.onTouchEvent(ev);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
	// With a handler set, the handler alone decides interception and ScrollView's own interception
	// logic is skipped.
	return mHandler!=null?mHandler.handleInterceptTouchEvent(ev):super.onInterceptTouchEvent(ev);
    }

    public void setTouchEventHandler(ILockScreenTouchEventHandler handler){
	mHandler = handler;
    }
}
