/*
 * Shows a titleless prize-draw dialog whose message comes from the constructor and can be replaced
 * later through setText. The ensure view has no default behaviour. It reacts only after
 * setOnPositiveListener supplies a handler, and closing the dialog on that tap is up to the
 * handler.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallelin.work.R;

public class PumpDialog extends Dialog {
    private TextView mMessage;
    private TextView mPositiveButton;
    
	public PumpDialog(Context context, String message) {
		super(context);
		setCustomDialog(message);
	}
	
	/**
	 * 显示乐抽奖对话框
	 */
	private void setCustomDialog(String message) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pump_prize, null);

        mMessage = (TextView) view.findViewById(R.id.message);
        mMessage.setText(message);
		
		mPositiveButton = (TextView) view.findViewById(R.id.ensure);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(view);
	}
	
	public void setText(String str) {
		mMessage.setText(str);
	}
	
	public void setOnPositiveListener(View.OnClickListener listener) {
		mPositiveButton.setOnClickListener(listener);
	}
}
