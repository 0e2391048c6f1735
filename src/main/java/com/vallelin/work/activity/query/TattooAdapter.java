/*
 * Binds tattoo query records to item_query rows, the same layout QueryAdapter uses, but fills only
 * the company line, time, result text and photo. The list passed in is kept by reference;
 * TattooActivity passes its own tattooList, so the activity's edits and notify calls are what this
 * adapter shows. The state and photoid fields select the same display cases as in QueryAdapter,
 * with no "new" image and no icon.
 */
package com.vallelin.work.activity.query;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.model.Query;
import com.vallelin.work.util.VolleyManager;

import java.util.List;

public class TattooAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    private List<Query> tattooList;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns TattooViewHolder instances.
        bindHolder((TattooViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public TattooAdapter(Context context, List<Query> tattooList) {
        this.context = context;
        this.tattooList = tattooList;
    }

    public TattooViewHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself.
        View layout = inflater.inflate(R.layout.item_query, parent, false);
        return new TattooViewHolder(layout);
    }

    public void bindHolder(TattooViewHolder holder, int position) {
        Query query = tattooList.get(position);

        // The company name and the query_tattoo string are joined with a single space.
        String info = query.getCompany() + " " + context.getString(R.string.query_tattoo);

        holder.companyView.setText(info);
        holder.timeView.setText(query.getCtime());

        String result;
        // A nonzero state shows the result in main2, and otherwise the tip is shown in main4. The
        // colour is set in both branches because holders are reused.
        if (query.getState() != 0) {
            result = context.getString(R.string.query_result) + query.getResult();
            holder.resultView.setTextColor(ContextCompat.getColor(context, R.color.main2));
        } else {
            result = context.getString(R.string.query_tip);
            holder.resultView.setTextColor(ContextCompat.getColor(context, R.color.main4));
        }

        holder.resultView.setText(result);

        ImageLoader imageLoader = VolleyManager.getInstance().getImageLoader();
        // The default and error images are reset on every bind because the view may have shown
        // another row.
        holder.photoImageView.setDefaultImageResId(R.color.gray_ccc);
        holder.photoImageView.setErrorImageResId(R.color.gray_ccc);
        // With no photo, the area is hidden and the URL is cleared, so a reused view no longer
        // points at the previous row's image.
        if (query.getPhotoid() == 0) {
            holder.photoLayout.setVisibility(View.GONE);
            holder.photoImageView.setImageUrl("", imageLoader);
        } else {
            holder.photoLayout.setVisibility(View.VISIBLE);
            holder.photoImageView.setImageUrl(query.getUrl(), imageLoader);
        }
    }

    @Override
    public int getItemCount() {
        return tattooList.size();
    }

    @Override
    public long getItemId(int position) {
        // This defers to the base class, so no per-item id is given here.
        return super.getItemId(position);
    }

    public class TattooViewHolder extends RecyclerView.ViewHolder {
        public TextView companyView;
        public TextView timeView;
        public TextView resultView;
        public LinearLayout photoLayout;
        public MyNetworkImageView photoImageView;

        /**
         * companyView is looked up under R.id.info, the id QueryAdapter uses for its info text.
         * The icon view in the layout is not looked up or changed by this holder.
         */
        public TattooViewHolder(View view) {
            super(view);
            companyView = (TextView) view.findViewById(R.id.info);
            timeView = (TextView) view.findViewById(R.id.time);
            resultView = (TextView) view.findViewById(R.id.result);
            photoLayout = (LinearLayout) view.findViewById(R.id.layout_photo);
            photoImageView = (MyNetworkImageView) view.findViewById(R.id.photo);
        }
    }
}
