package com.vallelin.work.custom.viewpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of photos, one per page, whose height follows each photo's shape: the height of the
 * current photo, and while swiping a blend of the two photos in view.
 */
public class Mu5ViewPager extends ViewPager {

	private final List<String> photoUrls = new ArrayList<String>();
	private PhotoPagerListener listener;
	/** Height, in pixels, each loaded photo wants at the pager's width. */
	private final SparseIntArray photoHeights = new SparseIntArray();

	public Mu5ViewPager(Context context) {
		super(context);
		init();
	}

	public Mu5ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				int from = photoHeights.get(position, 0);
				int to = photoHeights.get(position + 1, 0);
				if (from > 0 && to > 0) {
					applyHeight((int) (from + (to - from) * positionOffset));
				} else if (from > 0 && positionOffset == 0) {
					applyHeight(from);
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (listener != null) {
					listener.onPhotoSelected(position);
				}
			}
		});
	}

	/**
	 * Shows one page per URL. Each page's image view is handed to listener.loadPhotoImage.
	 */
	public void setPhotoUrls(List<String> urls, PhotoPagerListener listener) {
		this.listener = listener;
		photoUrls.clear();
		photoUrls.addAll(urls);
		photoHeights.clear();
		setAdapter(new PhotoAdapter());
	}

	/**
	 * Puts a loaded photo into its page and keeps its height at the pager's width for the swipe. A
	 * photo narrower than minRatio (width / height) counts as that ratio, so no page is taller.
	 */
	public void showPhoto(Bitmap bitmap, int index, ImageView imageView, float minRatio) {
		imageView.setImageBitmap(bitmap);
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
		if (ratio < minRatio) {
			ratio = minRatio;
		}
		photoHeights.put(index, (int) (width / ratio));
		if (index == getCurrentItem()) {
			applyHeight(photoHeights.get(index));
		}
	}

	private void applyHeight(int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params != null && params.height != height) {
			params.height = height;
			setLayoutParams(params);
		}
	}

	private class PhotoAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photoUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(container.getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			if (listener != null) {
				listener.loadPhotoImage(imageView, photoUrls.get(position), position);
			}
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
