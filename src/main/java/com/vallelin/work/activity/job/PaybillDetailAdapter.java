/*
 * Binds each monthly entry to a row that holds a month label and a grid of photo tiles, three per
 * row. Each tile is placed in a RelativeLayout by explicit left and top margins computed from its
 * index. Tapping a tile opens PhotoActivity with every image URL and title of that month plus the
 * tapped index.
 */
package com.vallelin.work.activity.job;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.forum.PhotoActivity;
import com.vallelin.work.model.Paybill;
import com.vallelin.work.model.PaybillList;
import com.vallelin.work.util.MyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PaybillDetailAdapter extends RecyclerView.Adapter<PaybillDetailAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Kept by reference, so callers that change this list must notify the adapter themselves.
     */
    private List<PaybillList> mPaytbillLists;

    public PaybillDetailAdapter(Context context, List<PaybillList> list) {
        mContext = context;
        mPaytbillLists = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_paybill, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final PaybillList list = mPaytbillLists.get(position);
        holder.month.setText(list.getMonth());

        // Holders are recycled, so tiles left from a previously bound month must be removed before
        // new ones are added.
        holder.paybillLayout.removeAllViews();
        // 绘制界面
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        final float density = dm.density;
        int paddingW = holder.paybillLayout.getPaddingLeft() + holder.paybillLayout.getPaddingRight();
        // Tile width comes from the screen width minus this layout's horizontal padding, not from
        // the layout's measured width.
        int width = dm.widthPixels - paddingW;
        int margin = (int) (5 * density + 0.5f);
        // Splits the width into three columns with two 5dp gaps. At 1080px width, density 3 and no
        // padding, margin is 15, w is (1080 - 30) / 3 = 350 and h is 225.
        int w = (width - margin * 2) / 3;
        int h = (int) (75 * density + 0.5f);
        // Every tile's listener shares these two lists, so any tile passes the whole month's
        // images and titles.
        final ArrayList<String> imageList = new ArrayList<String>();
        final ArrayList<String> titleList = new ArrayList<String>();
        for (int i = 0; i < list.getPaybillList().size(); ++i) {
            final Paybill item = list.getPaybillList().get(i);
            // Copied into a final local so the click listener sends this tile's own index.
            final int pos = i;
            int line = i / 3;
            int column = i % 3;
            imageList.add(item.getUrl());
            titleList.add(item.getTitle());

            View view = LayoutInflater.from(mContext).inflate(R.layout.item_post_photo, null);
            view.measure(0, 0);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = (w + margin) * column;
            lp.topMargin = (h + margin) * line;
            view.setLayoutParams(lp);

            NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.post_photo_show);
            imageView.setDefaultImageResId(R.color.gray_eee);
            imageView.setErrorImageResId(R.color.gray_eee);
            ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
            imageView.setImageUrl(item.getUrl(), imageLoader);

            // 点击查看
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PhotoActivity.class);
                    intent.putStringArrayListExtra("imgList", imageList);
                    intent.putStringArrayListExtra("titleList", titleList);
                    intent.putExtra("position", pos);
                    mContext.startActivity(intent);
                }
            });

            holder.paybillLayout.addView(view);
        }
    }

    @Override
    public int getItemCount() {
        return mPaytbillLists.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView month;
        public RelativeLayout paybillLayout;

        public ViewHolder(View view) {
            super(view);
            month = (TextView) view.findViewById(R.id.month);
            paybillLayout = (RelativeLayout) view.findViewById(R.id.layout_paybill);
        }
    }
}
