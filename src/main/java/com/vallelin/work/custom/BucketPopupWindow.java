/*
 * Shows a full-width popup that lists photo buckets directly above an anchor view, with an extra
 * first row for all pictures. The constructor builds and shows the popup in one step through
 * populate, which inflates the list, measures it and positions it. BucketAdapter binds each row
 * from the bucket list and marks the row matching the selected position. A tap on a row sends a
 * local broadcast with action BUCKET_SELECT and the row's position. The popup neither dismisses
 * nor changes its selection on a tap, so whatever receives that broadcast has to react to it.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.vallelin.work.R;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.model.IBucket;

import java.util.ArrayList;

//相册名称弹框
public class BucketPopupWindow extends PopupWindow {

    /**
     * Shows the popup as soon as it is constructed. selectedPosition uses the adapter's numbering,
     * where 0 is the all-pictures row and n is buckets.get(n - 1).
     */
    public BucketPopupWindow(Context context, ArrayList<IBucket> buckets, int selectedPosition, View parentView) {
        super(context);
        populate(context, buckets, selectedPosition, parentView);
    }

    @SuppressLint("InflateParams")
    private void populate(Context context, ArrayList<IBucket> buckets, int selectedPosition, View parentView) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.popup_bucket, null);

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.bucket_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        BucketAdapter adapter = new BucketAdapter(context, buckets, selectedPosition);
        recyclerView.setAdapter(adapter);

        // Measuring with 0, 0 means UNSPECIFIED in both directions, so the measured height is the
        // list's full natural height before the popup has a window; that height is read below to
        // place the popup.
        contentView.measure(0, 0);

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable());
        this.setContentView(contentView);

        int height = contentView.getMeasuredHeight();

        int[] location = new int[2];
        parentView.getLocationOnScreen(location);
        // Places the popup's bottom on the parent's top edge: with the parent at screen y 1700 and
        // a measured height of 600, the popup is drawn from y 1100 at x 0.
        this.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, location[1] - height);
    }


    /**
     * Bucket 适配器
     */
    static class BucketAdapter extends RecyclerView.Adapter {
        private Context context;
        private ArrayList<IBucket> buckets;
        /**
         * Adapter position of the row shown as selected. It is fixed at construction, so taps
         * don't move the check mark.
         */
        private int selectedPosition;

        public BucketAdapter(Context context, ArrayList<IBucket> buckets, int selectedPosition) {
            this.context = context;
            this.buckets = buckets;
            this.selectedPosition = selectedPosition;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            bindItem((BucketItemHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public BucketItemHolder inflateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View itemView = inflater.inflate(R.layout.item_bucket, parent, false);
            return new BucketItemHolder(itemView);
        }

        /**
         * Row 0 is a synthetic all-pictures row whose cover is the first item of the first bucket
         * and which hides the count; every other row shows buckets.get(position - 1). Each bucket
         * read here needs at least one item, since its cover comes from index 0 of its item list.
         */
        public void bindItem(BucketItemHolder viewHolder, final int position) {
            if (position == 0) {
                String cover = buckets.get(position).getItemList().get(0).path;
                // Caches the center-cropped result on disk and shows a gray placeholder until the
                // image loads.
                Glide.with(MyApplication.getAppContext()).load(cover).centerCrop().placeholder(R.color.gray_ccc).diskCacheStrategy(DiskCacheStrategy.RESULT).into(viewHolder.thumbView);
                viewHolder.nameView.setText(context.getString(R.string.all_pictures));
                viewHolder.countView.setVisibility(View.GONE);
            } else {
                String cover = buckets.get(position - 1).getItemList().get(0).path;
                Glide.with(MyApplication.getAppContext()).load(cover).centerCrop().placeholder(R.color.gray_ccc).diskCacheStrategy(DiskCacheStrategy.RESULT).into(viewHolder.thumbView);
                viewHolder.nameView.setText(buckets.get(position - 1).getBucketName());

                // Reads like 共12 for a bucket whose total is 12.
                String count = "共" + buckets.get(position - 1).getTotal();
                viewHolder.countView.setText(count);
                viewHolder.countView.setVisibility(View.VISIBLE);
            }

            // The broadcast carries the adapter position, not the bucket index, so a receiver has
            // to subtract 1 to get a real bucket and treat 0 as all pictures.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction("BUCKET_SELECT");
                    intent.putExtra("position", position);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });

            if (selectedPosition == position) {
                viewHolder.selectedView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectedView.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            // Adds one row for the all-pictures entry ahead of the buckets.
            return buckets.size() + 1;
        }

        public static class BucketItemHolder extends RecyclerView.ViewHolder {
            public ImageView thumbView;
            public TextView nameView;
            public TextView countView;
            public IconTextView selectedView;

            public BucketItemHolder(View itemView) {
                super(itemView);
                this.thumbView = (ImageView) itemView.findViewById(R.id.thumb);
                this.nameView = (TextView) itemView.findViewById(R.id.name);
                this.countView = (TextView) itemView.findViewById(R.id.count);
                this.selectedView = (IconTextView) itemView.findViewById(R.id.selected);
            }
        }
    }

}
