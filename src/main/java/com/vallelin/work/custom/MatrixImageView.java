package com.vallelin.work.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The zoom and pan image view of MatrixNetworkImageView for a bitmap from the device (set with
 * setImageBitmap): no URL is ever loaded, so Volley's layout pass, which would put the default
 * image over the bitmap, is left out.
 */
public class MatrixImageView extends MatrixNetworkImageView {

	public MatrixImageView(Context context) {
		super(context);
	}

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// ImageView has no layout step of its own; NetworkImageView's only loads the URL.
	}

	public interface ImageSingleTapListener extends OnSingleTapListener {
	}

	public interface ImageMovingListener extends OnMovingListener {
	}
}
