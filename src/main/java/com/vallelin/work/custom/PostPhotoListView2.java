/*
 * Shows a list of photos as fixed-size thumbnails inside this LinearLayout and rebuilds every
 * child each time setPhotoList is called. Each thumbnail loads getUrl through the shared Volley
 * ImageLoader. Tapping a thumbnail opens PhotoActivity with the getUrl2 values of all photos and
 * the tapped index. Until setPhotoList is called the view has no children.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.forum.PhotoActivity;
import com.vallelin.work.model.Photo;
import com.vallelin.work.util.MyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PostPhotoListView2 extends LinearLayout {
	private List<Photo> mPhotoList = new ArrayList<Photo>();

	public PostPhotoListView2(Context context) {
		super(context);
	}

	public PostPhotoListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PostPhotoListView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Keeps the caller's list reference rather than a copy and rebuilds at once. The list must be
	 * non-null, since addPhoto reads its size.
	 */
	public void setPhotoList(List<Photo> mPhotoList) {
		this.mPhotoList = mPhotoList;
		addPhoto();
	}

	private void addPhoto() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density  = dm.density;
		// Sizes are written in dp and converted to pixels. On a density-2.0 screen the 5 dp gap
		// becomes 10 px and each 100 dp thumbnail becomes 200 px square.
		int space = (int) (5 * density);
		int photoWidth = (int) (100 * density);
		int photoHeight = (int) (100 * density);
		
		// Clearing first makes repeated calls replace the thumbnails instead of appending to them.
		removeAllViews();

		// Every click listener shares this one list. The loop fills it completely before any tap
		// can happen, so each listener sends the full set of URLs.
		final ArrayList<String> imageList = new ArrayList<String>();
		for (int i = 0; i < mPhotoList.size(); i++) {
			// The anonymous listener can only read final locals, so the loop index is copied here
			// to give each thumbnail its own position.
			final int pos = i;
			imageList.add(mPhotoList.get(i).getUrl2());
			View view = LayoutInflater.from(getContext()).inflate(R.layout.item_post_photo, null);
			view.measure(0, 0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(photoWidth, photoHeight);
			params.rightMargin = space;
			view.setLayoutParams(params);
			
			NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.post_photo_show);
			imageView.setDefaultImageResId(R.color.gray_eee);
			imageView.setErrorImageResId(R.color.gray_eee);
			ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
			imageView.setImageUrl(mPhotoList.get(i).getUrl(), imageLoader);

			// 点击查看照片
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 启动照片切换视图
					Intent intent = new Intent(getContext(), PhotoActivity.class);
					intent.putStringArrayListExtra("imgList", imageList);
					intent.putExtra("position", pos);
					intent.putExtra("copy", true);
					getContext().startActivity(intent);
				}
			});

			addView(view);
		}
	}
}
