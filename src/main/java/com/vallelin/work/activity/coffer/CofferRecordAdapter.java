/*
 * Binds a list of per-day groups of coffer records to a RecyclerView. Each row shows the day label
 * taken from the group's first record, followed by a vertical list of that day's records that is
 * built by hand inside the row. onCreateViewHolder inflates the row layout once per holder.
 * onBindViewHolder clears and refills the inner LinearLayout on every bind. Each record shows its
 * content and a gold amount whose sign picks the prefix and color.
 */
package com.vallelin.work.activity.coffer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.CofferRecordDate;

import java.util.List;

public class CofferRecordAdapter extends RecyclerView.Adapter<CofferRecordAdapter.CofferRecordViewHolder>{

	/**
	 * The caller owns this list. Rows are read from it by position and getItemCount reports its
	 * size, so the caller must notify the adapter after changing it.
	 */
	private List<CofferRecordDate>dates;
	private Context context;

	public CofferRecordAdapter(Context context,List<CofferRecordDate>dates) {
		this.dates = dates;
		this.context = context;
	}

	public class CofferRecordViewHolder extends RecyclerView.ViewHolder {
		public TextView date;
		public LinearLayout records;

		public CofferRecordViewHolder(View v) {
			super(v);
			date = (TextView) v.findViewById(R.id.date);
			records = (LinearLayout) v.findViewById(R.id.coffer_record_list);
		}
	}

	/**
	 * Create new views (invoked by the layout manager)
	 */
	@Override
	public CofferRecordAdapter.CofferRecordViewHolder onCreateViewHolder(ViewGroup parent,
	                                                              int viewType) {
		// inflate the item Layout
		View v = LayoutInflater.from(context).inflate(R.layout.item_coffer_date_record, parent, false);
		CofferRecordViewHolder holder = new CofferRecordViewHolder(v);

		return holder;
	}

	/**
	 * Replace the contents of a view (invoked by the layout manager)
	 */
	@Override
	public void onBindViewHolder(CofferRecordAdapter.CofferRecordViewHolder holder,
	                             int position) {

		CofferRecordDate date = dates.get(position);
		// The label comes from the group's first record, so a group with an empty record list
		// throws IndexOutOfBoundsException here.
		holder.date.setText(date.getDate().get(0).getCtimestr()); //日期

		// A recycled holder still holds the record views of the position it showed before, and
		// without this clear the loop below would append to them.
		holder.records.removeAllViews();

		for(int i = 0;i < date.getDate().size();i++){
			// Each record view is inflated fresh with no parent, so it starts from the layout's
			// default text and colors, and any layout params on the item root are not applied.
			View view = LayoutInflater.from(context).inflate(R.layout.item_coffer_record, null);

			// the last record of the day gets the bottom divider
			if(i + 1 == date.getDate().size()){
				((LinearLayout)view.findViewById(R.id.layout_item)).setBackgroundResource(0);
				((LinearLayout)view.findViewById(R.id.layout_item1)).setBackgroundResource(R.drawable.layer_bottom_bbb);
			}

			TextView tv_title = (TextView)view.findViewById(R.id.action);
			TextView tv_gold = (TextView) view.findViewById(R.id.gold);

			String gold = date.getDate().get(i).getGoldnum();
			tv_title.setText(date.getDate().get(i).getContent()); //动作

			// The amount is parsed as an int. For example, "-5" is shown as is in green, while "5"
			// becomes "+5" in orange. "0" matches neither branch, so the view keeps its inflated
			// default text. A non-numeric string throws NumberFormatException.
			if (Integer.parseInt(date.getDate().get(i).getGoldnum()) < 0){
				tv_gold.setText(gold);
				tv_gold.setTextColor(ContextCompat.getColor(context,R.color.green));
			}else if(Integer.parseInt(date.getDate().get(i).getGoldnum()) > 0){
				tv_gold.setText("+"+gold);
				tv_gold.setTextColor(ContextCompat.getColor(context,R.color.orange));
			}
			holder.records.addView(view);
		}

	}

	@Override
	public int getItemCount() {
		return dates.size();
	}

	@Override
	public long getItemId(int position) {
		// This delegates to the default, which returns RecyclerView.NO_ID, so stable ids are not
		// provided.
		return super.getItemId(position);
	}

}
