/*
 * Measures the ScrollView against an AT_MOST limit of one third of the screen height instead of
 * the parent's height spec. Shorter content keeps its own height, and taller content scrolls
 * within the limit.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 限制最大高度的ScrollView
 */
public class MeasureHeightScrollView extends ScrollView {
	public MeasureHeightScrollView(Context context) {
		super(context);
		
	}

	public MeasureHeightScrollView(Context context, AttributeSet attrs) { 
		super(context, attrs); 
	} 
	
	public MeasureHeightScrollView(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle); 
	} 

	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		try {
			// Example: a 1920 px tall screen gives AT_MOST 640, and the parent's spec, even
			// EXACTLY, is discarded.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(getContext().getResources().getDisplayMetrics().heightPixels / 3, MeasureSpec.AT_MOST); 
		} catch (Exception e) {
			// On failure the parent's original height spec is used unchanged.
			e.printStackTrace();
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
		//上面的代码主要是动态的设置了ScrollView的最大高度，值为手机屏幕高度的1/3
	}
}
