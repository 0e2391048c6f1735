/*
 * Wraps a caller-supplied view as a titleless menu dialog. The view must contain the edit-note,
 * report and delete rows, which are looked up once at construction. setOnItemListener then sends
 * taps on all three rows to one listener, which can tell them apart by the clicked view's id.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.vallelin.work.R;

public class ProfileMenuDialog extends Dialog {
	private LinearLayout mNote;
	private LinearLayout mReport;
	private LinearLayout mDelete;
	private View mView;

	/**
	 * @param context
	 * @param view 对话框内容视图
	 */
	public ProfileMenuDialog(Context context, View view) {
		super(context);
		this.mView = view;
		setProfileMenuDialog();
	}

	/**
	 * 设置菜单对话框
	 */
	private void setProfileMenuDialog() {
		mNote = (LinearLayout) mView.findViewById(R.id.layout_edit_note);
		mReport = (LinearLayout) mView.findViewById(R.id.layout_report);
		mDelete = (LinearLayout) mView.findViewById(R.id.layout_delete);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(mView);
	}
	
	/**
	 * 为备注、举报、删除项设置同一个点击监听
	 * 
	 * @param listener
	 */
	public void setOnItemListener(android.view.View.OnClickListener listener) {
		mNote.setOnClickListener(listener);
		mReport.setOnClickListener(listener);
		mDelete.setOnClickListener(listener);
	}
}
