/*
 * Dialog for choosing an overtime type, each row showing the type name, a pay multiple and the
 * resulting hourly pay. The rows are built in populateItems, which has to be called after
 * construction and can be called again to rebuild them. It records the selected index that the row
 * click handler later reads. Tapping a different row moves the dot icon, reports the position and
 * multiple to HourPayListener and dismisses; tapping the row already selected does nothing. The
 * setting button opens PaySettingActivity without dismissing the dialog.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.overtime.PaySettingActivity;

import java.util.Locale;

public class HourPayDialog extends Dialog {
	private LinearLayout itemContainer;
	private HourPayListener listener;
	private int selectedIndex;

	public HourPayDialog(Context context) {
		super(context);
		setup();
	}

	private void setup() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View dialogView = inflater.inflate(R.layout.dialog_hourpay_select, null);

		itemContainer = (LinearLayout) dialogView.findViewById(R.id.select_item);

		TextView settingView = (TextView) dialogView.findViewById(R.id.setting);
		settingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), PaySettingActivity.class);
				// NEW_TASK lets the start succeed when the dialog's context is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
		});

		TextView cancelView = (TextView) dialogView.findViewById(R.id.cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(dialogView);
	}

	public void populateItems(int selectedIndex, double basePay) {
		this.selectedIndex = selectedIndex;
		Resources res = getContext().getResources();
		String[] types = res.getStringArray(R.array.overtime_type_list);
		// These are matched to the type list by index, so the overtime_type_list array can have at
		// most three entries.
		final double[] multiples = { 1.5, 2.0, 3.0 };
		String strMultiple = getContext().getString(R.string.multiple);
		String strHourpay = getContext().getString(R.string.hourpay_unit);

		// Clearing first lets repeated calls rebuild the rows instead of appending duplicates.
		itemContainer.removeAllViews();

		for (int i = 0; i < types.length; i++) {
			View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_hourpay_select, null);

			TextView typeView = (TextView) itemView.findViewById(R.id.overtime_type);
			typeView.setText(types[i]);

			TextView multipleView = (TextView) itemView.findViewById(R.id.multiple);
			// Concatenating the double gives text such as 1.5 or 2.0 followed by the multiple
			// suffix.
			multipleView.setText(multiples[i] + strMultiple);

			TextView hourpayView = (TextView) itemView.findViewById(R.id.hourpay);
			// Hourly pay is the multiple times basePay, shown with two decimals: basePay 20 at 1.5
			// gives 30.00.
			hourpayView.setText(String.format(Locale.CHINA, "%.2f", multiples[i] * basePay) + strHourpay);

			IconTextView iconView = (IconTextView) itemView.findViewById(R.id.select_icon);
			if (i == this.selectedIndex) {
				iconView.setText(getContext().getString(R.string.ico_dot));
			}

			final int position = i;
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the row that is already selected leaves the dialog open and reports
					// nothing.
					if (position == HourPayDialog.this.selectedIndex) {
						return;
					}
					IconTextView iconView = (IconTextView) v.findViewById(R.id.select_icon);
					iconView.setText(getContext().getString(R.string.ico_dot));

					// Row index equals child index because rows are added in order and nothing
					// else goes into the container; this clears the dot on the old selection.
					View lastItemView = itemContainer.getChildAt(HourPayDialog.this.selectedIndex);
					IconTextView lastIconView = (IconTextView) lastItemView.findViewById(R.id.select_icon);
					lastIconView.setText(null);

					if (listener != null) {
						listener.onItemSelected(position, multiples[position]);
						HourPayDialog.this.selectedIndex = position;
					}
					dismiss();
				}
			});

			itemContainer.addView(itemView);
		}
	}

	public void setListener(HourPayListener listener) {
		this.listener = listener;
	}

	public interface HourPayListener {
		public void onItemSelected(int position, double multiple);
	}
}
