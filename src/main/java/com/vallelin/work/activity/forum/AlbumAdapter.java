/*
 * Shows a list of local images, each loaded through Universal Image Loader with a placeholder, and
 * lets the user tick images into the shared static collection Bimp.tempSelectBitmap. Selection is
 * capped at maxSelectNum minus Bimp.netSize. Selection state lives in that static collection, not
 * in the adapter, so rows read it back on every bind. Tapping the tick icon adds or removes the
 * item and, when the host is an AlbumActivity, calls setOkAndPreviewBt so it can update its
 * buttons. Tapping anywhere else on the row opens PhotoPreviewActivity with the whole list, the
 * tapped position and the cap.
 */
package com.vallelin.work.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.vallelin.work.R;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.model.ImageItem;
import com.vallelin.work.util.Bimp;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.ViewHolder> {

    private Activity mActivity;
    private ArrayList<ImageItem> mDataList;
    private ImageLoader imageLoader;
    /**
     * Overall image limit; picks already counted in Bimp.netSize reduce how many can be ticked
     * here.
     */
    private int maxSelectNum;
    /**
     * Built once in the constructor and reused for every row's image load.
     */
    private DisplayImageOptions options;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageAware imageAware;
        public ImageView image;
        public IconTextView selectIcon;

        public ViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image_view);
            selectIcon = (IconTextView) view.findViewById(R.id.selected);
            // Kept on the holder so every bind reuses the same wrapper around this row's
            // ImageView.
            imageAware = new ImageViewAware(image, false);
        }
    }

    public AlbumAdapter(Activity activity, ArrayList<ImageItem> dataList, int maxSelectNum) {
        this.mActivity = activity;
        this.mDataList = dataList;
        this.maxSelectNum = maxSelectNum;
        imageLoader = ImageLoader.getInstance();
        // One drawable covers the loading, empty and failed states. RGB_565 and IN_SAMPLE_INT
        // reduce the memory each bitmap takes, and EXIF orientation is honoured so rotated photos
        // display upright.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_pictures)
                .showImageForEmptyUri(R.drawable.no_pictures)
                .showImageOnFail(R.drawable.no_pictures)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .build();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_forum_album, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String path;
        // A position past the end of the list falls back to a fixed name instead of an item path.
        if(mDataList != null && mDataList.size() > position) {
            path = mDataList.get(position).getImagePath();
        } else {
            path = "camera_default";
        }

        path = "file://" + path;
        imageLoader.displayImage(path, holder.imageAware, options);

        // The icon is recomputed from the shared selection on each bind, because recycled rows
        // would otherwise keep the previous item's tick.
        if(Bimp.tempSelectBitmap.contains(mDataList.get(position))){
            holder.selectIcon.setText(mActivity.getString(R.string.ico_selected_box));
            holder.selectIcon.setTextColor(ContextCompat.getColor(mActivity, R.color.main));
        }else {
            holder.selectIcon.setText(mActivity.getString(R.string.ico_select_box));
            holder.selectIcon.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
        }

        holder.selectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Bimp.tempSelectBitmap.contains(mDataList.get(position))){
                    holder.selectIcon.setText(mActivity.getString(R.string.ico_select_box));
                    holder.selectIcon.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
                    Bimp.tempSelectBitmap.remove(mDataList.get(position));
                }else{
                    // With maxSelectNum 9 and netSize 3, six items can be ticked here; a seventh
                    // tap shows the toast and adds nothing. The message fills {num} with
                    // maxSelectNum, not with the remaining count.
                    if(Bimp.tempSelectBitmap.size() >= (maxSelectNum - Bimp.netSize)) {
                        String numStr = mActivity.getString(R.string.post_img_num)
                                                 .replace("{num}", String.valueOf(maxSelectNum));
                        Toast.makeText(mActivity, numStr, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Bimp.tempSelectBitmap.add(mDataList.get(position));
                    holder.selectIcon.setText(mActivity.getString(R.string.ico_selected_box));
                    holder.selectIcon.setTextColor(ContextCompat.getColor(mActivity, R.color.main));
                }
                // Only an AlbumActivity host is told that the selection changed.
                if(mActivity instanceof AlbumActivity) {
                    ((AlbumActivity)mActivity).setOkAndPreviewBt();
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), PhotoPreviewActivity.class);
                // The full list is sent so the preview can page from the tapped position.
                intent.putExtra("photoList", mDataList);
                intent.putExtra("position", position);
                intent.putExtra("maxNum", maxSelectNum);
                view.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }
}
