/*
 * Shows leave types from the timeoff_type_list string array as single-choice rows, with a dot icon
 * marking the current choice and a cancel button that closes the dialog. setItems must be called
 * after construction to build the rows, and it records the selected index that each row's click
 * handler compares against. Tapping a different row moves the dot, passes the index and text to
 * the listener, and closes the dialog.
 */
package com.vallelin.work.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;

/**
 * 请假类型选择弹出框
 *
 */
public class TimeoffTypeSelectDialog extends Dialog {

    private LinearLayout mContentView;
    private OnItemClickListener onItemClickListener;
    /**
     * Array index of the row that currently shows the dot.
     */
    private int mSelection;

    public TimeoffTypeSelectDialog(Context context) {
        super(context);
        init();
    }

    private void init() {
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_timeoff_type_select, null);
        mContentView = (LinearLayout) mainView.findViewById(R.id.select_item);
        TextView tvCancel = (TextView) mainView.findViewById(R.id.cancel);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(mainView);
    }

    public void setItems(int selection) {
        mSelection = selection;
        final String[] typeItems = getContext().getResources().getStringArray(R.array.timeoff_type_list);
        // Old rows are cleared so a second call rebuilds the list instead of appending to it. It
        // also keeps each child's position equal to its array index, which getChildAt(mSelection)
        // depends on.
        mContentView.removeAllViews();
        for (int i = 0; i < typeItems.length; i++) {
            final int index = i;
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_timeoff_type_select, null);
            TextView tvTimeoffType = (TextView) view.findViewById(R.id.timeoff_type);
            tvTimeoffType.setText(typeItems[index]);

            final IconTextView selectIconView = (IconTextView) view.findViewById(R.id.select_icon);
            // A selection outside 0 to length-1, such as -1, leaves every row without a dot.
            if (index == mSelection) {
                selectIconView.setText(getContext().getString(R.string.ico_dot));
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already selected does nothing, and the dialog stays
                    // open.
                    if (index != mSelection) {
                        IconTextView thisIconView = (IconTextView) v.findViewById(R.id.select_icon);
                        thisIconView.setText(getContext().getString(R.string.ico_dot));
                        // The previously selected row is found by its position in the container,
                        // and its dot is cleared.
                        IconTextView lastIconView = (IconTextView) mContentView.getChildAt(mSelection).findViewById(R.id.select_icon);
                        lastIconView.setText(null);
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(index, typeItems[index]);
                            mSelection = index;
                        }
                        // The dialog closes after any change of selection, whether or not a
                        // listener is set.
                        dismiss();
                    }
                }
            });
            mContentView.addView(view);
        }
    }

    /**
     * 子项点击事件
     */
    public interface OnItemClickListener {
        void onItemClick(int position, String type);
    }

    /**
     * The listener can be set before or after setItems, because the click handlers read this field
     * only when a row is tapped.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
