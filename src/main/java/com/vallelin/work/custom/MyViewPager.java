package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the photo viewers: paging can be held off while a zoomed photo is dragged, so the
 * drag moves the photo instead of turning the page.
 */
public class MyViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void disablePaging() {
		pagingEnabled = false;
	}

	public void enablePaging() {
		pagingEnabled = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!pagingEnabled) {
			return false;
		}
		try {
			return super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException e) {
			// A pinch on a page can leave the pager a pointer index it no longer has.
			return false;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!pagingEnabled) {
			return false;
		}
		try {
			return super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
