package com.vallelin.work.custom;

import android.content.Context;
import android.view.View;

/**
 * A message with a confirm and a cancel button (the dialog_custom layout of DeleteDialog). The
 * buttons do nothing of their own, so their listeners dismiss the dialog.
 */
public class CustomDialog extends DeleteDialog {

	public CustomDialog(Context context, String message) {
		super(context, message);
	}

	public void setOnPositiveListener(View.OnClickListener listener) {
		setSureListener(listener);
	}

	public void setOnNegativeListener(View.OnClickListener listener) {
		setCancelListener(listener);
	}
}
