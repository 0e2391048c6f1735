/*
 * Binds each Pack in a shared list to an item_package row: a photo loaded through Volley's
 * NetworkImageView, a deposit-time label and a taken-or-waiting state label. The list is held by
 * reference, so whoever changes it must call this adapter's notify methods.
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
import com.vallelin.work.util.RequestManager2;

import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.PackageHolder> {
    private List<Pack> packs;
    private Context context;

    public PackageAdapter(Context context, List<Pack> packs){
        this.context = context;
        this.packs = packs;
    }

    @Override
    public PackageHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_package, viewGroup, false);
        return new PackageHolder(view);
    }

    @Override
    public void onBindViewHolder(PackageHolder holder, int position) {
        Pack pack = packs.get(position);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        // Default and error images are set on every bind because holders are reused across rows.
        holder.photo.setDefaultImageResId(R.drawable.logo_default);
        holder.photo.setErrorImageResId(R.drawable.logo_default);

        // A photoid of 0 or less gives an empty URL, which makes NetworkImageView show the default
        // image and drop any load started for the row this holder showed before.
        if (pack.getPhotoid() > 0)
            holder.photo.setImageUrl(pack.getUrl(), imageLoader);
        else
            holder.photo.setImageUrl("", imageLoader);

        // ctime must have at least 11 characters; only its first 11 follow the deposit_at prefix.
        String s = context.getString(R.string.deposit_at) + pack.getCtime().substring(0, 11);
        holder.timeText.setText(s);
        // State 1 shows has_take; every other value, including 0 or negatives, shows waiting_take.
        if (pack.getState() == 1) {
            holder.stateText.setText(context.getString(R.string.has_take));
        } else {
            holder.stateText.setText(context.getString(R.string.waiting_take));
        }
    }

    @Override
    public int getItemCount() {
        return packs.size();
    }

    @Override
    public long getItemId(int i) {
        return super.getItemId(i);
    }

    public class PackageHolder extends RecyclerView.ViewHolder{

        public NetworkImageView photo;
        public TextView timeText, stateText;

        public PackageHolder(View itemView) {
            super(itemView);
            photo = (NetworkImageView)itemView.findViewById(R.id.photo);
            timeText = (TextView)itemView.findViewById(R.id.time);
            stateText = (TextView)itemView.findViewById(R.id.state);
        }
    }

}
