/*
 * Lays out a list of photos as a fixed three-column grid of network images, placing each cell by
 * its margins inside this RelativeLayout, and can open PhotoActivity when a cell is tapped. The
 * values given to setSquare, setClick and setWidth are read only when setPhotoList runs
 * layoutPhotos, so they must be set before the list is passed in. An empty list hides the whole
 * view.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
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
import com.vallelin.work.activity.general.PhotoActivity;
import com.vallelin.work.model.Photo;
import com.vallelin.work.util.RequestManager2;

import java.util.ArrayList;
import java.util.List;

public class PhotoListView extends RelativeLayout {
	private List<Photo> photos = new ArrayList<Photo>();
	private boolean square = true;
	private boolean clickable = false;
	/**
	 * Target width in pixels. Zero or below means the screen width, which layoutPhotos then stores
	 * here, so later calls reuse it.
	 */
	private int width = -1;

	public PhotoListView(Context context) {
		super(context);
	}

	public PhotoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setSquare(boolean square) {
		this.square = square;
	}

	public void setClick(boolean clickable) {
		this.clickable = clickable;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setPhotoList(List<Photo> photos) {
		this.photos = photos;

		layoutPhotos();
	}

	@SuppressLint("InflateParams")
	private void layoutPhotos() {
		DisplayMetrics dm = getResources().getDisplayMetrics();

		int x = 0, y = 0;
		float density = dm.density;
		
		if (width <= 0)
			width = dm.widthPixels;

		int innerWidth = width - getPaddingLeft() - getPaddingRight();
		int spacing = (int) (5 * density + 0.5f);
		// Two gaps sit between three cells. Example: width 1080, no padding and density 3 give
		// spacing 15 and itemWidth (1080-30)/3 = 350; with square off, the height is 262.
		int itemWidth = (innerWidth - 2 * spacing) / 3;
		int itemHeight = square ? itemWidth : (int) (itemWidth*0.75);

		removeAllViews();

		if (photos.size() > 0) {
			final ArrayList<String> urls = new ArrayList<String>();

			for (int i=0; i<photos.size(); i++) {
				// Photo 4 lands in column 1, row 1, so with the numbers above both its left and
				// top margins are 365.
				x = i%3;
				y = i/3;

				// The tap list is built from getUrl2, while the cell itself loads getUrl. Every
				// listener shares this list, and it is complete by the time any tap arrives.
				urls.add(photos.get(i).getUrl2());

				final int position = i;
				View v = LayoutInflater.from(getContext()).inflate(R.layout.item_post_photo, null);
				v.measure(0, 0);

				LayoutParams pv = new LayoutParams(itemWidth, itemHeight);
				pv.leftMargin = (itemWidth + spacing)*x;
				pv.topMargin = (itemHeight + spacing)*y;
				v.setLayoutParams(pv);

				NetworkImageView nv = (NetworkImageView) v.findViewById(R.id.post_photo_show);
				nv.setDefaultImageResId(R.color.gray_eee);
				nv.setErrorImageResId(R.color.gray_eee);

				ImageLoader loader = RequestManager2.getInstance().getImageLoader();
				nv.setImageUrl(photos.get(i).getUrl(), loader);

				// position tells PhotoActivity which entry of the full list to open first.
				// FLAG_ACTIVITY_NEW_TASK lets the start work when getContext() is not an Activity.
				if (clickable)
					v.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getContext(), PhotoActivity.class);
							intent.putStringArrayListExtra("imgList", urls);
							intent.putExtra("position", position);
							intent.putExtra("copy", true);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(intent);
						}
					});

				addView(v);
			}

			setVisibility(View.VISIBLE);
		} else
			setVisibility(View.GONE);
	}
}
