/*
 * Network image view measured by passing the width spec as the height spec as well, so the height
 * gets the same constraint as the width, which gives a square when that spec is exact.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.util.AttributeSet;

public class SquareNetImageView extends MyNetworkImageView {
	public SquareNetImageView(Context context) {
		super(context);
	}

	public SquareNetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareNetImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
