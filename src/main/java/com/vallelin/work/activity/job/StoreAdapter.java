/*
 * Binds a list of Store records to rows inflated from item_store in a RecyclerView. Each bind
 * loads the store's icon through the shared Volley ImageLoader and builds the name and address
 * lines from string resources plus store fields. When the store has staff, the row shows the first
 * staff member and the call icon opens the dialer with that member's mobile number. The adapter
 * reads the caller's list directly, so the list's size and order at bind time decide what is
 * shown.
 */
package com.vallelin.work.activity.job;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.model.Staff;
import com.vallelin.work.model.Store;
import com.vallelin.work.util.MyImageLoader;

import java.util.List;

public class StoreAdapter extends RecyclerView.Adapter<StoreAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Held by reference, not copied; changes made by the owner appear only after the owner calls a
     * notify method on this adapter.
     */
    private List<Store> mStoreList;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public MyNetworkImageView icon;
        public TextView name;
        public TextView address;
        public TextView staff;
        public ImageView call;

        public ViewHolder(View v) {
            super(v);
            icon = (MyNetworkImageView)v.findViewById(R.id.icon);
            name = (TextView)v.findViewById(R.id.name);
            address = (TextView)v.findViewById(R.id.address);
            staff = (TextView)v.findViewById(R.id.staff);
            call = (ImageView)v.findViewById(R.id.call);
        }
    }

    public StoreAdapter(Context context, List<Store> storeList){
        mContext = context;
        mStoreList = storeList;
    }

    @Override
    public StoreAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_store, viewGroup, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Store store = mStoreList.get(position);

        // Default and error images are both the rectangle logo, so a missing icon and a failed
        // load fall back to the same picture.
        holder.icon.setDefaultImageResId(R.drawable.logo_rectangle);
        holder.icon.setErrorImageResId(R.drawable.logo_rectangle);
        ImageLoader mImageLoader = MyImageLoader.getInstance().getImageLoader();
        // An icon value of "0" marks a store without an icon; the empty URL is still passed so
        // that a URL left on a recycled holder is replaced.
        if (! store.getIcon().equals("0")) {
            holder.icon.setImageUrl(store.getIconurl(), mImageLoader);
        } else {
            holder.icon.setImageUrl("", mImageLoader);
        }
        String nameStr = mContext.getString(R.string.copyright) + "("+store.getName()+")";
        holder.name.setText(nameStr);
        String addressStr = mContext.getString(R.string.mail_address)
                + ":" + store.getAddress() + " " + mContext.getString(R.string.copyright);
        holder.address.setText(addressStr);
        // Only the first staff entry is used, and getStaffList must not return null here.
        if (store.getStaffList().size() > 0) {
            final Staff staff = store.getStaffList().get(0);
            String staffStr = mContext.getString(R.string.agent2) + ":" + staff.getAgentname() + staff.getMobile()
                    + "(" + mContext.getString(R.string.wechat_as_same) + ")";
            holder.staff.setText(staffStr);
            holder.call.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The DIAL action only opens the dialer with the number filled in, so the user
                    // still has to place the call.
                    Intent phoneIntent = new Intent("android.intent.action.DIAL");
                    phoneIntent.setData( Uri.parse("tel:" + staff.getMobile()));
                    mContext.startActivity(phoneIntent);
                }
            });
        } else {
            // Holders are reused, so text and listener are cleared here; without this, a store
            // with no staff would show and dial the previous row's agent.
            holder.staff.setText("");
            holder.call.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mStoreList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
