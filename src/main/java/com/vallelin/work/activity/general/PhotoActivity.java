/*
 * Shows a swipeable gallery of network images from the "imgList" extra, opening at "position" with
 * an "n/total" counter. Optional extras change its behaviour: "titleList" adds per-page titles,
 * "no_order" hides the counter, "copy" enables long-press saving, and "toast" shows a message
 * once. The inner adapter builds each page. A single tap on any page closes the activity, and
 * panning a zoomed image pauses paging.
 */
package com.vallelin.work.activity.general;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.custom.MatrixNetworkImageView;
import com.vallelin.work.custom.MyViewPager;
import com.vallelin.work.custom.SaveDialog;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager2;

import java.util.ArrayList;

public class PhotoActivity extends BaseActivity {

	/**
	 * Kept so that onResume can remove "toast" after showing it, so the message is not repeated on
	 * a later resume.
	 */
	private Intent intent;
	private MyViewPager viewPager;
	private TextView orderText;
	private TextView titleText;
	/**
	 * Starts empty, so without a "titleList" extra every page simply hides its title.
	 */
	ArrayList<String> titles = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);

		intent = getIntent();

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (intent.hasExtra("toast")) {
			Toast.makeText(this, intent.getStringExtra("toast"), Toast.LENGTH_SHORT).show();
			intent.removeExtra("toast");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		int position = intent.getIntExtra("position", 0);
		ArrayList<String> imgList = intent.getStringArrayListExtra("imgList");
		// "imgList" is required; a missing list throws here.
		final int num = imgList.size();
		if (intent.hasExtra("titleList")) {
			titles = intent.getStringArrayListExtra("titleList");
		}

		viewPager = (MyViewPager) findViewById(R.id.photoViewPager);
		PhotoPagerAdapter adapter = new PhotoPagerAdapter(imgList, this);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);
		orderText = (TextView) findViewById(R.id.order);
		titleText = (TextView) findViewById(R.id.title);
		// Opening at position 2 of 5 images shows "3/5".
		orderText.setText((position + 1) + "/" + num);
		if (intent.hasExtra("no_order")) {
			orderText.setVisibility(View.GONE);
		} else {
			orderText.setVisibility(View.VISIBLE);
		}
		// The title list may be shorter than the image list; pages past its end, or with empty
		// titles, hide the title. The same check is repeated in onPageSelected, and the two must
		// stay in step.
		if (titles.size() > position && !TextUtils.isEmpty(titles.get(position))) {
			titleText.setText(titles.get(position));
			titleText.setVisibility(View.VISIBLE);
		} else {
			titleText.setText(null);
			titleText.setVisibility(View.GONE);
		}

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				orderText.setText((position + 1) + "/" + num);
				if (titles.size() > position && !TextUtils.isEmpty(titles.get(position))) {
					titleText.setText(titles.get(position));
					titleText.setVisibility(View.VISIBLE);
				} else {
					titleText.setText(null);
					titleText.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * Closes the dialog first, then saves the bitmap under the given name.
	 */
	private void showSaveDialog(final Bitmap bmp, final String filename) {

		final SaveDialog saveDialog = new SaveDialog(this);
		saveDialog.setOnSaveClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveDialog.dismiss();

				BitmapUtils.savePhotoToDownloads(PhotoActivity.this, bmp, filename);
			}
		});
		saveDialog.show();
	}

	/**
	 * Builds one page per URL. Each page view is itself the key object, so isViewFromObject
	 * compares by identity.
	 */
	class PhotoPagerAdapter extends PagerAdapter {
		private Context context;
		private ArrayList<String> imageUrls;

		public PhotoPagerAdapter(ArrayList<String> imageUrls, Context context) {
			this.imageUrls = imageUrls;
			this.context = context;
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@SuppressLint("InflateParams")
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Inflated without a parent; layout params are given explicitly when the view is added
			// below.
			View view = LayoutInflater.from(context).inflate(R.layout.item_photo, null);

			final MatrixNetworkImageView image = (MatrixNetworkImageView) view.findViewById(R.id.photo);
			ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
			image.setImageUrl(imageUrls.get(position), imageLoader);
			// Long-press saving is only wired when the "copy" extra is present.
			if (intent.hasExtra("copy")) {
				image.setLongPressListener(new MatrixNetworkImageView.OnLongPressListener() {
					@Override
					public void onLongPress(View view) {
						if (!(((NetworkImageView) view).getDrawable() instanceof BitmapDrawable)) {
							return;
						}
						Bitmap bitmap = ((BitmapDrawable) ((NetworkImageView) view).getDrawable()).getBitmap();
						// The file name is the URL's last path segment; a URL ending in "/" gives
						// an empty name.
						String[] arr = imageUrls.get(position).split("/", -1);
						showSaveDialog(bitmap, arr[arr.length - 1]);
					}
				});
			}
			image.setOnSingleTapListener(new MatrixNetworkImageView.OnSingleTapListener() {
				@Override
				public void onSingleTap() {
					finish();
				}
			});
			// While the image is being panned, paging is switched off so the drag moves the
			// picture rather than the pager.
			image.setOnMovingListener(new MatrixNetworkImageView.OnMovingListener() {
				@Override
				public void onMovingStart() {
					viewPager.disablePaging();
				}

				@Override
				public void onMovingEnd() {
					viewPager.enablePaging();
				}
			});

			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}
	}

}
