/*
 * Shows a list of Pack records as cards, each with a photo loaded through a shared Volley image
 * loader, a deposit time and a taken or waiting status. The list passed in is held by reference,
 * so the owner edits it and then sends the matching notify calls.
 */
package com.vallelin.work.activity.my;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.model.Pack;
import com.vallelin.work.util.MyImageLoader;

import java.util.List;

public class PackageInfoAdapter extends RecyclerView.Adapter<PackageInfoAdapter.ViewHolder> {
    private Context mContext;
    private List<Pack> mPackageList;

    public PackageInfoAdapter(Context context, List<Pack> packageList) {
        mContext = context;
        mPackageList = packageList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public NetworkImageView photo;
        public TextView time;
        public TextView state;

        public ViewHolder(View view) {
            super(view);
            photo = (NetworkImageView) view.findViewById(R.id.photo);
            time = (TextView) view.findViewById(R.id.time);
            state = (TextView) view.findViewById(R.id.state);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_package, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Pack pack = mPackageList.get(position);
        ImageLoader mImageLoader = MyImageLoader.getInstance().getImageLoader();

        holder.photo.setDefaultImageResId(R.drawable.company_default);
        holder.photo.setErrorImageResId(R.drawable.company_default);
        // Every bind sets the URL because holders are reused. A photoid of zero or less sets an
        // empty URL, which makes the NetworkImageView drop the previous row's image and show the
        // default resource.
        if (pack.getPhotoid() > 0) {
            holder.photo.setImageUrl(pack.getUrl(), mImageLoader);
        } else {
            holder.photo.setImageUrl("", mImageLoader);
        }
        // Puts the deposit label in front of the first 11 characters of the creation time. ctime
        // must be non-null and at least 11 characters long, or substring throws.
        String timeStr = mContext.getString(R.string.deposit_at) + pack.getCtime().substring(0, 11);
        holder.time.setText(timeStr);
        // Only state 1 counts as taken; every other value, including 0 and negatives, shows the
        // waiting text.
        if (pack.getState() == 1) {
            holder.state.setText(mContext.getString(R.string.has_take));
        } else {
            holder.state.setText(mContext.getString(R.string.waiting_take));
        }
    }

    @Override
    public int getItemCount() {
        return mPackageList.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
