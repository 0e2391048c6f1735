/*
 * Binds a list of Hotel records into RecyclerView rows that show a photo, intro, type, price,
 * phone, address and distance from the user. Each bind reads the hotel at its position, and a null
 * entry shows the row's empty view instead. Tapping the phone area opens the dialer and posts the
 * number to the server through RequestManager, with code 1 and AdapterHandler as the reply target.
 * Tapping the row opens HotelMapActivity with the hotel's id. Distance is filled only when the
 * adapter's context is a HotelFilterActivity whose currentLatLng is set.
 */
package com.vallelin.work.activity.hotel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.vallelin.work.R;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.model.Hotel;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotelAdapter extends RecyclerView.Adapter<HotelAdapter.HotelViewHolder> {
    /**
     * Used for string lookups and for starting activities; its runtime class also decides whether
     * a distance can be shown.
     */
    private Context context;
    /**
     * Kept by reference, not copied, so changes the caller makes to this list show up after a
     * notify call.
     */
    private List<Hotel> hotels;
    /**
     * Receives the replies to the call reports sent by sendCall.
     */
    private AdapterHandler handler = new AdapterHandler(this);

    public HotelAdapter(Context context, List<Hotel> hotels) {
        this.context = context;
        this.hotels = hotels;
    }

    @Override
    public HotelViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hotel, viewGroup, false);
        return new HotelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HotelViewHolder viewHolder, final int position) {
        // A null entry is allowed and renders the empty placeholder instead of hotel details.
        final Hotel hotel = this.hotels.get(position);
        if (hotel == null) {
            viewHolder.infoLayout.setVisibility(View.GONE);
            viewHolder.emptyView.setVisibility(View.VISIBLE);
            return;
        }

        // Both visibilities are set on every bind because holders are recycled: a holder that last
        // showed the empty view must be switched back.
        viewHolder.infoLayout.setVisibility(View.VISIBLE);
        viewHolder.emptyView.setVisibility(View.GONE);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // Type 0 gets the hotel_daily placeholder and any other type the general one, used both
        // while loading and on error.
        if (hotel.getType() == 0) {
            viewHolder.photo.setDefaultImageResId(R.drawable.hotel_daily);
            viewHolder.photo.setErrorImageResId(R.drawable.hotel_daily);
        } else {
            viewHolder.photo.setDefaultImageResId(R.drawable.hotel);
            viewHolder.photo.setErrorImageResId(R.drawable.hotel);
        }
        // A photoid of 0 or less means no photo. The call is still made with an empty URL so that
        // a recycled holder is rebound too.
        if (hotel.getPhotoid() > 0) {
            viewHolder.photo.setImageUrl(hotel.getUrl(), imageLoader);
        } else {
            viewHolder.photo.setImageUrl("", imageLoader);
        }
        viewHolder.intro.setText(hotel.getIntro());
        viewHolder.type.setText(hotel.getTypestr());
        String textPrice = this.context.getString(R.string.sign_yuan) + " " + hotel.getPrice();
        viewHolder.price.setText(textPrice);
        viewHolder.mobile.setText(hotel.getMobile());
        // A new listener is created on each bind and captures this hotel, so a recycled holder
        // dials the hotel it currently shows.
        viewHolder.mobileLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final Intent i = new Intent("android.intent.action.DIAL");
                i.setData(Uri.parse("tel:" + hotel.getMobile()));
                // The context is not guaranteed to be an Activity, and starting an activity from a
                // non-Activity context requires NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HotelAdapter.this.context.startActivity(i);
                // The number is reported after the dialer is launched, whether or not a call is
                // made.
                HotelAdapter.this.sendCall(hotel.getMobile());
            }
        });
        viewHolder.address.setText(hotel.getAddress());
        // Stays empty, which clears the distance view, when pos has no comma after its first
        // character, does not split into exactly two parts, the context is not a
        // HotelFilterActivity, or no location is known yet.
        String distanceText = "";
        if (TextUtils.indexOf(hotel.getPos(), ",") > 0) {
            String[] components = hotel.getPos().split(",");
            if (components.length == 2) {
                // pos is "longitude,latitude", so the second part is passed as latitude.
                LatLng llc = new LatLng(Double.parseDouble(components[1]), Double.parseDouble(components[0]));
                if (this.context instanceof HotelFilterActivity) {
                    LatLng currentLocation = ((HotelFilterActivity)this.context).currentLatLng;
                    if (currentLocation != null) {
                        // Distance in metres. Examples: 1234 gives "1.2km", 8 gives "0.01km", 0
                        // gives an empty string.
                        double rawDistance = DistanceUtil.getDistance(llc, currentLocation);
                        if (rawDistance > 0.0) {
                            if (rawDistance >= 100.0) {
                                DecimalFormat df = new DecimalFormat("#0.0");
                                distanceText = df.format(rawDistance / 1000.0) + "km";
                            }
                            else if (rawDistance <= 10.0) {
                                distanceText = "0.01km";
                            }
                            else {
                                DecimalFormat df2 = new DecimalFormat("#0.00");
                                // Between 10 and 100 m, two decimals are used and trailing zeros
                                // are removed: 98 m gives 0.098, formatted as "0.10" and shown as
                                // "0.1km", while 50 m stays "0.05km".
                                distanceText = df2.format(rawDistance / 1000.0).replaceAll("0+?$", "") + "km";
                            }
                        }
                    }
                }
            }
        }
        viewHolder.distance.setText(distanceText);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Intent intent = new Intent(HotelAdapter.this.context, HotelMapActivity.class);
                // HotelMapActivity reads this "hotelid" extra to preselect and centre this hotel's
                // marker.
                intent.putExtra("hotelid", hotel.getHotelid());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                HotelAdapter.this.context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Null placeholder entries are counted as rows.
        return this.hotels.size();
    }

    @Override
    public long getItemId(final int position) {
        return super.getItemId(position);
    }

    // 向服务器上报拨打的电话号码
    private void sendCall(final String mobile) {
        String url = ApiUrls.buildApiUrl("/hotel/call.php", "");
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        RequestManager.getInstance().postForm(url, 1, handler, params);
    }

    /**
     * Static, with only a weak reference, so a pending request does not keep the adapter, and
     * through it the context, alive.
     */
    private static class AdapterHandler extends Handler {
        private final WeakReference<HotelAdapter> adapter;

        public AdapterHandler(HotelAdapter adapter) {
            this.adapter = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            // The adapter may already be collected when a late reply arrives.
            if (this.adapter.get() == null) {
                return;
            }
            final int what = msg.what;
        }
    }

    /**
     * Looks up each row view once at creation so binding does not search the layout again.
     */
    public class HotelViewHolder extends RecyclerView.ViewHolder {
        public View emptyView;
        public LinearLayout infoLayout;
        public RelativeLayout photoLayout;
        public MyNetworkImageView photo;
        public TextView intro;
        public TextView type;
        public TextView price;
        public TextView address;
        public TextView distance;
        public LinearLayout mobileLayout;
        public TextView mobile;

        public HotelViewHolder(final View view) {
            super(view);
            this.infoLayout = (LinearLayout) view.findViewById(R.id.layout_info);
            this.photoLayout = (RelativeLayout) view.findViewById(R.id.layout_photo);
            this.photo = (MyNetworkImageView) view.findViewById(R.id.photo);
            this.intro = (TextView) view.findViewById(R.id.intro);
            this.type = (TextView) view.findViewById(R.id.type);
            this.address = (TextView) view.findViewById(R.id.address);
            this.distance = (TextView) view.findViewById(R.id.distance);
            this.price = (TextView) view.findViewById(R.id.price);
            this.mobileLayout = (LinearLayout) view.findViewById(R.id.layout_mobile);
            this.mobile = (TextView) view.findViewById(R.id.mobile);
            this.emptyView = view.findViewById(R.id.empty);
        }
    }
}
