package com.vallelin.work.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley network image view that can also show a bitmap from the device: while no URL is set,
 * an image given with setLocalImageBitmap (or setImageBitmap) stays in place.
 */
public class MyNetworkImageView extends NetworkImageView {

	private String url;

	public MyNetworkImageView(Context context) {
		this(context, null);
	}

	public MyNetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows a bitmap that does not come from the network, in place of any URL set before.
	 */
	public void setLocalImageBitmap(Bitmap bitmap) {
		// Clearing the URL cancels a pending request, so a late answer does not cover the bitmap.
		setImageUrl(null, null);
		setImageBitmap(bitmap);
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		this.url = url;
		super.setImageUrl(url, imageLoader);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// With no URL, NetworkImageView's layout pass would replace the image shown by the default
		// image (or none), so that pass is left out while an image is shown. ImageView has no
		// layout step of its own.
		if (TextUtils.isEmpty(url) && getDrawable() != null) {
			return;
		}
		super.onLayout(changed, left, top, right, bottom);
	}
}
