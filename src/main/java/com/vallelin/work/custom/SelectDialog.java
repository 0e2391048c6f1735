/*
 * Title-less pick-one dialog showing a title and a vertical list of text rows built at runtime
 * from a string array. setItems rebuilds the rows and binds each one to its index. A tap reports
 * the index and label to the listener and then dismisses the dialog. The listener is read at tap
 * time, so it may be set before or after setItems.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.util.DensityUtil;

public class SelectDialog extends Dialog {

    private TextView titleText;
    private LinearLayout itemContainer;
    private OnItemSelectListener listener;

    public SelectDialog(Context context) {
        super(context);
        initView();
    }

    @SuppressLint("InflateParams")
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View selectView = inflater.inflate(R.layout.dialog_select, null);

        titleText = (TextView) selectView.findViewById(R.id.title);
        itemContainer = (LinearLayout) selectView.findViewById(R.id.select_item);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.setContentView(selectView);
    }

    public void setTitleText(String text) {
        titleText.setText(text);
    }

    public void setItems(final String[] items) {
        // Clears earlier rows so repeated calls replace the list instead of appending to it. An
        // empty array leaves the list empty, and a null array throws when its length is read.
        itemContainer.removeAllViews();
        for (int i = 0; i < items.length; i++) {
            TextView itemText = new TextView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            itemText.setLayoutParams(layoutParams);
            itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            itemText.setText(items[i]);
            itemText.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_666));
            itemText.setGravity(Gravity.CENTER);
            itemText.setBackgroundResource(R.drawable.layer_bottom);
            // 15 dp converted to pixels for the screen density, applied as top and bottom padding
            // only.
            int padding = DensityUtil.dp2px(getContext(), 15);
            itemText.setPadding(0, padding, 0, padding);
            // Copied into a final local so each click handler keeps its own row index; for
            // example, the third row reports 2.
            final int position = i;
            itemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelect(position, items[position]);
                    }
                    // Dismisses even when no listener is set, so any row tap closes the dialog.
                    SelectDialog.this.dismiss();
                }
            });
            itemContainer.addView(itemText);
        }
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    public interface OnItemSelectListener {
        public void onItemSelect(int index, String item);
    }

}
