/*
 * FrameLayout that, while intercept is on, takes every touch event away from its children and
 * consumes it itself, so nothing inside reacts; when intercept is off it behaves like a plain
 * FrameLayout.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

@SuppressLint("ClickableViewAccessibility")
public class TouchLayout extends FrameLayout {
	private boolean intercept = false;
	
	public TouchLayout(Context context) {
		super(context);
	}

	public TouchLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TouchLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public void setIsIntercept(boolean intercept) {
		this.intercept = intercept;
	}
	
	/**
	 * Returning true here sends the rest of a gesture to onTouchEvent below, which must also
	 * return true to keep receiving it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (intercept)
			return true;
		else
			return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (intercept)
            return true;
        else
            return super.onTouchEvent(event);
	}
}
