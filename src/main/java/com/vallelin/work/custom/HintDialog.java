/*
 * Titleless hint dialog with a title, a scrollable message and one button. The three constructors
 * differ only in their defaults: the title falls back to the hint string and the button text to
 * the ensure string. The button calls the optional HintListener.onEnsure and then always
 * dismisses.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vallelin.work.R;

public class HintDialog extends Dialog{
	private HintListener listener;
	private TextView titleView;
	private TextView messageView;

	public HintDialog(Context context,String message) {
		super(context);
		setup(message, context.getString(R.string.hint),context.getString(R.string.ensure));
	}
	
	public HintDialog(Context context,String message,String button) {
		super(context);
		setup(message, context.getString(R.string.hint),button);
	}
	
	public HintDialog(Context context,String message,String title,String button) {
		super(context);
		setup(message, title, button);
	}
	
	@SuppressLint("InflateParams")
	private void setup(String message,String title,String button){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View dialogView = inflater.inflate(R.layout.dialog_hint,null);

		titleView = (TextView) dialogView.findViewById(R.id.title);
		titleView.setText(title);
		
		messageView = (TextView) dialogView.findViewById(R.id.message);
		messageView.setText(message);
		// Lets a long message scroll inside the TextView instead of being cut off.
		messageView.setMovementMethod(new ScrollingMovementMethod());//可滚动
		
		TextView ensureView = (TextView) dialogView.findViewById(R.id.ensure);
		ensureView.setText(button);
		ensureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, the button only dismisses.
				if(listener != null)
					listener.onEnsure();
				dismiss();
			}
		});
		
		// The title bar is removed before the content is set, as requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(dialogView);
	}
	
	/**
	 * Hides only the title view. It can be called any time after construction, since setup has
	 * already looked the view up.
	 */
	public void hideTitle(){
		titleView.setVisibility(View.GONE);
	}
		
	public void setListener(HintListener listener) {
		this.listener = listener;
	}
	
	public interface HintListener{
		public void onEnsure();
	}
}
