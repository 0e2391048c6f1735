/*
 * Shows a list of cities and turns a tap into the app-wide city choice; each row is a map read by
 * the keys "cityname" and "cityid". A tap saves both values through UserPrefs under the name
 * "user", then sends a local "CITY_SELECT" broadcast so other screens can react, and only then
 * closes the hosting screen.
 */
package com.vallelin.work.activity.job;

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
import com.vallelin.work.util.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityViewHolder> {

    /**
     * Held by reference, so the adapter shows the caller's own list; changes to it appear only
     * after a notify call on the adapter.
     */
    private ArrayList<HashMap<String, String>> cities;

    public CityAdapter(ArrayList<HashMap<String, String>> cities) {
        this.cities = cities;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false);
        return new CityViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CityViewHolder holder, int position) {
        final HashMap<String, String> city = cities.get(position);
        holder.cityText.setText(city.get("cityname"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are saved before the broadcast is sent, so a receiver that reads
                // UserPrefs gets the new city name and its id together.
                UserPrefs.getInstance(v.getContext(), "user").setCityName(city.get("cityname"));
                UserPrefs.getInstance(v.getContext(), "user").setCityid(city.get("cityid"));
                Intent intent = new Intent();
                intent.setAction("CITY_SELECT");
                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
                Context context = v.getContext();
                // The row's context is normally the hosting screen. The check avoids a failed cast
                // when it is some other context, and in that case the screen stays open.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    activity.finish();
                }
            }
        });
    }

    public class CityViewHolder extends RecyclerView.ViewHolder {

        public TextView cityText;

        public CityViewHolder(View v) {
            super(v);
            cityText = (TextView) v.findViewById(R.id.city);
        }
    }
}
