/*
 * Shows a title-less dialog that lists overtime types, each with a pay multiplier and the hourly
 * pay that multiplier gives. The constructor only builds the frame, with a settings link that
 * opens PaySettingActivity and a cancel link that closes the dialog. setItems must be called
 * before showing, and it rebuilds the rows on each call. Tapping a row that is not the current
 * selection moves the dot marker, reports the row's index and multiplier to the listener, and
 * closes the dialog.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.overtime.PaySettingActivity;

public class HourPaySelectDialog extends Dialog {

    /**
     * Index of the row that carries the dot; click handlers use it as a child index into
     * mContentView to find the previous row.
     */
    private int mSelection;
    private LinearLayout mContentView;
    private OnItemClickListener onItemClickListener;

    public HourPaySelectDialog(Context context) {
        super(context);
        init();
    }

    /**
     * 初始化选择对话框
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_hourpay_select, null);
        mContentView = (LinearLayout) view.findViewById(R.id.select_item);

        TextView tvSetting = (TextView) view.findViewById(R.id.setting);
        tvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open pay settings
                Intent intent = new Intent(getContext(), PaySettingActivity.class);
                getContext().startActivity(intent);
            }
        });

        TextView tvCancel = (TextView) view.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(view);
    }

    /**
     * 控制显示多倍时薪选项
     */
    public void setItems(int selection, double hourPay) {
        mSelection = selection;

        String[] typeItems = getContext().getResources().getStringArray(R.array.overtime_type_list);
        // The multipliers are read by the same index as the type strings, so entry i belongs to
        // the i-th overtime type.
        final double[] multipleItems = {1.5, 2, 3};
        String multiple = getContext().getString(R.string.multiple);
        String hourPayUnit = getContext().getString(R.string.hourpay_unit);

        // Clearing first stops repeated calls from appending duplicate rows, and it keeps each
        // child's position equal to its type index, which the click handler relies on.
        mContentView.removeAllViews();

        for (int i = 0; i < typeItems.length; i++) {

            final int index = i;

            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_hourpay_select, null);

            TextView tvOvertimeType = (TextView) view.findViewById(R.id.overtime_type);
            tvOvertimeType.setText(typeItems[index]);

            TextView tvMultiple = (TextView) view.findViewById(R.id.multiple);
            // String.valueOf on a double always keeps a decimal, so 2 is shown as "2.0" before the
            // multiple suffix.
            String multipleStr = String.valueOf(multipleItems[index]) + multiple;
            tvMultiple.setText(multipleStr);

            TextView tvHourPay = (TextView) view.findViewById(R.id.hourpay);
            // The pay is the multiplier times the base rate, rounded to two places; with hourPay
            // 20 the rows read 30.00, 40.00 and 60.00, each followed by the unit string.
            String hourPayStr = String.format("%.2f", multipleItems[index] * hourPay) + hourPayUnit;
            tvHourPay.setText(hourPayStr);

            // Set a selection if need
            IconTextView selectIconView = (IconTextView) view.findViewById(R.id.select_icon);
            if (index == mSelection) {
                selectIconView.setText(getContext().getString(R.string.ico_dot));
            }

            // Add listener
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already selected does nothing and leaves the dialog
                    // open.
                    if (index != mSelection) {
                        // Find icon and set selection mark
                        IconTextView thisIconView = (IconTextView) v.findViewById(R.id.select_icon);
                        thisIconView.setText(getContext().getString(R.string.ico_dot));

                        // Remove last selection mark
                        IconTextView lastIconView = (IconTextView) mContentView.getChildAt(mSelection).findViewById(R.id.select_icon);
                        lastIconView.setText(null);

                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(index, multipleItems[index]);
                            mSelection = index;
                        }

                        dismiss();
                    }
                }
            });

            mContentView.addView(view);
        }
    }

    /**
     * 设置多倍时薪选项点击事件
     *
     * @param onItemClickListener
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, double multiple);
    }

}
