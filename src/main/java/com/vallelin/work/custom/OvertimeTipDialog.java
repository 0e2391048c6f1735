/*
 * Builds a titleless dialog from the overtime-tip layout and fills its title and message from the
 * constructor arguments. The cancel view always dismisses the dialog. The ensure view does nothing
 * until setOnPositiveListener supplies a handler. hideNegativeButton removes the cancel view from
 * the layout so the dialog shows one button.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallelin.work.R;

public class OvertimeTipDialog extends Dialog {

	private TextView mPositiveButton;
	private TextView mNegativeButton;

	public OvertimeTipDialog(Context context, String title, String message) {
		super(context);
		initContent(title, message);
	}

	private void initContent(String title, String message) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_overtime_tip, null);

		TextView tv_title = (TextView) view.findViewById(R.id.title);
		tv_title.setText(title);

		TextView tv_message = (TextView) view.findViewById(R.id.message);
		tv_message.setText(message);

		mPositiveButton = (TextView) view.findViewById(R.id.ensure);

		mNegativeButton = (TextView) view.findViewById(R.id.cancel);
		mNegativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The no-title feature has to be requested before setContentView, because Android rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(view);

	}

	public void setOnPositiveListener(View.OnClickListener listener) {
		mPositiveButton.setOnClickListener(listener);
	}

	public void hideNegativeButton() {
		mNegativeButton.setVisibility(View.GONE);
	}

}
