/*
 * Network image view whose height is its measured width divided by ratio, so ratio means width
 * over height. For example, width 300 with ratio 1.5 gives height 200, and the default 1.0 gives a
 * square.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.util.AttributeSet;

public class RatioNetImageView extends MyNetworkImageView {
	private float ratio = 1.0f;

	public RatioNetImageView(Context context) {
		super(context);
	}

	public RatioNetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RatioNetImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth();
		int height = (int) (width/ratio);
		setMeasuredDimension(width, height);
	}
	
	public void setRatio(float ratio) {
		this.ratio = ratio;
		requestLayout();
	}
}
