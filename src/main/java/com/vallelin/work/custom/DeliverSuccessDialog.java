/*
 * Titleless success dialog that shows the customer service label followed by a mobile number. The
 * label is styled gray and the number keeps the layout's default style. What the ensure button
 * does comes entirely from setEnsureListener.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallelin.work.R;

public class DeliverSuccessDialog extends Dialog{
	private TextView ensureView;

	public DeliverSuccessDialog(Context context,String mobile) {
		super(context);
		setup(mobile);
	}

	private void setup(String mobile){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View dialogView = inflater.inflate(R.layout.dialog_deliver_success,null);
		
		TextView mobileAgentView = (TextView) dialogView.findViewById(R.id.tv_mobile_agent);
		String mobileAgent = getContext().getString(R.string.customer_service_mobile);
		String tip = mobileAgent+mobile;
		SpannableStringBuilder ss = new SpannableStringBuilder(tip);
		// Only the label is spanned: for a 4-character label and an 11-digit number, indices 0 to
		// 4 get the gray style and 4 to 15 keep the default.
		ss.setSpan(new TextAppearanceSpan(getContext(), R.style.text_gray),0,mobileAgent.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mobileAgentView.setText(ss);
		
		ensureView = (TextView) dialogView.findViewById(R.id.ensure);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(dialogView);
	}
	
	public void setEnsureListener(View.OnClickListener listener){
		ensureView.setOnClickListener(listener);
	}
}
