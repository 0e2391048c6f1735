/*
 * Shows a list of stores, each with its name and its staff members as rows. onCreateViewHolder
 * inflates one layout into a StoreViewHolder, and onBindViewHolder casts the holder and hands it
 * to bindStoreItem. bindStoreItem sets the name, adds a tap that opens StoreDetailActivity with
 * the "storeid" extra, and calls bindStaffList. bindStaffList rebuilds the staff rows by hand
 * inside a LinearLayout.
 */
package com.vallelin.work.activity.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.model.Staff;
import com.vallelin.work.model.StoreStaff;
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class StoreAdapter2 extends RecyclerView.Adapter {

	/**
	 * Used to inflate the staff rows, read string resources and start both the store detail and
	 * the dialer.
	 */
	private Context context;
	/**
	 * Kept by reference, not copied, so getItemCount reads its current size each time it is asked.
	 */
	private List<StoreStaff> storeList;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because createStoreViewHolder builds a StoreViewHolder for every
		// viewType.
		bindStoreItem((StoreViewHolder)holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is ignored, since every row uses the same item_store_staff layout.
		return createStoreViewHolder(parent, viewType);
	}

	public StoreAdapter2(Context context, List<StoreStaff> storeList) {
		this.context = context;
		this.storeList = storeList;
	}
	
	public StoreViewHolder createStoreViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_store_staff, parent, false);
        return new StoreViewHolder(view);
    }

	/**
	 * Binds the store name, which opens the store detail when tapped, and the store's staff list.
	 */
	public void bindStoreItem(StoreViewHolder holder, int position) {
		final StoreStaff storeStaff = storeList.get(position);
		
		holder.storeView.setText(storeStaff.getStoreInfo().getName());
		
		holder.storeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The store id is checked when the tap happens, so a missing or empty id makes the
				// tap do nothing.
				if (storeStaff.getStoreInfo() != null && !TextUtils.isEmpty(storeStaff.getStoreInfo().getStoreid())) {
					Intent intent = new Intent(context, StoreDetailActivity.class);
					intent.putExtra("storeid", storeStaff.getStoreInfo().getStoreid());
					// NEW_TASK lets startActivity succeed when the context passed in is not an
					// Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});
		
		// The staff rows are rebuilt on every bind, because the holder may be recycled from
		// another store.
		bindStaffList(holder.staffLayout, storeStaff.getStaffList());
	}

	@Override
	public int getItemCount() {
		return storeList.size();
	}
	
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
	
	/**
	 * Holds the store name and the container for the store's staff rows.
	 */
	public static class StoreViewHolder extends RecyclerView.ViewHolder {

		public TextView storeView;
		public LinearLayout staffLayout;

		public StoreViewHolder(View itemView) {
			super(itemView);
			storeView = (TextView) itemView.findViewById(R.id.store);
			staffLayout = (LinearLayout) itemView.findViewById(R.id.layout_staff);
	    }
	}

	/**
	 * Fills the layout with one row per staff member; tapping a row's number opens the dialer.
	 */
	@SuppressLint("InflateParams") private void bindStaffList(LinearLayout staffLayout, List<Staff> staffList) {
		// A recycled holder still holds the previous store's rows; without this the rows of both
		// stores would pile up.
		staffLayout.removeAllViews();
		
		for (final Staff staff : staffList) {
			// Inflated with no parent, so the XML root's layout params are not applied (hence the
			// SuppressLint), and addView later gives default ones.
			View view = LayoutInflater.from(context).inflate(R.layout.item_agent, null);
			CircleImageView icon = (CircleImageView) view.findViewById(R.id.icon);
			TextView name = (TextView) view.findViewById(R.id.name);
			TextView mobile = (TextView) view.findViewById(R.id.mobile);
			
			// The logo shows while the icon loads and also when loading fails.
			icon.setDefaultImageResId(R.drawable.logo_rectangle);
			icon.setErrorImageResId(R.drawable.logo_rectangle);
			ImageLoader mImageLoader = RequestManager2.getInstance().getImageLoader();
			icon.setImageUrl(staff.getIconurl(), mImageLoader);
			
			String agentName = staff.getAgentname();
			// Only the string "1" marks a member as off work; for example agentname "X" becomes
			// "X(" + off_work text + ")".
			if ("1".equals(staff.getOffwork())) {
				agentName += "(" + context.getString(R.string.off_work) + ")";
			}
			name.setText(agentName);
			// The number is followed by the wechat_as_same text in parentheses.
			mobile.setText(staff.getMobile() + "(" + context.getString(R.string.wechat_as_same) + ")");
			LinearLayout layoutMobile = (LinearLayout) view.findViewById(R.id.layout_mobile);
			// The whole layout_mobile row responds to a tap, not only the number text.
			layoutMobile.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL);
					Uri data = Uri.parse("tel:" + staff.getMobile());
					intent.setData(data);
					context.startActivity(intent);
				}
			});
			
			staffLayout.addView(view);
		}
	}
}
