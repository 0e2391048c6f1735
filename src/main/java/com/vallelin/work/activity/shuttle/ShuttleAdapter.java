/*
 * Lists Baidu map POIs with their name and address. A tapped POI is reported through
 * LocalBroadcastManager instead of a callback, so any screen registered for POI_SELECT receives it
 * without holding the adapter. The adapter keeps the caller's list by reference, and the broadcast
 * is sent with the tapped view's context.
 */
package com.vallelin.work.activity.shuttle;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.vallelin.work.R;

import java.util.List;

/**
 * Places found around the user or by the keyword search on the shuttle screen. Tapping a row
 * broadcasts "POI_SELECT" with the place's name, address and position ("lng,lat"), which
 * ShuttleDetailActivity takes as the pick-up point.
 */
public class ShuttleAdapter extends RecyclerView.Adapter<ShuttleAdapter.PoiViewHolder> {

    /**
     * The caller's list; getItemCount and binding read it live, so the owner must notify after
     * changing it.
     */
    private List<PoiInfo> pois;

    public ShuttleAdapter(List<PoiInfo> pois) {
        this.pois = pois;
    }

    @Override
    public PoiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_location, parent, false);
        return new PoiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PoiViewHolder holder, int position) {
        // Final so the listener sends the POI bound now; a recycled row gets a new listener on
        // each bind.
        final PoiInfo poi = pois.get(position);
        holder.location.setText(poi.name);
        holder.address.setText(poi.address);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No component is set, so delivery depends only on receivers registered for
                // POI_SELECT with the local manager.
                Intent intent = new Intent();
                intent.setAction("POI_SELECT");
                intent.putExtra("location", poi.name);
                intent.putExtra("address", poi.address);
                // Positions are "longitude,latitude", as the store positions are.
                String pos = "";
                // A POI without coordinates is still broadcast, with an empty position that
                // receivers must accept. For example, longitude 116.40 and latitude 39.91 give
                // "116.4,39.91".
                if (poi.location != null) {
                    pos = poi.location.longitude + "," + poi.location.latitude;
                }
                intent.putExtra("position", pos);
                // Local broadcast: only receivers in this app process see the selection.
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return pois.size();
    }

    public static class PoiViewHolder extends RecyclerView.ViewHolder {
        public TextView location;
        public TextView address;

        public PoiViewHolder(View view) {
            super(view);
            location = (TextView) view.findViewById(R.id.location);
            address = (TextView) view.findViewById(R.id.address);
        }
    }
}
