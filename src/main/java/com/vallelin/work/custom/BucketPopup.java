/*
 * Shows a bottom-anchored popup that lists image buckets in a vertical RecyclerView, with an extra
 * first row for all pictures. The constructor builds and shows the popup at once through
 * setDialog, so creating the object is enough to display it. Tapping a row sends a local broadcast
 * with action BUCKET_SELECT and the row position. The click handler does not dismiss the popup, so
 * a receiver registered with LocalBroadcastManager must handle the selection.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.model.ImageBucket;

import java.util.ArrayList;

public class BucketPopup extends PopupWindow {
    public BucketPopup(Context context, ArrayList<ImageBucket> bucketList, int pos, View view, int x, int y) {
        super(context);
        setDialog(context, bucketList, pos, view, x, y);
    }

    private void setDialog(Context context, ArrayList<ImageBucket> bucketList, int pos, View view, int x, int y) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_bucket, null);

        // content
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.bucket_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // pos is the adapter position to mark as selected. The all-pictures row is at 0, so bucket
        // k of the list is at position k+1.
        recyclerView.setAdapter(new BucketAdapter(context, bucketList, pos));

        // popup
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty ColorDrawable has color 0, which gives a transparent background behind the
        // inflated layout.
        setBackgroundDrawable(new ColorDrawable());
        setContentView(contentView);
        // x and y are offsets from the bottom-gravity position in the window of view, and the
        // popup appears as soon as the constructor runs.
        showAtLocation(view, Gravity.BOTTOM, x, y);
    }

    /**
     * Maps adapter positions onto bucketList shifted by one: position 0 is the all-pictures row,
     * and position p for p > 0 shows bucketList.get(p - 1).
     */
    class BucketAdapter extends RecyclerView.Adapter<BucketAdapter.ViewHolder> {
        private Context mContext;
        private ArrayList<ImageBucket> mBucketList;
        private int mSelectPos;

        public BucketAdapter(Context context, ArrayList<ImageBucket> bucketList, int selectPos) {
            mContext = context;
            mBucketList = bucketList;
            mSelectPos = selectPos;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_bucket, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // The all-pictures row uses the first bucket's first image as its thumbnail. So
            // bucketList must hold at least one bucket, and every bucket at least one image. An
            // empty list throws here, because getItemCount still reports one row.
            if (position == 0) {
                holder.thumb.setImageBitmap(mBucketList.get(position).getImageList().get(0).getBitmap());
                holder.name.setText(mContext.getString(R.string.all_pictures));
                holder.count.setVisibility(View.GONE);
            } else {
                holder.thumb.setImageBitmap(mBucketList.get(position - 1).getImageList().get(0).getBitmap());
                holder.name.setText(mBucketList.get(position - 1).getBucketName());
                // The count is the bucket's getCount value plus a fixed suffix. The view is made
                // visible again because row 0 hides it and holders are recycled.
                holder.count.setText(String.valueOf(mBucketList.get(position - 1).getCount()) + "张");
                holder.count.setVisibility(View.VISIBLE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction("BUCKET_SELECT");
                    // The raw adapter position is sent, so a receiver must subtract one to index
                    // bucketList and treat 0 as all pictures.
                    intent.putExtra("position", position);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
                    localBroadcastManager.sendBroadcast(intent);
                }
            });

            // Both branches set visibility, because a recycled holder may still show the check
            // from another row.
            if (mSelectPos == position) {
                holder.selected.setVisibility(View.VISIBLE);
            } else {
                holder.selected.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // One more than the bucket count, for the leading all-pictures row.
            return mBucketList.size() + 1;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumb;
            public TextView name;
            public TextView count;
            public IconTextView selected;

            public ViewHolder(View view) {
                super(view);
                thumb= (ImageView) view.findViewById(R.id.thumb);
                name = (TextView) view.findViewById(R.id.name);
                count = (TextView) view.findViewById(R.id.count);
                selected = (IconTextView) view.findViewById(R.id.selected);
            }
        }
    }
}
