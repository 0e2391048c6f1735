package com.vallelin.work.custom.viewpager;

import android.widget.ImageView;

/**
 * What a Mu5ViewPager asks of its owner.
 */
public interface PhotoPagerListener {

	/** The page at selectedPosition became the current one. */
	void onPhotoSelected(int selectedPosition);

	/**
	 * Loads the photo at url for page index into imageView; the owner hands the bitmap back with
	 * Mu5ViewPager.showPhoto.
	 */
	void loadPhotoImage(ImageView imageView, String url, int index);
}
