/*
 * Titleless confirm dialog with a message and ensure and cancel buttons, both of which dismiss it.
 * Only ensure calls the optional ConfirmListener first, so a listener set at any time before the
 * tap is picked up.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallelin.work.R;

public class ConfirmDialog extends Dialog{
	private TextView messageView;
	private ConfirmListener listener;
	
	public ConfirmDialog(Context context,String message) {
		super(context);
		setup(message);
	}
	
	private void setup(String message){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View dialogView = inflater.inflate(R.layout.dialog_confirm,null);
		
		messageView = (TextView) dialogView.findViewById(R.id.message);
		messageView.setText(message);
		
		TextView ensureView = (TextView) dialogView.findViewById(R.id.ensure);
		ensureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, ensure acts exactly like cancel.
				if(listener != null){
					listener.onConfirm();
				}
				dismiss();
			}
		});
		
		TextView cancelView = (TextView) dialogView.findViewById(R.id.cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// requestWindowFeature has to run before content is set, which is why the title bar is
		// removed before super.setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(dialogView);
	}
	
	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}
	
	public interface ConfirmListener{
		public void onConfirm();
	}
}
