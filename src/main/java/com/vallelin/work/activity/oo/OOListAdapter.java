/*
 * Binds each OO record to an item_oo row of a RecyclerView: onCreateViewHolder inflates the row,
 * OOViewHolder caches its child views, and onBindViewHolder fills them from the list entry at that
 * position. Optional parts of a row (sole flag, gather time, work time, order state, region marks)
 * are shown or hidden per record, and fillMarks rebuilds the region chips on every bind. Tapping a
 * row opens OODetailActivity with the record's ooid. The constructor keeps the caller's list
 * reference, so the owner edits the list and sends the notify calls.
 */
package com.vallelin.work.activity.oo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.OO;
import com.vallelin.work.util.DensityUtil;

import java.util.List;

/**
 * OO列表的adapter
 */
public class OOListAdapter extends RecyclerView.Adapter {
	private Context context;
	/**
	 * The same list object the owning fragment edits; nothing here copies it, so getItemCount and
	 * binding see the caller's latest changes.
	 */
	private List<OO> ooList;

	/**
	 * Finds each child view once per inflated row, so binding can set them without repeated
	 * findViewById calls.
	 */
	public static class OOViewHolder extends RecyclerView.ViewHolder {
		public TextView company;
		public TextView price;
		public TextView sole;
		public TextView duty;
		public TextView gathertime;
		public TextView worktime;
		public TextView time;
		public TextView deliver;
		public LinearLayout regionLayout;

		public OOViewHolder(View v) {
			super(v);
			company = (TextView)v.findViewById(R.id.company);
			price = (TextView)v.findViewById(R.id.price);
			sole = (TextView)v.findViewById(R.id.sole);
			duty = (TextView)v.findViewById(R.id.duty);
			gathertime = (TextView)v.findViewById(R.id.gathertime);
			worktime = (TextView)v.findViewById(R.id.worktime);
			time = (TextView)v.findViewById(R.id.time);
			deliver = (TextView)v.findViewById(R.id.deliver);
			regionLayout = (LinearLayout)v.findViewById(R.id.layout_region);
		}
	}

	public OOListAdapter(Context context, List<OO> ooList) {
		this.context = context;
		this.ooList = ooList;
	}

	@Override
	public OOViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.item_oo, parent, false);
		return new OOViewHolder(v);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
		OOViewHolder holder = (OOViewHolder)_holder;
		final OO oo = ooList.get(position);
		holder.time.setText(oo.getCtime());
		holder.price.setText(oo.getPrice());
		holder.duty.setText(oo.getTypestr());
		holder.company.setText(oo.getCompany());
		// Any nonzero sole value shows the sole label, and 0 hides it.
		if (oo.getSole() != 0) {
			holder.sole.setVisibility(View.VISIBLE);
		} else {
			holder.sole.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(oo.getGathertime())) {
			// The resource string carries a {gather} placeholder that is replaced by the record's
			// gather time; the work time below uses {work} the same way.
			String gtime = context.getString(R.string.oo_gather_time).replace("{gather}", oo.getGathertime());
			holder.gathertime.setText(gtime);
			holder.gathertime.setVisibility(View.VISIBLE);
		} else {
			holder.gathertime.setText("");
			holder.gathertime.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(oo.getWorktime())) {
			String wtime = context.getString(R.string.oo_work_time).replace("{work}", oo.getWorktime());
			holder.worktime.setText(wtime);
			holder.worktime.setVisibility(View.VISIBLE);
		} else {
			holder.worktime.setText("");
			holder.worktime.setVisibility(View.GONE);
		}
		// A positive orderid shows the deliver label with the record's state text. OOListFragment
		// sets orderid to -1 when an order is deleted, and that value falls into the hidden branch
		// here.
		if (oo.getOrderid() > 0) {
			holder.deliver.setText(oo.getOostatestr());
			holder.deliver.setVisibility(View.VISIBLE);
		} else {
			holder.deliver.setText(context.getString(R.string.deliver));
			holder.deliver.setVisibility(View.GONE);
		}
		fillMarks(holder.regionLayout, oo.getRegionList());
		// A new listener is set on each bind, so a click uses the record now bound to this holder,
		// captured through the final oo.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, OODetailActivity.class);
				i.putExtra("ooid", oo.getOoid());
				// NEW_TASK lets startActivity succeed when the stored context is not an Activity.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		});
	}

	@Override
	public int getItemCount() {
		return ooList.size();
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@SuppressLint("InflateParams")
	private void fillMarks(LinearLayout markLayout, List<String> marks) {
		markLayout.removeAllViews();
		if (marks.size() > 0) {
			markLayout.setVisibility(View.VISIBLE);
		} else {
			markLayout.setVisibility(View.GONE);
			return;
		}
		// 3dp is converted to pixels once and used as the left margin of every chip.
		int margin = DensityUtil.dip2px(context, 3.0F);
		for (String mark : marks) {
			// Inflated without a parent, which is why the InflateParams lint warning is
			// suppressed; the root layout params from the XML are therefore not applied.
			View markView = LayoutInflater.from(context).inflate(R.layout.item_mark, null);
			TextView markText = (TextView)markView.findViewById(R.id.mark);
			markText.setText(mark);
			markText.setGravity(Gravity.CENTER);
			markText.setBackgroundResource(R.drawable.shape_main_little);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = margin;
			markText.setLayoutParams(params);
			markLayout.addView(markView);
		}
	}
}
