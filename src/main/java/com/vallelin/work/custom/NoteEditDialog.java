/*
 * Title-less dialog showing the dialog_note_edit layout, whose inner note area gets its click
 * listener from setLayoutClickListener.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.vallelin.work.R;

public class NoteEditDialog extends Dialog {
	private LinearLayout noteLayout;
	
	public NoteEditDialog(Context context) {
		super(context);
		initView();
	}

	@SuppressLint("InflateParams")
	private void initView() {
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_note_edit, null);
		noteLayout = (LinearLayout) contentView.findViewById(R.id.layout_note_edit);
		
		// The window feature has to be requested before setContentView; Android throws if content
		// is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(contentView);
	}
	
	public void setLayoutClickListener(View.OnClickListener listener) {
		noteLayout.setOnClickListener(listener);
	}
}
