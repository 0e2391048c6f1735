/*
 * Lists cities and acts on a tap according to the hosting activity's intent extras. With "typeMod"
 * 4 it broadcasts the province and city as "POSITION_SELECTED"; otherwise "type" 0 opens
 * DistrictActivity, and any other type posts the city id to the profile field chosen by typeMod 1,
 * 2 or 3. The save reply returns through MyHandler to placeModComelete, which stores a "_"-joined
 * place string in the "user" preferences and broadcasts "DISTRICT_SELECTED". getItemViewType reads
 * the same stored strings to give the saved city the selected layout. mPosition and mType are
 * shared by the click and reply paths, so they describe the latest tap.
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
import com.vallelin.work.model.City;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.SharePreferenceUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.ViewHolder> {

	private Context mContext;
	private ArrayList<City> mCityList;
	/**
	 * The row of the latest city sent to the server; placeModComelete reads it again when the
	 * reply arrives.
	 */
	private int mPosition;
	/**
	 * A weak reference lets replies arriving after the adapter is collected be dropped; code 0
	 * goes to placeModComelete.
	 */
	private MyHandler mHandler = new MyHandler(this);

	private static class MyHandler extends Handler {
		private final WeakReference<CityAdapter> mAdapter;

		public MyHandler(CityAdapter adapter) {
			mAdapter = new WeakReference<CityAdapter>(adapter);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mAdapter.get() == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				mAdapter.get().placeModComelete((String) msg.obj);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
	 */
	private int TYPE = 0;
	private int TYPE_SELECTED = 1;
	/**
	 * Holds the host's typeMod; each getItemViewType call and each tap sets it again, and placeMod
	 * and placeModComelete use it to pick the profile field.
	 */
	private int mType = 0;
	public CityAdapter(Context context, ArrayList<City> cityList) {
		mContext = context;
		mCityList = cityList;
	}
	
	@Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ViewHolder vh = null;
		if (viewType == TYPE) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_place, parent, false);
			vh = new ViewHolder(view);
		} else if (viewType == TYPE_SELECTED) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.item_place_selected, parent, false);
			// ViewHolderSelected extends ViewHolder, so onBindViewHolder binds both the same way;
			// only the inflated layout differs.
			vh = new ViewHolderSelected(view);
		}
		return vh;
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
    	holder.city.setText(mCityList.get(position).getName());
    	holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extras are read from the tapped view's context; a tap does nothing unless
				// that context is an Activity.
				if (v.getContext() instanceof Activity) {
					Activity activity = (Activity) v.getContext();
					int type = activity.getIntent().getIntExtra("type", 0);
					mType = activity.getIntent().getIntExtra("typeMod", 0);
					String quname = activity.getIntent().getStringExtra("quname");
					try {
						String cityname = mCityList.get(position).getName();
						if (mType == 4) {
							Intent intent = new Intent();
							intent.setAction("POSITION_SELECTED");
							// Province name, a space and city name, which BankInfoActivity shows
							// as the account region.
							intent.putExtra("position", quname + " " + cityname);
							LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
							localBroadcastManager.sendBroadcast(intent);
						} else {
							if (type == 0) {
								// The province, city and mode are passed on so the district screen
								// continues the same flow.
								Intent intent = new Intent(v.getContext(), DistrictActivity.class);
								intent.putExtra("cityid", mCityList.get(position).getCityid());
								intent.putExtra("type", type);
								intent.putExtra("quname", quname);
								intent.putExtra("cityname", cityname);
								intent.putExtra("typeMod", mType);
								v.getContext().startActivity(intent);
							} else {
								// The row is saved before the request because the reply is handled
								// later, outside this listener.
								mPosition = position;
								placeMod();
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
    }
    
    @Override
    public int getItemCount() {
        return mCityList.size();
    }
    
    @Override
    public long getItemId(int position) {
    	
        return super.getItemId(position);
    }
    
    @Override
    public int getItemViewType(int position) {
    	int viewType = TYPE;
    	
    	// The empty default means modes other than 1 to 3 never mark a row as selected.
    	String[] arr = new String[0];
		if (mContext instanceof Activity) {
			Activity activity = (Activity) mContext;
			mType = activity.getIntent().getIntExtra("typeMod", 0);
			if (mType == 1) {
				// Stored strings have the form built in placeModComelete, so index 2 is the city
				// id: "P_1_12_C_0" marks the row whose city id is "12".
				arr = SharePreferenceUtil.getInstance(mContext, "user").getHometownstr().split("_");
			} else if (mType == 2) {
				arr = SharePreferenceUtil.getInstance(mContext, "user").getCurrentplacestr().split("_");
			} else if (mType == 3) {
				arr = SharePreferenceUtil.getInstance(mContext, "user").getWishplacestr().split("_");
			}
			if (arr.length >= 3) {
				String cityid = arr[2];
				if (mCityList.get(position).getCityid().equals(cityid)) {
					viewType = TYPE_SELECTED;
				}
			}
		}
    	
        return viewType;
    }
    
    public class ViewHolder extends RecyclerView.ViewHolder {
    	public TextView city;
    	
    	public ViewHolder(View view) {
    		super(view);
    		city = (TextView) view.findViewById(R.id.place);
    	}
    }
    
    public class ViewHolderSelected extends ViewHolder {
    	
    	public ViewHolderSelected(View itemView) {
			super(itemView);
		}
    }
    
    /**
     * Mode 1 saves "hometown2", mode 2 "currentplace2" and mode 3 "wishplace2"; any other mode
     * sends no request.
     */
    private void placeMod() {
    	Map<String, String> params = new HashMap<String, String>();
		params.put("cityid", mCityList.get(mPosition).getCityid());
		if (mType == 1) {
			ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.USER_INFO_UPDATE, "field=hometown2"), 0, mHandler, params);
		} else if (mType == 2) {
			ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.USER_INFO_UPDATE, "field=currentplace2"), 0, mHandler, params);
		} else if (mType == 3) {
			ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.USER_INFO_UPDATE, "field=wishplace2"), 0, mHandler, params);
		}
	}
	
	private void placeModComelete(String obj) {
		try {
			JSONObject jsonObject = new JSONObject(obj);
			// getInt throws when "ret" is missing; the catch below ignores that reply.
			int ret = jsonObject.getInt("ret");
            if (ret == 1) {
                if (mContext instanceof Activity) {
                	Activity activity = (Activity) mContext;
                	String quname = activity.getIntent().getStringExtra("quname");
                	int type = activity.getIntent().getIntExtra("type", 0);
                	String cityid = mCityList.get(mPosition).getCityid();
                	String cityname = mCityList.get(mPosition).getName();
                	// For province "P", type 1, city id "12" and name "C" this gives "P_1_12_C_0",
                	// which getItemViewType later splits to find "12" at index 2.
                	String placeStr = quname + "_" + String.valueOf(type)  + "_" + cityid + "_" + cityname + "_0";
                	if (mType == 1) {
                		SharePreferenceUtil.getInstance(mContext, "user").setHometownstr(placeStr);
					} else if (mType == 2) {
						SharePreferenceUtil.getInstance(mContext, "user").setCurrentplacestr(placeStr);
					} else if (mType == 3) {
						SharePreferenceUtil.getInstance(mContext, "user").setWishplacestr(placeStr);
					}
                	Intent intent = new Intent();
                	// CityActivity's receiver finishes that screen on this action.
                	intent.setAction("DISTRICT_SELECTED");
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                    localBroadcastManager.sendBroadcast(intent);
                }
            } else if (ret == 0) {
            	// Only the "cityid empty" reason shows a message; other refusals are silent.
            	if (jsonObject.getString("reason").equals("cityid empty")) {
            		Toast.makeText(mContext, mContext.getString(R.string.city_empty), Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
