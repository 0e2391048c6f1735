package com.vallelin.work.custom;

import android.content.Context;

/**
 * A waiting dialog: a frame animation (an animation-list drawable) above a message, as
 * UploadProgressDialog shows it.
 */
public class LoadingDialog extends UploadProgressDialog {

	public LoadingDialog(Context context, String message, int frameResId, int themeResId) {
		super(context, message, frameResId, themeResId);
	}
}
