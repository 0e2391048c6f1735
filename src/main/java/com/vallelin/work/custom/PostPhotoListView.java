/*
 * Lays out a list of photos as a three-column grid of square thumbnails, placed by margins inside
 * this RelativeLayout and loaded over the network through a shared Volley ImageLoader. Calling
 * setPhotoList replaces the list and rebuilds every child view. Tapping a thumbnail opens
 * PostPhotoActivity with each photo's getUrl2 value and the tapped index.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.forum.PostPhotoActivity;
import com.vallelin.work.model.Photo;
import com.vallelin.work.util.MyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PostPhotoListView extends RelativeLayout {

    /**
     * Starts empty, so the view shows nothing until setPhotoList is called.
     */
    private List<Photo> mPhotoList = new ArrayList<Photo>();

    public PostPhotoListView(Context context) {
        super(context);
    }

    public PostPhotoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostPhotoListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The list is stored as given; a null list makes addPhoto throw when it calls size().
     */
    public void setPhotoList(List<Photo> photoList) {
        mPhotoList = photoList;
        addPhoto();
    }

    private void addPhoto() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float scale = dm.density;
        // Uses the full screen width rather than this view's measured width, so the grid assumes
        // the view spans the screen minus its own padding.
        final int totalWidth = dm.widthPixels - getPaddingLeft() - getPaddingRight();
        // Converts 5 dp to pixels with rounding; at density 2.0 this gives 10 px.
        final int ITEM_PADDING = (int) (5 * scale + 0.5f);
        // Two gaps sit between three cells; for example, 1080 px with 10 px gaps gives (1080 - 20)
        // / 3 = 353 px per cell.
        final int ITEM_WIDTH_HEIGHT = (totalWidth - 2 * ITEM_PADDING) / 3;
        removeAllViews();
        final ArrayList<String> imageList = new ArrayList<String>();
        for (int i = 0; i < mPhotoList.size(); i++) {
            final int j = i;
            // Index 4 lands in row 1, column 1, so it is offset by one cell plus one gap from both
            // the left and the top.
            final int row = i / 3;
            int column = i % 3;
            // Every listener shares this one list, so by the time a tap happens each listener sees
            // all the entries.
            imageList.add(mPhotoList.get(i).getUrl2());
            View childView = LayoutInflater.from(getContext()).inflate(R.layout.item_post_photo, null);
            childView.measure(0, 0);
            LayoutParams params = new LayoutParams(ITEM_WIDTH_HEIGHT, ITEM_WIDTH_HEIGHT);
            params.leftMargin = column * (ITEM_WIDTH_HEIGHT + ITEM_PADDING);
            params.topMargin = row * (ITEM_WIDTH_HEIGHT + ITEM_PADDING);
            childView.setLayoutParams(params);
            NetworkImageView imageView = (NetworkImageView) childView.findViewById(R.id.post_photo_show);
            // The gray color shows while the image loads and also if loading fails.
            imageView.setDefaultImageResId(R.color.gray_eee);
            imageView.setErrorImageResId(R.color.gray_eee);
            ImageLoader imageLoader = MyImageLoader.getInstance(getContext()).getImageLoader();
            imageView.setImageUrl(mPhotoList.get(i).getUrl(), imageLoader);
            childView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), PostPhotoActivity.class);
                    intent.putStringArrayListExtra("imgList", imageList);
                    // j is a final copy of i so that the listener can capture it.
                    intent.putExtra("position", j);
                    getContext().startActivity(intent);
                }
            });
            addView(childView);
        }
    }

}
