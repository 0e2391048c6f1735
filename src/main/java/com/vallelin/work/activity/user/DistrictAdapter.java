/*
 * Shows districts as rows and, on a tap, saves the chosen district as one of the user's three
 * stored places. getItemViewType takes typeMod from the hosting activity's intent and compares
 * each district id with field 4 of the matching stored place string; the matching row gets the
 * selected layout. A click posts the city and district ids to USER_INFO_UPDATE and immediately
 * broadcasts POSITION_SELECTED with the city and district names. When the reply reaches MyHandler,
 * placeModComelete writes the six-part place string to SharePreferenceUtil and broadcasts
 * DISTRICT_SELECTED. Between the click and the reply, mType and mPosition hold the click's state.
 */
package com.vallelin.work.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.model.District;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.SharePreferenceUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DistrictAdapter extends RecyclerView.Adapter<DistrictAdapter.ViewHolder> {
    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView district;

        public ViewHolder(View view) {
            super(view);
            district = (TextView) view.findViewById(R.id.place);
        }
    }

    /**
     * Adds no members; its own class only tags holders built from the selected-row layout.
     */
    public class ViewHolderSelected extends ViewHolder {
        public ViewHolderSelected(View itemView) {
            super(itemView);
        }
    }

    private Context             mContext;
    private ArrayList<District> mDistrictList;

    /**
     * MyHandler keeps only a weak reference to this adapter, so a pending reply does not hold the
     * adapter strongly.
     */
    private MyHandler mHandler = new MyHandler(this);
    private   int TYPE = 0;
    private int TYPE_SELECFTED = 1;
    /**
     * Set from the intent's typeMod both in getItemViewType and on each click. With 0 or any value
     * other than 1, 2 or 3, placeMod sends nothing and no row is selected.
     */
    private int mType = 0;  // 1：家乡; 2：现居; 3：Wish
    /**
     * Row index of the most recent click, read by placeModComelete when the server reply comes
     * back.
     */
    private int mPosition;

    public DistrictAdapter(Context context, ArrayList<District> districtList) {
        mContext = context;
        mDistrictList = districtList;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        // viewType is whatever getItemViewType returned for the row. A value other than TYPE or
        // TYPE_SELECFTED leaves the holder null.
        if (viewType == TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_place, parent, false);
            viewHolder = new ViewHolder(view);
        } else if (viewType == TYPE_SELECFTED) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_place_selected, parent, false);
            viewHolder = new ViewHolderSelected(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.district.setText(mDistrictList.get(position).getName());
        // The listener captures the position passed to this bind, so it refers to the row index at
        // the time of the last bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getContext() instanceof Activity) {
                    Activity activity = (Activity) v.getContext();
                    String cityid = activity.getIntent().getStringExtra("cityid");
                    String didtrictid = mDistrictList.get(position).getDistrictid();
                    // mType and mPosition are stored before the request is queued, so the later
                    // reply knows which place field and which row to save.
                    mType = activity.getIntent().getIntExtra("typeMod", 0);
                    mPosition = position;

                    // Only queues the request; the result arrives later on mHandler, and the code
                    // below runs without waiting for it.
                    placeMod(cityid, didtrictid);

                    String cityname = activity.getIntent().getStringExtra("cityname");
                    // ProvinceActivity finishes on this action, while DistrictActivity ignores it.
                    // For example, cityname "CityA" and district "DistB" give the extra "CityA
                    // DistB".
                    Intent intent = new Intent();
                    intent.setAction("POSITION_SELECTED");
                    intent.putExtra("position", cityname + " " + mDistrictList.get(position).getName());
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDistrictList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Stays empty unless mType is 1, 2 or 3, so every row then returns TYPE.
        String[] arr = {};

        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            // Re-read on every call, and the stored place string is also fetched from preferences
            // for every row.
            mType = activity.getIntent().getIntExtra("typeMod", 0);
        }
        if (mType == 1) {
            SharePreferenceUtil instance = SharePreferenceUtil.getInstance(mContext, "user");
            arr = instance.getHometownstr().split("_");
        } else if (mType == 2) {
            SharePreferenceUtil instance = SharePreferenceUtil.getInstance(mContext, "user");
            arr = instance.getCurrentplacestr().split("_");
        } else if (mType == 3) {
            SharePreferenceUtil instance = SharePreferenceUtil.getInstance(mContext, "user");
            arr = instance.getWishplacestr().split("_");
        }

        // Stored strings have the form quname_type_cityid_cityname_districtid_districtname, so
        // index 4 is the district id. For example, "A_0_11_B_22_C" gives arr[4] = "22". An empty
        // stored string splits to a single element and fails this length check.
        if (arr.length >= 5) {
            String districtid = arr[4];
            if (mDistrictList.get(position).getDistrictid().equals(districtid)) return TYPE_SELECFTED;
        }

        return TYPE;
    }


    /**
     * Posts cityid and districtid to USER_INFO_UPDATE, with the field argument hometown,
     * currentplace or wishplace chosen by mType. The code 0 passed here is the case that MyHandler
     * routes to placeModComelete.
     */
    private void placeMod(String cityid, String districtid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("cityid", cityid);
        map.put("districtid", districtid);

        if (mType == 1) {
            ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.USER_INFO_UPDATE, "field=hometown"), 0, mHandler, map);
        } else if (mType == 2) {
            ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.USER_INFO_UPDATE, "field=currentplace"), 0, mHandler, map);
        } else if (mType == 3) {
            ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.USER_INFO_UPDATE, "field=wishplace"), 0, mHandler, map);
        }
    }

    private void placeModComelete(String obj) {
        try {
            JSONObject json = new JSONObject(obj);
            int ret = json.getInt("ret");
            // ret 1 means the update was accepted. With ret 0, only the reasons "cityid empty" and
            // "districtid empty" produce a toast; any other ret or reason is ignored. Malformed
            // JSON is caught and printed.
            if (ret == 1) {
                if (mContext instanceof Activity) {
                    Activity activity = (Activity) mContext;
                    String quname = activity.getIntent().getStringExtra("quname");
                    int type = activity.getIntent().getIntExtra("type", 0);
                    String cityid = activity.getIntent().getStringExtra("cityid");
                    String cityname = activity.getIntent().getStringExtra("cityname");
                    // Reads the row at mPosition, so the district saved is the one from the most
                    // recent click.
                    String districtid = mDistrictList.get(mPosition).getDistrictid();
                    String districtname = mDistrictList.get(mPosition).getName();

                    // Builds the underscore-joined format that both adapters split in
                    // getItemViewType. A missing string extra appears as "null" and a missing type
                    // as 0.
                    String placeStr = quname + "_" + String.valueOf(type) + "_" + cityid + "_" + cityname + "_" + districtid + "_" + districtname;

                    // 保存用户省市区信息
                    if (mType == 1) {
                        SharePreferenceUtil instance = SharePreferenceUtil.getInstance(mContext, "user");
                        instance.setHometownstr(placeStr);
                    } else if (mType == 2) {
                        SharePreferenceUtil instance = SharePreferenceUtil.getInstance(mContext, "user");
                        instance.setCurrentplacestr(placeStr);
                    } else if (mType == 3) {
                        SharePreferenceUtil instance = SharePreferenceUtil.getInstance(mContext, "user");
                        instance.setWishplacestr(placeStr);
                    }

                    // Sent only after the preference is written, so DistrictActivity and
                    // ProvinceActivity close with the new place already stored.
                    Intent intent = new Intent();
                    intent.setAction("DISTRICT_SELECTED");
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                    broadcastManager.sendBroadcast(intent);
                }
            } else if (ret == 0) {
                String reason = json.getString("reason");
                if (reason.equals("cityid empty")) {
                    Toast.makeText(mContext, mContext.getString(R.string.city_empty), Toast.LENGTH_SHORT).show();
                } else if (reason.equals("districtid empty")) {
                    Toast.makeText(mContext, mContext.getString(R.string.district_empty), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A static class holding a weak reference, so it keeps no strong reference to the adapter.
     * Messages that arrive after the adapter has been collected are dropped by the null check.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<DistrictAdapter> mAdapter;

        public MyHandler(DistrictAdapter activity) {
            mAdapter = new WeakReference<DistrictAdapter>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mAdapter.get() != null) {
                switch (msg.what) {
                    // msg.obj is cast to String as the response body; an object of another type
                    // would throw a ClassCastException here.
                    case 0: {
                        mAdapter.get().placeModComelete((String) msg.obj);
                        break;
                    }
                    default:
                        break;

                }
            }
        }
    }
}
