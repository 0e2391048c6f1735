/*
 * Shows hour choices from a string array resource as a six-column grid and highlights the one that
 * matches a value in minutes. setInput stores that value in the adapter and refreshes it, and each
 * cell compares its hour text times 60 with the stored value to pick the selected or normal style.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.util.DensityUtil;

/**
 * 小时数选择
 */
public class HourInputView extends GridView {

    private HourAdapter adapter;

    public HourInputView(Context context) {
        super(context);
        initGrid();
    }

    public HourInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGrid();
    }

    public HourInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGrid();
    }

    /**
     * The input is in minutes. For example, 90 highlights "1.5". A value matching no item
     * highlights nothing.
     */
    public void setInput(int input) {
        if (adapter != null) {
            adapter.selectedValue = input;
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * 初始化Grid
     **/
    private void initGrid() {
        String[] array = getContext().getResources().getStringArray(R.array.hour_input_list);
        // Starts from 0, which highlights nothing unless the array holds a 0 entry.
        adapter = new HourAdapter(getContext(), array, 0);
        setAdapter(adapter);
        // 5 dp is converted to pixels and used for both gaps.
        int space = DensityUtil.dp2px(getContext(), 5.0F);
        setHorizontalSpacing(space);
        setVerticalSpacing(space);
        setNumColumns(6);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }


    class HourAdapter extends BaseAdapter {
        private Context context;
        private String[] items;
        private int selectedValue;

        public HourAdapter(Context context, String[] items, int selectedValue) {
            this.context = context;
            this.items = items;
            this.selectedValue = selectedValue;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                // Inflating with the parent but without attaching lets the grid supply the item's
                // layout params.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_hour_input, parent, false);
                holder.hourText = (TextView) convertView.findViewById(R.id.hour_num);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.hourText.setText(items[position]);

            // Every item must parse as a number. Example: "2.5" gives 150, and the int cast
            // truncates, so "0.33" gives 19.8, which becomes 19.
            if ((int) (Double.parseDouble(items[position]) * 60) == selectedValue) {
                // Both branches set the colour and the background, because a recycled cell still
                // carries the previous cell's style.
                holder.hourText.setTextColor(ContextCompat.getColor(context, R.color.main2));
                holder.hourText.setBackgroundResource(R.drawable.shape_main_4dp);
            } else {
                holder.hourText.setTextColor(ContextCompat.getColor(context, R.color.gray_333));
                holder.hourText.setBackgroundResource(R.drawable.layer_gray_ddd_bgf2);
            }
            return convertView;
        }


        private class ViewHolder {
            public TextView hourText;
        }
    }
}
