/*
 * Fills a RecyclerView with one item_agent row per Staff in the given list, each row showing an
 * avatar, a name and a mobile number that opens the dialer when tapped. onCreateViewHolder and
 * onBindViewHolder hand off to the public createStaffViewHolder and bindStaff, so every holder is
 * a StaffViewHolder. The list is kept by reference, so a caller that changes it must notify the
 * adapter.
 */
package com.vallelin.work.activity.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.Staff;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class StaffAdapter extends RecyclerView.Adapter {
	private Context context;
	private List<Staff> staffList;
	
	public StaffAdapter(Context context, List<Staff> staffList) {
		this.context = context;
		this.staffList = staffList;
	}

	/**
	 * Holds the four child views of an item_agent row, looked up once, so that binding does not
	 * repeat the findViewById calls.
	 */
	public static class StaffViewHolder extends RecyclerView.ViewHolder {
		public CircleImageView avatar;
		public TextView nameView;
		public TextView mobileView;
		public LinearLayout mobileLayout;
		
		public StaffViewHolder(View v) {
			super(v);
			avatar = (CircleImageView) v.findViewById(R.id.icon);
			nameView = (TextView) v.findViewById(R.id.name);
			mobileView = (TextView) v.findViewById(R.id.mobile);
			mobileLayout = (LinearLayout) v.findViewById(R.id.layout_mobile);
		}
	}

	@Override
	public int getItemCount() {
		return staffList.size();
	}
	
	@Override
	public long getItemId(int position) {
		// Defers to RecyclerView.Adapter, which returns NO_ID, so rows have no stable ids.
		return super.getItemId(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only ever creates StaffViewHolder instances.
		StaffViewHolder staffViewHolder = (StaffViewHolder) holder;
		bindStaff(staffViewHolder, position);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createStaffViewHolder(parent, viewType);
	}
	
	public StaffViewHolder createStaffViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_agent, parent, false);
		StaffViewHolder staffViewHolder = new StaffViewHolder(view);
		return staffViewHolder;
	}
	
	public void bindStaff(StaffViewHolder staffViewHolder, int position) {
		final Staff staff = staffList.get(position);
		
		// The default and error images are set before the URL, so the logo shows while the avatar
		// loads and stays if the load fails.
		staffViewHolder.avatar.setDefaultImageResId(R.drawable.logo_rectangle);
		staffViewHolder.avatar.setErrorImageResId(R.drawable.logo_rectangle);
		ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
		staffViewHolder.avatar.setImageUrl(staff.getIconurl(), imageLoader);
		
		staffViewHolder.nameView.setText(staff.getAgentname());
		// The number is followed by the wx_same_mobile label in brackets.
		String mobile = staff.getMobile() + "(" + context.getString(R.string.wx_same_mobile) + ")";
		staffViewHolder.mobileView.setText(mobile);
		
		// A new listener is set on every bind and captures this row's Staff, so a recycled row
		// dials its current person. ACTION_DIAL only opens the dialer with the number filled in
		// and does not place the call.
		staffViewHolder.mobileLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 用intent启动拨打电话
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + staff.getMobile()));
				context.startActivity(intent);
			}
		});
	}
}
