/*
 * Lists subsidy photos grouped by day, one row per SubsidyPhoto showing its day and a
 * PhotoListView of its photos. onCreateViewHolder creates rows through inflateViewHolder, which
 * caches the date view and photo list view in a PhotoViewHolder. onBindViewHolder fills them
 * through bindPhotoItem. The adapter reads the caller's list directly, so the caller must notify
 * after changing it.
 */
package com.vallelin.work.activity.job;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.custom.PhotoListView;
import com.vallelin.work.model.SubsidyPhoto;

import java.util.List;

public class SubsidyPhotoAdapter extends RecyclerView.Adapter<SubsidyPhotoAdapter.PhotoViewHolder> {

    /**
     * The caller's list, held by reference, not copied.
     */
    private List<SubsidyPhoto> photos;
    private Context context;
    
    /**
     * Package-private, so it is built only from inside this package.
     */
    SubsidyPhotoAdapter(Context context, List<SubsidyPhoto> photos) {
        super();
        this.context = context;
        this.photos = photos;
    }
    
    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return inflateViewHolder(parent, position);
    }

    @Override
    public long getItemId(int position) {
        // Returns RecyclerView's default NO_ID, since stable ids are off.
        return super.getItemId(position);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        bindPhotoItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {
        public TextView dateView;
        public PhotoListView photoListView;

        public PhotoViewHolder(View rootView) {
            super(rootView);
            dateView = (TextView) rootView.findViewById(R.id.date);
            photoListView = (PhotoListView) rootView.findViewById(R.id.photo_list);
        }
    }

    public PhotoViewHolder inflateViewHolder(ViewGroup parent, int position) {
        // The row takes its parent's layout params, but the RecyclerView attaches it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subsidy_photo, parent, false);
        return new PhotoViewHolder(view);
    }

    public void bindPhotoItem(PhotoViewHolder holder, int position) {
        SubsidyPhoto photo = photos.get(position);
        holder.dateView.setText(photo.getDay());
        // Set on every bind because holders are recycled, so each reused row gets the same
        // setting.
        holder.photoListView.setClick(true);
        // Replaces the recycled row's photo list with this day's photos.
        holder.photoListView.setPhotoList(photo.getPhotoList());
    }
}
