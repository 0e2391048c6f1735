/*
 * Dialog listing the leave types from the timeoff_type_list array as rows, with a dot marking the
 * selected one. populateItems must run before the dialog is shown for any rows to exist. It
 * rebuilds the rows around a default index. Tapping a different row moves the dot, reports the
 * index and text to the listener, and closes the dialog.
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
 * 选择请假类型的弹窗
 */
public class TimeoffTypeDialog extends Dialog {

    // 条目容器
    private LinearLayout itemContainer;

    // 选中的下标
    private int selectedIndex;

    // 选择监听
    private OnItemSelectListener itemListener;

    public TimeoffTypeDialog(Context context) {
        super(context);
        initView();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        // 初始化视图
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_timeoff_type_select, null);
        // 初始化值
        itemContainer = (LinearLayout) view.findViewById(R.id.select_item);
        // 取消
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 设置视图
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(view);
    }

    /**
     * 填充条目
     *
     * @param defaultValue 默认选中的类型下标
     */
    public void populateItems(int defaultValue) {
        // The default becomes the current selection, and each row's tap handler compares against
        // it.
        this.selectedIndex = defaultValue;
        // 显示的值
        final String[] items = getContext().getResources().getStringArray(R.array.timeoff_type_list);
        // 移除以前的条目
        itemContainer.removeAllViews();
        // 填充新的条目
        for (int i = 0; i < items.length; i++) {
            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_timeoff_type_select, null);
            TextView timeoffType = (TextView) item.findViewById(R.id.timeoff_type);
            timeoffType.setText(items[i]);
            IconTextView selectIcon = (IconTextView) item.findViewById(R.id.select_icon);
            // Only the row at the default index gets the dot; if the default matches no row, none
            // is marked.
            if (i == selectedIndex) {
                selectIcon.setText(getContext().getString(R.string.ico_dot));
            }
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the current choice does nothing and leaves the dialog open.
                    if (index == selectedIndex) {
                        return;
                    }
                    IconTextView selectIcon = (IconTextView) v.findViewById(R.id.select_icon);
                    selectIcon.setText(getContext().getString(R.string.ico_dot));
                    // The old row is found by its child index, so selectedIndex must be a valid
                    // position in the container for this lookup to succeed.
                    IconTextView ico = (IconTextView) itemContainer.getChildAt(selectedIndex).findViewById(R.id.select_icon);
                    ico.setText(null);
                    if (itemListener != null) {
                        // The listener receives the index and its display text, for example (2,
                        // items[2]). selectedIndex is updated after the callback, inside the null
                        // check.
                        itemListener.onItemSelected(index, items[index]);
                        selectedIndex = index;
                    }
                    dismiss();
                }
            });
            itemContainer.addView(item);
        }
    }

    /**
     * 选择监听
     */
    public void setOnItemSelectListener(OnItemSelectListener listener) {
        itemListener = listener;
    }

    /**
     * 选择的回调
     */
    public interface OnItemSelectListener {
        void onItemSelected(int index, String value);
    }
}
