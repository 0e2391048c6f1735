/*
 * Lists pay slips grouped by month. Each row is a month label above a three-column grid of photo
 * thumbnails, placed by hand inside a RelativeLayout. Each thumbnail loads through the shared
 * Volley image loader. Tapping one opens PhotoActivity with the month's full URL and title lists
 * and the tapped index.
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
import com.vallelin.work.activity.general.PhotoActivity;
import com.vallelin.work.model.Paybill;
import com.vallelin.work.model.PaybillList;
import com.vallelin.work.util.RequestManager2;

import java.util.ArrayList;
import java.util.List;

public class PaybillAdapter extends RecyclerView.Adapter<PaybillAdapter.PaybillViewHolder> {

    private List<PaybillList> paybills;
    private Context context;

    public PaybillAdapter(Context context, List<PaybillList> paybills) {
        this.context = context;
        this.paybills = paybills;
    }

    @Override
    public int getItemCount() {
        return paybills.size();
    }

    @Override
    public PaybillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paybill, parent, false);
        return new PaybillViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PaybillViewHolder holder, int position) {
        PaybillList paybillList = paybills.get(position);
        holder.monthText.setText(paybillList.getMonth());
        // Recycled holders still contain the previous month's thumbnails, so they are cleared
        // before the new ones are added.
        holder.photosLayout.removeAllViews();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int boxWidth = displayMetrics.widthPixels - holder.photosLayout.getPaddingLeft() - holder.photosLayout.getPaddingRight(); // 内容总长度
        final int margin = (int) (5 * density + 0.5f); // 图片之间间距
        // Example: with widthPixels 1080, no padding and density 3, margin is 15, imgWidth is
        // (1080 - 30) / 3 = 350, and height is 225.
        final int imgWidth = (boxWidth - margin * 2) / 3; // 每张图片的长度
        final int height = (int) (75 * density + 0.5f); // 图片高度

        // Both lists are filled across the whole loop before any tap can happen, so every
        // thumbnail's listener sees the complete lists for the month.
        final ArrayList<String> url = new ArrayList<>();
        final ArrayList<String> title = new ArrayList<>();
        for (int i = 0; i < paybillList.getPaybillList().size(); i++) {
            Paybill paybill = paybillList.getPaybillList().get(i);
            int n = i / 3; // 第几行
            int m = i % 3; // 第几列

            url.add(paybill.getUrl());
            title.add(paybill.getTitle());
            View v = LayoutInflater.from(context).inflate(R.layout.item_post_photo, null);
            v.measure(0, 0); // 根据子控件的大小计算父控件
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imgWidth, height);
            // Thumbnails are placed by margins alone. Index 4 falls in row 1, column 1, so with
            // the sizes above its left margin is 365 and its top margin is 240.
            layoutParams.leftMargin = (imgWidth + margin) * m;
            layoutParams.topMargin = (height + margin) * n;
            v.setLayoutParams(layoutParams);

            final NetworkImageView photoShow = (NetworkImageView) v.findViewById(R.id.post_photo_show);
            photoShow.setDefaultImageResId(R.color.gray_eee);
            photoShow.setErrorImageResId(R.color.gray_eee);
            ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
            photoShow.setImageUrl(paybill.getUrl(), imageLoader);
            // i changes on each pass, so the listener captures this fixed copy as the index it
            // sends.
            final int pos = i;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PhotoActivity.class);
                    intent.putStringArrayListExtra("imgList", url);
                    intent.putStringArrayListExtra("titleList", title);
                    intent.putExtra("position", pos);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            holder.photosLayout.addView(v);
        }
    }

    public class PaybillViewHolder extends RecyclerView.ViewHolder {
        public TextView monthText;
        public RelativeLayout photosLayout;

        public PaybillViewHolder(View v) {
            super(v);
            monthText = (TextView) v.findViewById(R.id.month);
            photosLayout = (RelativeLayout) v.findViewById(R.id.layout_paybill);
        }
    }
}
