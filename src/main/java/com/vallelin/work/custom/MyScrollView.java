/*
 * Forwards each scroll-position change of a ScrollView to one optional listener, after
 * ScrollView's own handling has run.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each change of its scroll position to a listener.
 */
public class MyScrollView extends ScrollView {

	private OnScrollChangedListener onScrollChangedListener;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only one listener is kept: a later call replaces it, and null stops the reports.
	 */
	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		this.onScrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	public interface OnScrollChangedListener {
		/**
		 * x and y are the new scroll offsets in pixels, and oldx and oldy are the previous ones.
		 * The view is passed as a ScrollView.
		 */
		void onScrollChanged(ScrollView view, int x, int y, int oldx, int oldy);
	}
}
