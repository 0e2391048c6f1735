/*
 * Shows a mixed list of Overtime and Timeoff records in a RecyclerView, one row per record with a
 * date, a weekday, a type label and a duration. onCreateViewHolder and onBindViewHolder hand off
 * to inflateViewHolder and bindItem. bindItem checks each item's runtime class and fills the four
 * TextViews that OvertimeDetailViewHolder looks up. Both kinds of record format the date and
 * duration the same way. Only the type label differs: overtime shows a multiplier, and time off
 * shows a name taken from a string array.
 */
package com.vallelin.work.activity.overtime;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.Overtime;
import com.vallelin.work.model.Timeoff;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OvertimeDetailAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * The list is untyped. bindItem fills rows for elements that are Overtime or Timeoff; any
     * other element leaves the row's views as they were.
     */
    private List items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder returns the result of inflateViewHolder, which
        // is always an OvertimeDetailViewHolder.
        this.bindItem((OvertimeDetailViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.inflateViewHolder(parent, viewType);
    }

    public OvertimeDetailAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    public OvertimeDetailViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemCell =  LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overtime_detail, parent, false);
        return new OvertimeDetailViewHolder(itemCell);
    }

    public void bindItem(OvertimeDetailViewHolder holder, int position) {
        Object item = items.get(position);

        if(item instanceof Overtime) {
            Overtime overtime = (Overtime) item;
            try {
                // getWorkday is parsed as "yyyy-MM-dd HH:mm:ss", and the time part is dropped on
                // display. "EE" gives the short weekday name in the China locale. If parsing
                // fails, the stack trace is printed and both date views keep their previous text.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(overtime.getWorkday());
                String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
                holder.dateText.setText(dateStr);

                String weekday = new SimpleDateFormat("EE", Locale.CHINA).format(date);
                holder.weekdayText.setText(weekday);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The multiplier string is shown with one decimal place plus the multiple suffix, so
            // "2" becomes "2.0" and "1.5" stays "1.5".
            double multiple = Double.parseDouble(overtime.getMultiple());
            String multipleStr = String.format(Locale.CHINA, "%.1f", multiple) + context.getString(R.string.multiple);
            holder.typeText.setText(multipleStr);
            holder.typeText.setTextColor(ContextCompat.getColor(context, R.color.gray_999));

            // Duration is a count of minutes, split into whole hours and zero-padded minutes. For
            // example, 135 gives 2 and "15", and 65 gives 1 and "05".
            int duration = Integer.parseInt(overtime.getDuration());
            int hour = duration / 60;
            int minute = duration % 60;
            String durationStr = hour + context.getString(R.string.hour) + String.format(Locale.CHINA, "%02d", minute) + context.getString(R.string.minute2);
            holder.durationText.setText(durationStr);
        }

        if(item instanceof Timeoff) {
            Timeoff timeoff = (Timeoff) item;
            try {
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(timeoff.getWorkday());
                String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
                holder.dateText.setText(dateStr);

                String weekday = new SimpleDateFormat("EE", Locale.CHINA).format(date);
                holder.weekdayText.setText(weekday);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Time-off types are 1-based indexes into timeoff_type_list2, so type 2 shows arr[1].
            // A value of 0 or below clears the label.
            int timeoffType = Integer.parseInt(timeoff.getTimeofftype());
            String[] arr = context.getResources().getStringArray(R.array.timeoff_type_list2);
            if(timeoffType > 0) {
                holder.typeText.setText(arr[timeoffType - 1]);
            }else {
                holder.typeText.setText("");
            }
            holder.typeText.setTextColor(ContextCompat.getColor(context, R.color.gray_999));

            int duration = Integer.parseInt(timeoff.getDuration());
            int hour = duration / 60;
            int minute = duration % 60;
            // Uses the same minutes-to-hours split as the overtime branch.
            String durationStr = hour + context.getString(R.string.hour) + String.format(Locale.CHINA, "%02d", minute) + context.getString(R.string.minute2);
            holder.durationText.setText(durationStr);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the four row views once for each inflated cell, so binding does not repeat
     * findViewById.
     */
    public class OvertimeDetailViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText;
        public TextView weekdayText;
        public TextView typeText;
        public TextView durationText;

        public OvertimeDetailViewHolder(View itemCell) {
            super(itemCell);
            this.dateText = (TextView)itemCell.findViewById(R.id.date);
            this.weekdayText = (TextView)itemCell.findViewById(R.id.weekday);
            this.typeText = (TextView)itemCell.findViewById(R.id.type);
            this.durationText = (TextView)itemCell.findViewById(R.id.duration);
        }
    }

    @Override
    public long getItemId(int position) {
        // Delegates to the base class, which returns RecyclerView.NO_ID when not overridden.
        return super.getItemId(position);
    }
}
