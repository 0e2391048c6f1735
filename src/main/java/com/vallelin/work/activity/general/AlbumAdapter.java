/*
 * Fills a grid of album photos and videos, where each row loads its thumbnail with Glide and shows
 * a check mark drawn from the static BitmapUtils.albumItems list, so the selection is held outside
 * the adapter and survives rebinding. Tapping the mark toggles the item in that shared list,
 * capped by maxNum minus BitmapUtils.maxCount, then asks a hosting AlbumActivity to refresh its
 * buttons. Tapping the row opens PhotoPreviewActivity for that item.
 */
package com.vallelin.work.activity.general;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.vallelin.work.R;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.util.BitmapUtils;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private ArrayList<IAlbumItem> items;
    /**
     * Upper bound on selections passed in by the caller; it is also forwarded to the preview
     * screen and shown in the limit toast.
     */
    private int maxNum;

    public AlbumAdapter(Activity activity, ArrayList<IAlbumItem> items, int maxNum) {
        this.activity = activity;
        this.items = items;
        this.maxNum = maxNum;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    public AlbumViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_album, viewGroup, false);

        return new AlbumViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((AlbumViewHolder)viewHolder, i);
    }

    public void bindItem(final AlbumViewHolder holder, int i) {
        final IAlbumItem item = items.get(i);

        Glide.with(MyApplication.getAppContext())
                .load(item.path)
                .centerCrop()
                .placeholder(R.color.black)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(holder.photo);

        // Rows are recycled, so the mark image must be set in both branches from the shared list
        // rather than left from the previous item.
        if (BitmapUtils.albumItems.contains(item)) {
            holder.selectedMark.setImageResource(R.drawable.album_checked);
        } else {
            holder.selectedMark.setImageResource(R.drawable.album_uncheck);
        }

        // Videos get no visible mark, so they cannot be added to the selection from the grid.
        if (item.isVideo) {
            holder.selectedMark.setVisibility(View.GONE);
        } else {
            holder.selectedMark.setVisibility(View.VISIBLE);
        }

        holder.selectedMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BitmapUtils.albumItems.contains(item)) {
                    holder.selectedMark.setImageResource(R.drawable.album_uncheck);
                    BitmapUtils.albumItems.remove(item);

                } else {
                    // The room left is maxNum minus BitmapUtils.maxCount; for example with maxNum
                    // 9 and maxCount 3, a seventh pick is refused once six items are in the list.
                    if (BitmapUtils.albumItems.size() >= maxNum - BitmapUtils.maxCount) {
                        String msg = activity.getString(R.string.post_img_num);
                        // The "{num}" placeholder in the string resource is replaced with maxNum,
                        // not with the remaining room.
                        msg = msg.replace("{num}", String.valueOf(maxNum));
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    BitmapUtils.albumItems.add(item);
                    holder.selectedMark.setImageResource(R.drawable.album_checked);
                }

                // Only an AlbumActivity host is told about the change; other hosts just see the
                // mark flip.
                if (activity instanceof AlbumActivity) {
                   ((AlbumActivity)activity).setOkAndPreviewBt();
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), PhotoPreviewActivity.class);
                intent.putExtra("item", item);
                intent.putExtra("album", true);
                intent.putExtra("maxNum", maxNum);
                // The intent is started from the view's context, which may not be an Activity, so
                // a new-task flag is added.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                view.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        public ImageView photo;
        public ImageView selectedMark;

        public AlbumViewHolder(View view) {
            super(view);

            photo = (ImageView) view.findViewById(R.id.image_view);
            selectedMark = (ImageView) view.findViewById(R.id.selected);
        }

    }

}
