package com.vallelin.work.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A network image view as high as it is wide (the square of SquareNetImageView).
 */
public class SquareImageView extends SquareNetImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
