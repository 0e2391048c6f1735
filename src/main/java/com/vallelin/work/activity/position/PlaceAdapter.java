/*
 * Binds City entries to rows, marks the row whose city id matches the user's stored place, and
 * handles taps. The host intent's extras steer both rendering and clicks: "typeMod" 4 broadcasts a
 * position, "type" 0 opens DistrictActivity, and otherwise "typeMod" 1 to 3 picks which user field
 * is updated on the server. The save posts through RequestManager with message what 0, and
 * PlaceHandler routes the reply to handleSelectResult. On success that method stores the place
 * string in UserPrefs and broadcasts "DISTRICT_SELECTED". typeMode and position are fields written
 * at click time and read again when the reply arrives.
 */
package com.vallelin.work.activity.position;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.model.City;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceHolder> {
  private Context context;
  private PlaceHandler handler = new PlaceHandler(this);
  /**
   * View type ids: normalType uses item_place, and selectedType uses item_place_selected for the
   * stored city.
   */
  private int normalType = 0;
  private int selectedType = 1;
  private ArrayList<City> cities;
  /**
   * Refreshed from the "typeMod" extra on every click and in getItemViewType; saveSelection and
   * handleSelectResult read the latest value.
   */
  private int typeMode = 0;
  /**
   * Index of the last tapped city, read by saveSelection and again when the server reply is
   * handled.
   */
  private int position;

  public PlaceAdapter(Context context, ArrayList<City> cities) {
    this.context = context;
    this.cities = cities;
  }

  @Override public PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == normalType) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_place, parent, false);
      return new PlaceHolder(v);
    } else if (viewType == selectedType) {
      View v = LayoutInflater.from(context)
          .inflate(R.layout.item_place_selected, parent, false);
      return new PlaceSelectedHolder(v);
    }
    return null;
  }

  @Override public void onBindViewHolder(PlaceHolder holder, final int pos) {
    final City city = cities.get(pos);
    holder.nameView.setText(city.getName());
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Intent extras can only be read from an Activity context; from any other context the tap
        // does nothing.
        if (!(v.getContext() instanceof Activity)) return;
        Activity activity = (Activity) v.getContext();
        int type = activity.getIntent().getIntExtra("type", 0);
        typeMode = activity.getIntent().getIntExtra("typeMod", 0);
        String quName = activity.getIntent().getStringExtra("quname");
        try {
          String currentCity = city.getName();
          // Mode 4 only broadcasts the combined name and skips district drill-down and saving; for
          // example a "quname" of "A" and city "B" send "A B".
          if (typeMode == 4) {
            Intent intent = new Intent();
            intent.setAction("POSITION_SELECTED");
            intent.putExtra("position", quName + " " + currentCity);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return;
          }
          // Type 0 drills down to districts and forwards "type", "quname" and "typeMod" so
          // DistrictActivity's list runs in the same mode.
          if (type == 0) {
            Intent intent =
                new Intent(v.getContext(), DistrictActivity.class);
            intent.putExtra("cityid", city.getCityid());
            intent.putExtra("type", type);
            intent.putExtra("quname", quName);
            intent.putExtra("cityname", currentCity);
            intent.putExtra("typeMod", typeMode);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            v.getContext().startActivity(intent);
          } else {
            // The tapped index is stored before saveSelection because both the request and the
            // later reply look up the city through this field.
            position = pos;
            saveSelection();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  @Override public int getItemCount() {
    return cities.size();
  }

  @Override public long getItemId(int position) {
    return super.getItemId(position);
  }

  /**
   * Reads the stored place string for the current mode, splits it on "_" and compares its third
   * part with this row's city id. For example "A_1_12_B_0" gives parts[2] "12", so the city with
   * id "12" gets the selected layout.
   */
  @Override public int getItemViewType(int position) {
    if (context instanceof Activity) {
      // Starts empty so modes other than 1 to 3 never match and every row is normal.
      String[] parts = new String[] {};
      typeMode = ((Activity) context).getIntent().getIntExtra("typeMod", 0);
      if (typeMode == 1) {
        parts = UserPrefs.getInstance(context, "user").getHometownstr().split("_");
      } else if (typeMode == 2) {
        parts = UserPrefs.getInstance(context, "user").getCurrentplacestr().split("_");

      } else if (typeMode == 3) {
        parts = UserPrefs.getInstance(context, "user").getWishplacestr().split("_");
      }
      // the third part of a stored place is its city id
      if (parts.length >= 3 && TextUtils.equals(parts[2], cities.get(position).getCityid())) {
        return selectedType;
      } else {
        return normalType;
      }
    }
    // Without an Activity context no extras can be read, so every row uses the normal layout.
    return 0;
  }

  public class PlaceHolder extends RecyclerView.ViewHolder {
    public TextView nameView;

    public PlaceHolder(View itemView) {
      super(itemView);
      nameView = (TextView) itemView.findViewById(R.id.place);
    }
  }

  public class PlaceSelectedHolder extends PlaceHolder {

    public PlaceSelectedHolder(View itemView) {
      super(itemView);
    }
  }

  /**
   * Sends the tapped city's id, and typeMode chooses the field query value: 1 hometown2, 2
   * currentplace2, 3 wishplace2. Any other mode sends no request.
   */
  private void saveSelection() {
    Map<String, String> parmas = new HashMap<>();
    parmas.put("cityid", cities.get(position).getCityid());
    if (typeMode == 1)
      RequestManager.getInstance().postForm(
          ApiUrls.buildApiUrl("/user/userinfo_update.php", "field=hometown2"), 0,
          handler, parmas);
    else if (typeMode == 2)
      RequestManager.getInstance().postForm(
          ApiUrls.buildApiUrl("/user/userinfo_update.php", "field=currentplace2"), 0,
          handler, parmas);
    else if (typeMode == 3)
      RequestManager.getInstance().postForm(
          ApiUrls.buildApiUrl("/user/userinfo_update.php", "field=wishplace2"), 0,
          handler, parmas);
  }

  /**
   * Holds the adapter weakly so a pending reply does not keep it alive; once the adapter is
   * collected, replies are ignored. Message what 0 matches the code passed to postForm.
   */
  private static class PlaceHandler extends Handler {
    // WeakReference to the outer class's instance.
    private final WeakReference<PlaceAdapter> adapterRef;

    public PlaceHandler(PlaceAdapter adapter) {
      adapterRef = new WeakReference<>(adapter);
    }

    @Override
    public void handleMessage(Message msg) {
      if (adapterRef.get() == null) return;
      switch (msg.what) {
        case 0:
          adapterRef.get().handleSelectResult((String) msg.obj);
          break;
        default:
          break;
      }
    }
  }

  /**
   * A "ret" of 1 means the update succeeded. The place string is built as
   * quname_type_cityid_name_0; for example "A", 1, "12" and "B" give "A_1_12_B_0", whose third
   * part is what getItemViewType later compares.
   */
  private void handleSelectResult(String result) {
    try {
      JSONObject json = new JSONObject(result);
      int code = json.getInt("ret");
      if (code == 1) {
        if (context instanceof Activity) {
          int type;
          Activity activity = (Activity) context;
          String quName = activity.getIntent().getStringExtra("quname");
          type = activity.getIntent().getIntExtra("type", 0);
          String selectedCity = cities.get(position).getCityid();
          String selectedCityName = cities.get(position).getName();
          String place = quName + "_" + type + "_" + selectedCity + "_" + selectedCityName + "_0";

          if (typeMode == 1) {
            UserPrefs.getInstance(context, "user").setHometownstr(place);
          } else if (typeMode == 2) {
            UserPrefs.getInstance(context, "user").setCurrentplacestr(place);
          } else if (typeMode == 3) {
            UserPrefs.getInstance(context, "user").setWishplacestr(place);
          }
          Intent intent = new Intent();
          intent.setAction("DISTRICT_SELECTED");
          // This broadcast finishes the province, city and district screens, each of which listens
          // for "DISTRICT_SELECTED".
          LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
      } else if (code == 0) {
        // Only the "cityid empty" reason shows a message; other reasons and other ret codes end
        // without feedback.
        String errorStr = json.getString("reason");
        if (errorStr.equals(("cityid empty"))) {
          Toast.makeText(context,
              context.getString(R.string.city_empty),
              Toast.LENGTH_SHORT).show();
          return;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
