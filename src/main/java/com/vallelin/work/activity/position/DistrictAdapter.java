/*
 * Shows districts in a RecyclerView, gives the district stored in user preferences for the current
 * mode a separate "selected" layout, and on a tap sends the chosen city and district to the
 * server. The mode is the host activity's "typeMod" extra: 1, 2 and 3 pick the hometown, current
 * place or wish place preference, and any other value neither marks a row nor sends anything. A
 * tap records clickedPosition, broadcasts POSITION_SELECTED and posts an update whose reply
 * returns through UpdateHandler as what 0. On ret 1, handleUpdateResponse writes an
 * underscore-joined place string back to preferences and broadcasts DISTRICT_SELECTED.
 * getItemViewType reads part 4 of that same string, so the written and read formats must stay
 * aligned.
 */
package com.vallelin.work.activity.position;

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
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.model.District;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DistrictAdapter extends RecyclerView.Adapter {

    /**
     * Rows are read from this list by position. It is kept as passed in, not copied.
     */
    private ArrayList<District> districts;
    private Context context;
    /**
     * Index of the last tapped row, set by the click listener and read when the server reply
     * arrives to rebuild the stored place string. A second tap before the first reply lands
     * changes which district that reply saves.
     */
    private int clickedPosition;
    /**
     * Handler() binds to the Looper of the constructing thread, so the adapter has to be created
     * on a thread with a Looper, normally the main thread, for replies to be delivered there.
     */
    private UpdateHandler handler = new UpdateHandler(this);

    /**
     * These two codes are returned by getItemViewType and matched in createDistrictHolder.
     */
    private int normalViewType = 0;
    private int selectedViewType = 1;

    /**
     * Copied from the activity's "typeMod" extra both when a view type is computed and on each
     * tap. saveDistrict and handleUpdateResponse then branch on it.
     */
    private int typeMod = 0;

    public DistrictAdapter(Context context, ArrayList<District> districts) {
        this.context = context;
        this.districts = districts;
    }

    /**
     * Static, and holding the adapter only weakly, so pending network replies do not keep the
     * adapter alive. A reply that arrives after the adapter is collected is dropped.
     */
    private static class UpdateHandler extends Handler {

        private final WeakReference<DistrictAdapter> adapterRef;

        public UpdateHandler(DistrictAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            if (adapterRef.get() == null) {
                return;
            }
            // Only what 0 is handled, matching the request code saveDistrict passes to postForm.
            switch (msg.what) {
                case 0:
                    adapterRef.get().handleUpdateResponse((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    public class DistrictHolder extends RecyclerView.ViewHolder {

        public TextView placeView;

        public DistrictHolder(View view) {
            super(view);
            placeView = (TextView) view.findViewById(R.id.place);
        }
    }

    /**
     * Picks the layout from viewType: the plain row for normalViewType, the selected row for
     * selectedViewType, and null for anything else. Both holder types look up the same R.id.place
     * TextView.
     */
    public DistrictHolder createDistrictHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == normalViewType) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_place, parent, false);
            return new DistrictHolder(view);
        } else if (viewType == selectedViewType) {
            view = LayoutInflater.from(context).inflate(R.layout.item_place_selected, parent, false);
            return new SelectedDistrictHolder(view);
        } else {
            return null;
        }
    }

    /**
     * Adds nothing to DistrictHolder; its type alone marks a row built from the selected layout.
     */
    public class SelectedDistrictHolder extends DistrictHolder {

        public SelectedDistrictHolder(View view) {
            super(view);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createDistrictHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createDistrictHolder only returns DistrictHolder or its subclass.
        bindDistrict((DistrictAdapter.DistrictHolder) holder, position);
    }

    public void bindDistrict(DistrictHolder holder, int position) {
        final District district = districts.get(position);
        holder.placeView.setText(district.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The city id, city name and mode come from the launching intent, so the tap does
                // nothing unless the view's context is an Activity.
                if (view.getContext() instanceof Activity) {
                    Activity activity = (Activity) view.getContext();
                    String cityid = activity.getIntent().getStringExtra("cityid");
                    String districtid = district.getDistrictid();
                    typeMod = activity.getIntent().getIntExtra("typeMod", 0);
                    // Records the bind-time position so handleUpdateResponse can find this
                    // district again once the server replies.
                    clickedPosition = position;

                    // The request only goes out here. POSITION_SELECTED below is broadcast without
                    // waiting for the reply, whereas DISTRICT_SELECTED waits for a successful one.
                    saveDistrict(cityid, districtid);

                    String cityname = activity.getIntent().getStringExtra("cityname");
                    // For example, cityname "X" and district "Y" give "X Y". A missing cityname
                    // extra gives "null Y".
                    String position_name = cityname + " " + district.getName();
                    Intent intent = new Intent();
                    intent.setAction("POSITION_SELECTED");
                    intent.putExtra("position", position_name);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return districts.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Runs for every row and re-reads both the mode and the stored preference string each time.
     */
    @Override
    public int getItemViewType(int position) {
        String storedDistrictId = null;
        String[] placeParts = new String[0];

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            typeMod = activity.getIntent().getIntExtra("typeMod", 0);
        }

        if (typeMod == 1) {
            placeParts = UserPrefs.getInstance(context, "user").getHometownstr().split("_");
        } else if (typeMod == 2) {
            placeParts = UserPrefs.getInstance(context, "user").getCurrentplacestr().split("_");
        } else if (typeMod == 3) {
            placeParts = UserPrefs.getInstance(context, "user").getWishplacestr().split("_");
        }
        // the stored place string holds the district id at index 4
        if (placeParts.length >= 5) {
            // For example, "P_2_c1_City_d7_Dist" splits into six parts, and part 4 is "d7", so
            // only the row whose district id equals "d7" gets the selected layout.
            storedDistrictId = placeParts[4];
            if (districts.get(position).getDistrictid().equals(storedDistrictId)) {
                return selectedViewType;
            }
        }
        return normalViewType;
    }

    /**
     * Posts cityid and districtid as a form to userinfo_update.php, with the query field=hometown,
     * currentplace or wishplace chosen by typeMod. Request code 0 sends the reply to
     * UpdateHandler. Any other mode makes no request.
     */
    private void saveDistrict(String cityid, String districtid) {
        String queryInfo;
        String fieldname;
        Map<String, String> params = new HashMap<>();

        if (typeMod == 1) {
            fieldname = "hometown";
            queryInfo = "field=" + fieldname;
            params.put("cityid", cityid);
            params.put("districtid", districtid);

            RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/user/userinfo_update.php", queryInfo),
                    0, handler, params);
        } else if (typeMod == 2) {
            fieldname = "currentplace";
            queryInfo = "field=" + fieldname;
            params.put("cityid", cityid);
            params.put("districtid", districtid);

            RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/user/userinfo_update.php", queryInfo),
                    0, handler, params);
        } else if (typeMod == 3) {
            fieldname = "wishplace";
            queryInfo = "field=" + fieldname;
            params.put("cityid", cityid);
            params.put("districtid", districtid);

            RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/user/userinfo_update.php", queryInfo),
                    0, handler, params);
        }
    }

    private void handleUpdateResponse(String jsonData) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // getInt throws when "ret" is missing or not a number. The catch below only prints the
            // stack trace, so nothing is shown to the user.
            int ret = jsonObject.getInt("ret");
            if (ret == 1) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    String prov = activity.getIntent().getStringExtra("quname");
                    int type = activity.getIntent().getIntExtra("type", 0);
                    String cityid = activity.getIntent().getStringExtra("cityid");
                    String city = activity.getIntent().getStringExtra("cityname");
                    // Uses clickedPosition, not the reply, to decide which district is saved.
                    String districtid = districts.get(clickedPosition).getDistrictid();
                    String district = districts.get(clickedPosition).getName();
                    // With quname "P", type 2, cityid "c1", cityname "City", district id "d7" and
                    // name "Dist", this yields "P_2_c1_City_d7_Dist". Part 0 is what
                    // ProvinceAdapter compares, and part 4 is what getItemViewType here compares.
                    String address = prov + "_" + String.valueOf(type) + "_" + cityid + "_" + city + "_" + districtid + "_" + district;
                    if (typeMod == 1) {
                        UserPrefs.getInstance(context, "user").setHometownstr(address);
                    } else if (typeMod == 2) {
                        UserPrefs.getInstance(context, "user").setCurrentplacestr(address);
                    } else if (typeMod == 3) {
                        UserPrefs.getInstance(context, "user").setWishplacestr(address);
                    }
                    Intent intent = new Intent();
                    intent.setAction("DISTRICT_SELECTED");
                    // Sent only after the preference is written, so a receiver that reads the
                    // preference sees the new place.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } else if (ret == 0) {
                // Only these two reasons show a message. Any other reason, and any ret other than
                // 0 or 1, is silent.
                String reason = jsonObject.getString("reason");
                if (reason.equals("cityid empty")) {
                    Toast.makeText(context, context.getString(R.string.city_empty), Toast.LENGTH_SHORT).show();
                } else if (reason.equals("districtid empty")) {
                    Toast.makeText(context, context.getString(R.string.district_empty), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
