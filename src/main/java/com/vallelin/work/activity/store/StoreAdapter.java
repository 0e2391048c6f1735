/*
 * Lists stores in a RecyclerView, each row showing an icon, a labelled name, the address and,
 * where it can be worked out, the distance from the user. The distance is computed only when the
 * context is a StoreActivity whose currentLatLng is set; otherwise the field is left blank.
 * Tapping a row opens StoreDetailActivity with the whole Store as a serializable extra, so that
 * screen can bind it without fetching. Creation and binding go through createStoreViewHolder and
 * bindStore.
 */
package com.vallelin.work.activity.store;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.vallelin.work.R;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.model.Store;
import com.vallelin.work.util.RequestManager2;

import java.text.DecimalFormat;
import java.util.List;

public class StoreAdapter extends RecyclerView.Adapter {
	private Context context;
	private List<Store> stores;
	
	public StoreAdapter(Context context, List<Store> stores) {
		this.context = context;
		this.stores = stores;
	}

	public static class StoreViewHolder extends RecyclerView.ViewHolder {
		public MyNetworkImageView avatar;
		public TextView nameView;
		public TextView distanceView;
		public TextView addressView;
		public LinearLayout agentListLayout;
		
		public StoreViewHolder(View v) {
			super(v);
			avatar = (MyNetworkImageView) v.findViewById(R.id.icon);
			nameView = (TextView) v.findViewById(R.id.name);
			distanceView = (TextView) v.findViewById(R.id.distance);
			addressView = (TextView) v.findViewById(R.id.address);
			agentListLayout = (LinearLayout) v.findViewById(R.id.agent_list);
		}
	}

	@Override
	public int getItemCount() {
		return stores.size();
	}
	
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		StoreViewHolder storeViewHolder = (StoreViewHolder) holder;
		bindStore(storeViewHolder, position);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createStoreViewHolder(parent, viewType);
	}
	
	public StoreViewHolder createStoreViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_store, parent, false);
		StoreViewHolder storeViewHolder = new StoreViewHolder(view);
		return storeViewHolder;
	}
	
	public void bindStore(StoreViewHolder storeViewHolder, int position) {
		final Store store = stores.get(position);
		
		storeViewHolder.avatar.setDefaultImageResId(R.drawable.logo_rectangle);
		storeViewHolder.avatar.setErrorImageResId(R.drawable.logo_rectangle);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // When getIcon() is "0" the icon URL is not used and an empty URL is passed instead. A
        // null icon value would throw here.
        if(!store.getIcon().equals("0"))
            storeViewHolder.avatar.setImageUrl(store.getIconurl(),imageLoader);
		else
			storeViewHolder.avatar.setImageUrl("",imageLoader);

		String name = context.getString(R.string.store_name) + "(" + store.getName() + ")";
		storeViewHolder.nameView.setText(name);
		storeViewHolder.addressView.setText(store.getAddress());
		
		String distance = "";
		// pos is read as "longitude,latitude". The comma must not be the first character, and
		// split must give exactly two parts: a trailing comma gives one part, because split drops
		// trailing empty strings. The two values are swapped into LatLng(latitude, longitude).
		if (TextUtils.indexOf(store.getPos(), ",") > 0) {
			String[] parts = store.getPos().split(",");
			if (parts.length == 2) {
				LatLng pos = new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0]));
				if (context instanceof StoreActivity) {
					LatLng currentLatLng = ((StoreActivity) context).currentLatLng;
					if (currentLatLng != null) {
						double dis = DistanceUtil.getDistance(pos, currentLatLng);
						// A distance of zero leaves the text empty.
						if (dis > 0) {
							// From 100 m up the distance is shown in kilometres to one decimal, so
							// 1234 m becomes "1.2km".
							if (dis >= 100) {
								distance = new DecimalFormat("#0.0").format(dis / 1000) + "km";
							} else if (dis <= 10) {
								// Any distance up to 10 m is shown as 0.01km.
								distance = "0.01km";
							} else {
								// Between 10 and 100 m the value gets two decimals, and the regex
								// strips a trailing zero. For example, 60 m gives "0.06km", and a
								// value that rounds to "0.10" becomes "0.1km".
								distance = new DecimalFormat("#0.00").format(dis / 1000)
										.replaceAll("0+?$", "") + "km";
							}
						}
					}
				}
			}
		}
		// The text is set even when it is "", so a recycled row never keeps an earlier store's
		// distance.
		storeViewHolder.distanceView.setText(distance);
		storeViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, StoreDetailActivity.class);
				intent.putExtra("store", store);
				// NEW_TASK lets startActivity work even when context is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
	}
}
