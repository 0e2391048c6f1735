package com.vallelin.work.custom;

import android.content.Context;

/**
 * Tells that a punch was recorded: the success icon above the message (dialog_complete).
 */
public class PunchSuccessDialog extends CompleteDialog {

	public PunchSuccessDialog(Context context, String message) {
		super(context, message);
	}

	/**
	 * Builds the content (the views and the message) ahead of show, so the dialog appears at once
	 * complete.
	 */
	public void prepare() {
		create();
	}
}
