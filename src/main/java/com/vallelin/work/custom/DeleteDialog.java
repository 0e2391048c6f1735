/*
 * Titleless dialog showing a tip text with sure and cancel buttons. The caller supplies both click
 * handlers, so neither button dismisses the dialog unless the supplied listener does.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.vallelin.work.R;

public class DeleteDialog extends Dialog {
	private TextView sureView;
	private TextView cancelView;
	private TextView tipView;

	public DeleteDialog(Context context,String tip) {
		super(context);
		setup(tip);
	}

	private void setup(String tip){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View dialogView = inflater.inflate(R.layout.dialog_custom,null);
		
		tipView = (TextView) dialogView.findViewById(R.id.tv_uncollect);
		tipView.setText(tip);
		
		sureView = (TextView) dialogView.findViewById(R.id.del_item_sure);
		cancelView = (TextView) dialogView.findViewById(R.id.del_item_cancle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(dialogView);
	}
	
	public void setSureText(String text){
		sureView.setText(text);
	}
	
	/**
	 * Replaces any earlier listener; until one is set, tapping sure does nothing.
	 */
	public void setSureListener(View.OnClickListener listener) {
		sureView.setOnClickListener(listener);
	}
	
	/**
	 * Replaces any earlier listener; until one is set, tapping cancel does nothing and the dialog
	 * stays open.
	 */
	public void setCancelListener(View.OnClickListener listener) {
		cancelView.setOnClickListener(listener);
	}
	
	/**
	 * These three setContentView overrides do nothing, so the layout installed in setup through
	 * super.setContentView can't be replaced by later calls.
	 */
	@Override
	public void setContentView(int layoutResID) {
	}

	@Override
	public void setContentView(View view) {
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
	}
}
