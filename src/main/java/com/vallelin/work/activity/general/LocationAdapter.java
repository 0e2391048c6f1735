/*
 * Lists location choices, each a map keyed "location", optional "address" and "pos", and turns a
 * tap into a local "LOCATION_SELECT" broadcast that carries those values. setCity stores the
 * current city, which is attached to the broadcast only when it differs from the chosen location's
 * name. After sending, the adapter finishes the hosting Activity, so any receiver must already be
 * registered before the tap.
 */
package com.vallelin.work.activity.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationAdapter extends RecyclerView.Adapter {

    private ArrayList<HashMap<String, String>> locations;
    /**
     * Starts empty rather than null, so before setCity is called the comparison below still runs
     * and adds "city" unless the location name is also empty.
     */
    private String city = "";

    public LocationAdapter(ArrayList<HashMap<String, String>> locations) {
        this.locations = locations;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return inflateViewHolder(viewGroup, i);
    }

    public LocationViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_location, viewGroup, false);

        return new LocationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindLocation((LocationViewHolder)viewHolder, i);
    }

    public void bindLocation(LocationViewHolder holder, int i) {
        final HashMap<String, String> item = locations.get(i);

        holder.location.setText(item.get("location"));

        // The address line is hidden when the map has no "address" key; both branches set
        // visibility because recycled rows keep the previous state.
        if (item.containsKey("address")) {
            holder.address.setText(item.get("address"));
            holder.address.setVisibility(View.VISIBLE);
        } else {
            holder.address.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("LOCATION_SELECT");

                // Picking a row whose name equals the stored city leaves out the "city" extra; a
                // null city also leaves it out.
                if (city != null && !city.equals(item.get("location"))) {
                    intent.putExtra("city", city);
                }

                intent.putExtra("location", item.get("location"));
                // A missing "address" or "pos" key yields a null extra, so receivers must tolerate
                // absent values.
                intent.putExtra("address", item.get("address"));
                intent.putExtra("pos", item.get("pos"));

                LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);

                Context context = view.getContext();
                // Finishing only happens when the view's context is an Activity; otherwise the
                // broadcast is sent and the screen stays open.
                if (context instanceof Activity) {
                    ((Activity)context).finish();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public TextView location;
        public TextView address;

        public LocationViewHolder(View view) {
            super(view);

            location = (TextView) view.findViewById(R.id.location);
            address = (TextView) view.findViewById(R.id.address);
        }

    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }



}
