/*
 * Feeds a RecyclerView from a list of maps, showing one cell per image plus a trailing footer. It
 * keeps the caller's list reference, so removals made here show up in that list. Item cells decode
 * the file named by the map's "path" value at reduced size, and each gets a delete button that
 * removes its entry. Every cell, the footer included, sends plain clicks to this adapter's
 * onClick, which finds the holder through the view tag and reports its current adapter position to
 * the listener set by setOnItemClickListener.
 */
package com.vallelin.work.activity.forum;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallelin.work.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the picked images followed by one footer cell, and reads each map's "path" entry. The
 * adapter handles clicks on both kinds of cell and passes them on with the current position.
 */
public class PostPhotoAddAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    /**
     * Stays null until setOnItemClickListener is called, and until then onClick drops every click.
     */
    private OnItemClickListener mOnItemClickListener = null;

    /**
     * Shared with the constructor's caller rather than copied. Each map's "path" value is cast to
     * String at bind time, so any other type there fails with a ClassCastException.
     */
    private ArrayList<HashMap<String, Object>> mImageList;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public PostPhotoAddAdapter(ArrayList<HashMap<String, Object>> imageList) {
        this.mImageList = imageList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if(viewType == TYPE_ITEM){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_img_add, parent,false);
            view.setOnClickListener(this);
            viewHolder = new ItemViewHolder(view);
        }else if(viewType == TYPE_FOOTER){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_post_pic, parent,false);
            // Replaces the inflated layout params so the footer wraps its content in both
            // directions.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.setOnClickListener(this);
            viewHolder = new FooterViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int type = getItemViewType(position);
        // The footer has no image to bind and only receives the tag set below.
        if(holder instanceof PostPhotoAddAdapter.ItemViewHolder && type == TYPE_ITEM){
            ItemViewHolder item = (ItemViewHolder)holder;
            HashMap<String, Object> img = mImageList.get(position);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Subsampling decodes a much smaller bitmap than the source file, which keeps memory
            // low for each cell. If the file is missing or unreadable, decodeFile returns null and
            // the cell shows no image.
            options.inSampleSize = 10;
            Bitmap bitmap= BitmapFactory.decodeFile((String)img.get("path"), options);
            item.postImg.setImageBitmap(bitmap);
            item.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // use the current position, the bound one is stale after earlier removals
                    int currentPosition = holder.getAdapterPosition();
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        mImageList.remove(currentPosition);
                        notifyItemRemoved(currentPosition);
                    }
                }
            });
        }
        // Read back in onClick, which asks the holder for its current position.
        holder.itemView.setTag(holder);
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the footer, so an empty list still shows a single footer cell at
        // position 0.
        return mImageList.size()+1;
    }

    @Override
    public long getItemId(int position) {
        // Keeps the base default, so no stable ids are reported.
        return super.getItemId(position);
    }

    @Override
    public void onClick(View v) {
        if(mOnItemClickListener != null){
            // The tag is the holder set in onBindViewHolder.
            int currentPosition = ((RecyclerView.ViewHolder) v.getTag()).getAdapterPosition();
            if (currentPosition != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClick(v, currentPosition);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer. With 3 images the count is 4, so position 3 is
        // TYPE_FOOTER and positions 0 to 2 are TYPE_ITEM.
        return  ((position + 1) == getItemCount())?TYPE_FOOTER:TYPE_ITEM;
    }


    class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView postImg;
        public ImageView delete;
        public ItemViewHolder(View view) {
            super(view);
            postImg = (ImageView) view.findViewById(R.id.img);
            delete = (ImageView) view.findViewById(R.id.delete);
        }
    }
}
