/*
 * Lists provinces and opens CityActivity for the tapped one, passing its name, its type and the
 * current mode. The province stored for that mode in user preferences is drawn with the selected
 * layout. As in DistrictAdapter, the mode comes from the host activity's "typeMod" extra, where 1,
 * 2 and 3 choose the hometown, current place or wish place string. The match uses part 0 of the
 * underscore-separated string that DistrictAdapter.handleUpdateResponse writes.
 */
package com.vallelin.work.activity.position;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.Province;
import com.vallelin.work.util.UserPrefs;

import java.util.ArrayList;

public class ProvinceAdapter extends RecyclerView.Adapter {

    private ArrayList<Province> provinces;
    private Context context;

    private int normalViewType = 0;
    private int selectedViewType = 1;

    /**
     * Starts at 0 and is only updated in getItemViewType. The click listener forwards whatever
     * value it holds at tap time.
     */
    private int typeMod = 0;

    public ProvinceAdapter(Context context, ArrayList<Province> provinces) {
        this.context = context;
        this.provinces = provinces;
    }

    public class ProvinceHolder extends RecyclerView.ViewHolder {

        public TextView placeView;

        public ProvinceHolder(View view) {
            super(view);
            placeView = (TextView) view.findViewById(R.id.place);
        }
    }

    /**
     * Inflates the plain or the selected layout according to viewType, and returns null for any
     * other code. Both layouts are inflated with the stored context.
     */
    public ProvinceHolder createProvinceHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == normalViewType) {
            view = LayoutInflater.from(context).inflate(R.layout.item_place, parent, false);
            return new ProvinceHolder(view);
        } else if (viewType == selectedViewType) {
            view = LayoutInflater.from(context).inflate(R.layout.item_place_selected, parent, false);
            return new SelectedProvinceHolder(view);
        } else {
            return null;
        }
    }

    /**
     * Differs from ProvinceHolder only by type, which marks a row built from the selected layout.
     */
    public class SelectedProvinceHolder extends ProvinceHolder {

        public SelectedProvinceHolder(View view) {
            super(view);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createProvinceHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createProvinceHolder only returns ProvinceHolder or its subclass.
        bindProvince((ProvinceHolder) holder, position);
    }

    public void bindProvince(ProvinceHolder holder, int position) {
        final Province province = provinces.get(position);
        holder.placeView.setText(province.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), CityActivity.class);
                intent.putExtra("quname", province.getName());
                intent.putExtra("type", province.getType());
                intent.putExtra("typeMod", typeMod);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the view's context
                // is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return provinces.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Runs for every row and re-reads the mode and the preference string each time.
     */
    @Override
    public int getItemViewType(int position) {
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
        // the stored place string starts with the province name
        if (placeParts.length > 0) {
            // For example, the stored string "P_2_c1_City_d7_Dist" marks only the row whose
            // province name is exactly "P". A mode other than 1 to 3 leaves placeParts empty, so
            // every row is drawn normally.
            if (provinces.get(position).getName().equals(placeParts[0])) {
                return selectedViewType;
            }
        }
        return normalViewType;
    }
}
