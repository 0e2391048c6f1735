/*
 * Shows a mixed list of Overtime and Timeoff records as RecyclerView rows, each with a date, its
 * weekday, a type label and a duration. Every position inflates the same row layout, and
 * ViewHolder keeps its four text views. onBindViewHolder picks what to show from the item's
 * runtime class. Both record kinds give a "yyyy-MM-dd HH:mm:ss" workday string and a duration
 * string in minutes, which is shown as hours plus two-digit minutes.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TabOvertimeAdapter extends RecyclerView.Adapter<TabOvertimeAdapter.ViewHolder> {

	/**
	 * The constructor replaces this empty list with the caller's own list object, so items the
	 * caller adds appear once the adapter is notified.
	 */
	private List mDataList = new ArrayList<>();
	private Context mContext;
	
	public TabOvertimeAdapter(Context context, List dataList) {
		mContext = context;
		mDataList = dataList;
	}
	
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overtime_detail, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    	Object item = mDataList.get(position);
 
    	if (item instanceof Overtime) {
    		Overtime overtime = (Overtime) item;
    		try {
    			// The full timestamp is parsed only to be reformatted as a date and a weekday; if
    			// parsing fails, the exception is caught and both views keep their earlier text.
    			Date dateTmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(overtime.getWorkday());
    			String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(dateTmp);
    			holder.date.setText(date);
    			// "EE" with Locale.CHINA gives the short weekday name in Chinese.
    			String weekday = new SimpleDateFormat("EE", Locale.CHINA).format(dateTmp);
    			holder.weekday.setText(weekday);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		// The multiple is shown with one decimal, so "2" becomes "2.0" and "1.5" stays "1.5",
    		// followed by the multiple suffix string; a parse error here is not caught.
    		double multiple=Double.parseDouble(overtime.getMultiple());
    		String multipleStr = String.format("%.1f", multiple) + mContext.getString(R.string.multiple);
    		holder.type.setText(multipleStr);
    		holder.type.setTextColor(ContextCompat.getColor(mContext, R.color.gray_999));
    		
    		int duration = Integer.parseInt(overtime.getDuration());
    		
    		// The duration is whole minutes: 135 gives h = 2 and m = 15, shown as "2", the hour
    		// text, "15", the minute text; 5 gives "0" and "05".
    		int h = duration / 60;
    		int m = duration % 60;
    		String durationStr = h + mContext.getString(R.string.hour) + String.format("%02d", m) + mContext.getString(R.string.minute2);
    		holder.duration.setText(durationStr);
    	}
    	
    	// An item that is neither Overtime nor Timeoff skips both branches, and its row keeps
    	// whatever the holder showed before.
    	if (item instanceof Timeoff) {
    		Timeoff timeoff = (Timeoff) item;
    		try {
    			Date dateTmp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(timeoff.getWorkday());
    			String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(dateTmp);
    			holder.date.setText(date);
    			String weekday = new SimpleDateFormat("EE", Locale.CHINA).format(dateTmp);
    			holder.weekday.setText(weekday);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		int timeoffType = Integer.parseInt(timeoff.getTimeofftype());
    		
    		String[] arr = mContext.getResources().getStringArray(R.array.timeoff_type_list2);
    		// The timeoff type is 1-based into timeoff_type_list2, so type 1 shows arr[0]; zero or
    		// a negative value shows an empty label.
    		if(timeoffType > 0){
        		holder.type.setText(arr[timeoffType - 1]);
    		}else{
    			holder.type.setText("");
    		}
    		
    		holder.type.setTextColor(ContextCompat.getColor(mContext, R.color.gray_999));
    		
    		int duration = Integer.parseInt(timeoff.getDuration());
    		int h = duration / 60;
    		int m = duration % 60;
    		String durationStr = h + mContext.getString(R.string.hour) + String.format("%02d", m) + mContext.getString(R.string.minute2);
    		holder.duration.setText(durationStr);
    	}
    }
    
    @Override
    public int getItemCount() {
        return mDataList.size();
    }
    
    @Override
    public long getItemId(int position) {
    	
        return super.getItemId(position);
    }
	
    /**
     * The four text views are looked up once for each inflated row, so binding does not search the
     * view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
    	public TextView date;
    	public TextView weekday;
    	public TextView type;
    	public TextView duration;
    	
    	public ViewHolder(View view) {
    		super(view);
    		date = (TextView) view.findViewById(R.id.date);
    		weekday = (TextView) view.findViewById(R.id.weekday);
    		type = (TextView) view.findViewById(R.id.type);
    		duration = (TextView) view.findViewById(R.id.duration);
    	}
    }
}
