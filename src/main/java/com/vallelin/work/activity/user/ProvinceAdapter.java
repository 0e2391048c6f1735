/*
 * Shows provinces as rows, marks the one matching the stored place, and opens CityActivity for a
 * tapped province. getItemViewType reads typeMod from the hosting activity's intent into mType,
 * loads the hometown, current or wish place string from SharePreferenceUtil, and compares its
 * first field with each province name. A click passes the province name, its type and mType to
 * CityActivity, so the chosen place field is carried forward from this screen's intent.
 */
package com.vallelin.work.activity.user;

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
import com.vallelin.work.util.SharePreferenceUtil;

import java.util.ArrayList;

public class ProvinceAdapter extends RecyclerView.Adapter<ProvinceAdapter.ViewHolder>{
    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView province;

        public ViewHolder(View view) {
            super(view);
            province = (TextView) view.findViewById(R.id.place);
        }
    }

    public class ViewHolderSelected extends ViewHolder {
        public ViewHolderSelected(View itemView) {
            super(itemView);
        }
    }

    private Context             mContext;
    private ArrayList<Province> mProvinceList;

    private   int TYPE = 0;
    private int TYPE_SELECTED = 1;
    /**
     * Set only in getItemViewType. RecyclerView calls that method before it creates and binds a
     * row, so the click listener sends the value taken from the intent.
     */
    private int mType = 0;  // 1：家乡; 2：现居; 3：Wish

    public ProvinceAdapter(Context context, ArrayList<Province> provinceList) {
        mContext = context;
        mProvinceList = provinceList;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        if (viewType == TYPE) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_place, parent, false);
            viewHolder = new ViewHolder(view);
        } else if (viewType == TYPE_SELECTED) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_place_selected, parent, false);
            viewHolder = new ViewHolderSelected(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.province.setText(mProvinceList.get(position).getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DistrictAdapter reads an intent extra of the same name, quname, into field 0 of
                // the saved place string, and that field is what getItemViewType here compares
                // against.
                Intent intent = new Intent(v.getContext(), CityActivity.class);
                String quname = mProvinceList.get(position).getName();
                intent.putExtra("quname", quname);
                intent.putExtra("type", mProvinceList.get(position).getType());
                intent.putExtra("typeMod", mType);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mProvinceList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Stays empty unless mType is 1, 2 or 3, and in that case no row is selected.
        String[] arr = {};

        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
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

        // Only field 0, the province name, is compared. For example, "A_0_11_B_22_C" selects the
        // province named "A". An empty stored string splits to a single empty element, which
        // matches no non-empty name.
        if (arr.length > 0) {
            String quname = arr[0];
            if (mProvinceList.get(position).getName().equals(quname)) return TYPE_SELECTED;
        }

        return TYPE;
    }
}
