/*
 * Titleless input dialog with an edit field and cancel and ensure buttons. The constructor only
 * sets the hint; the title row becomes visible only when setup receives a non-empty title. Ensure
 * passes the field's text to EditListener.onInput and then dismisses, but only when a listener is
 * set and the text is non-empty or allowEmpty is true. In any other case the tap is ignored and
 * the dialog stays open.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallelin.work.R;

public class EditDialog extends Dialog{
	private boolean allowEmpty = false;
	/**
	 * When false, the dialog stays open after onInput.
	 */
	private boolean dismissOnEnsure = true;
	
	private EditListener listener;
	
	private RelativeLayout titleLayout;
	private TextView titleView;
	private EditText contentEdit;
	private TextView ensureView;
	
	public EditDialog(Context context,String hint) {
		super(context);
		setup(hint,null);
	}
	
	private void setup(String hint,String title){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View dialogView = inflater.inflate(R.layout.dialog_confirm_edit,null);
		
		titleLayout = (RelativeLayout) dialogView.findViewById(R.id.layout_title);
		titleView = (TextView) dialogView.findViewById(R.id.title);
		contentEdit = (EditText) dialogView.findViewById(R.id.content);
		
		if(!TextUtils.isEmpty(hint)){
			contentEdit.setHint(hint);
		}
		
		if(!TextUtils.isEmpty(title)){
			titleLayout.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
		
		ensureView = (TextView) dialogView.findViewById(R.id.ensure);
		
		TextView cancelView = (TextView) dialogView.findViewById(R.id.cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		ensureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only zero length counts as empty, so a field holding just spaces passes this
				// check.
				if(allowEmpty || !TextUtils.isEmpty(contentEdit.getText().toString())){
					if(listener == null){
						return;
					}
					listener.onInput(contentEdit.getText().toString());
					if(dismissOnEnsure)
						dismiss();
				}
			}
		});
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(dialogView);
	}

	public void setInputType(int inputType){
		contentEdit.setInputType(inputType);
	}
	
	/**
	 * Sets both the TextView min height and the View minimum height, since the two are separate
	 * constraints.
	 */
	public void setEditMinHeight(int minHeight){
		contentEdit.setMinHeight(minHeight);
		contentEdit.setMinimumHeight(minHeight);
	}
	
	public void setListener(EditListener listener) {
		this.listener = listener;
	}
		
	public interface EditListener{
		public void onInput(String text);
	}
}
