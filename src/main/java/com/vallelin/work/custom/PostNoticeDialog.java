/*
 * Shows a titleless dialog built from the post-notice layout with two tappable rows, reply and
 * detail. Callers attach click handlers to each row through the two listener setters. They can
 * also control whether the reply row takes up space with showReplyLayout and hideReplyLayout. The
 * dialog sets no click behaviour of its own, so a row with no listener does nothing.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.vallelin.work.R;

public class PostNoticeDialog extends Dialog {
	private LinearLayout mReply;
	private LinearLayout mDetail;
	
	public PostNoticeDialog(Context context) {
		super(context);
		setDialog();
	}
	
	/**
	 * 显示对话框
	 */
	private void setDialog() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_post_notice, null);
		mReply = (LinearLayout) view.findViewById(R.id.reply);
		mDetail = (LinearLayout) view.findViewById(R.id.detail);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(view);
	}
	
	public void setOnReplyListener(View.OnClickListener listener) {
		mReply.setOnClickListener(listener);
	}
	
	public void setOnDetailListener(View.OnClickListener listener) {
		mDetail.setOnClickListener(listener);
	}
	
	public void showReplyLayout() {
		mReply.setVisibility(View.VISIBLE);
	}
	
	public void hideReplyLayout() {
		mReply.setVisibility(View.GONE);
	}
	
}
