/*
 * Shows candidate places as rows, with the address line only on rows that have one. Tapping a row
 * sends a local "LOCATION_SELECT" broadcast with the display text and the row's "pos" coordinates,
 * then finishes the hosting activity. Rows after index 1 have the city name put in front of their
 * text.
 */
package com.vallelin.work.activity.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PostLocationAdapter extends RecyclerView.Adapter<PostLocationAdapter.ViewHolder> {

    private ArrayList<HashMap<String, String>> mLocationList;
    /**
     * Stays empty until setCity is called. Without a city, every row is sent without a prefix.
     */
    private String mCity = "";

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView location;
        public TextView address;

        public ViewHolder(View view) {
            super(view);
            location = (TextView)view.findViewById(R.id.location);
            address = (TextView)view.findViewById(R.id.address);
        }
    }

    public PostLocationAdapter(ArrayList<HashMap<String, String>> locationList) {
        mLocationList = locationList;
    }

    public void setCity(String city) {
        mCity = city;
    }


    // 创建新View，被LayoutManager所调用
    public PostLocationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new PostLocationAdapter.ViewHolder(view);
    }

    // 将数据与界面进行绑定的操作
    @Override
    public void onBindViewHolder(final PostLocationAdapter.ViewHolder holder, final int position) {

        HashMap<String, String> map = mLocationList.get(position);
        holder.location.setText(map.get("location"));
        // Only point-of-interest rows carry an address key. The placeholder and city rows hide the
        // address view with GONE.
        if(map.containsKey("address")) {
            holder.address.setText(map.get("address"));
            holder.address.setVisibility(View.VISIBLE);
        } else
            holder.address.setVisibility(View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String location;
                // Indexes 0 and 1 are the placeholder and city rows, so only later rows get the
                // prefix. For example, city "A" and place "B" give "A•B".
                if(!TextUtils.isEmpty(mCity) && position > 1) {
                    location = mCity+"•"+mLocationList.get(position).get("location");
                } else {
                    location = mLocationList.get(position).get("location");
                }
                Intent intent = new Intent();
                intent.setAction("LOCATION_SELECT");
                intent.putExtra("location", location);
                intent.putExtra("pos", mLocationList.get(position).get("pos"));
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(v.getContext());
                localBroadcastManager.sendBroadcast(intent);
                Context context = v.getContext();
                // The screen is finished only when the row's context is an Activity, so the choice
                // is made once and the picker closes.
                if(context instanceof Activity) {
                    Activity activity = (Activity)context;
                    activity.finish();
                }
            }
        });

    }

    // 返回数据的总数
    @Override
    public int getItemCount() {
        return mLocationList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

}
