/*
 * Shows a post's images full screen in a swipeable pager. It starts at the image the caller picked
 * and keeps an "n/total" label in step with the page. Each page loads its image from a URL through
 * the shared Volley image loader. A long press on a loaded image opens a dialog whose save button
 * writes the bitmap as a JPEG into the external Download folder and asks the media scanner to
 * index it. A single tap closes the screen, and while an image is being moved the pager's paging
 * is switched off.
 */
package com.vallelin.work.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.vallelin.work.util.MyImageLoader;
import com.vallelin.work.util.VersionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 帖子的所有图片
 */
public class PostPhotoActivity extends BaseActivity {
	/**
	 * Custom pager whose paging is switched off and back on by each page's moving callbacks.
	 */
	private MyViewPager mViewPager;
	private TextView mOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_photo);
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		Intent intent = getIntent();
		// The caller must put the image URL list under "imgList", because getStringArrayListExtra
		// returns null when it is missing and the size call below would then throw; "position" is
		// zero-based and defaults to the first image.
		int position = intent.getIntExtra("position", 0);
		final ArrayList<String> imgList = intent.getStringArrayListExtra("imgList");
		final int total = imgList.size();

		mViewPager = (MyViewPager) findViewById(R.id.photoViewPager);
		mViewPager.setAdapter(new SamplePagerAdapter(imgList, this));
		mViewPager.setCurrentItem(position);

		mOrder = (TextView) findViewById(R.id.order);
		// The label is one-based, so position 0 of 5 images shows "1/5", and swiping to index 3
		// later shows "4/5" with the same total.
		String orderLabel = (position + 1) + "/" + total;
		mOrder.setText(orderLabel);

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageSelected(int position) {
				String orderLabel = (position + 1) + "/" + total;
				mOrder.setText(orderLabel);
			}
		});
	}

	/**
	 * show saveDialog for user to save image
	 */
	private void showSaveDialog(final Bitmap bitmap, final String fileName) {
		// The dialog is held in a final local so the save button's listener can dismiss it before
		// writing the file.
		final SaveDialog saveDialog = new SaveDialog(this);
		saveDialog.setOnSaveClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDialog.dismiss();
				saveFile(bitmap, fileName);
			}
		});
		saveDialog.show();
	}

	/**
	 * Save a file to Download Directory 
	 */
	private void saveFile(Bitmap bitmap, String fileName) {
		// Without external storage no file is written, and the user gets the SD card error dialog
		// instead.
		if (VersionManager.isSDCardAvailable()) {
			try{
				String rootPath = Environment.getExternalStorageDirectory() + "/Download/";
				File root = new File(rootPath);
				// mkdir makes only the Download folder itself and relies on the external storage
				// root already existing.
				if (!root.exists()) {
					root.mkdir();
				}
				File myCaptureFile = new File(rootPath + fileName);
				// The file name comes from the image URL's last path segment, so saving the same
				// image again writes over the earlier file.
				BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(myCaptureFile));
				// The inner finally closes the stream even when compress or flush throws; that
				// exception then reaches the outer catch and shows the failure toast.
				try {
					// Always written as JPEG at quality 90, whatever format the image was
					// downloaded in.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					bos.flush();
				} finally {
					bos.close();
				}
				Toast.makeText(
					this, getString(R.string.save_photo_success), Toast.LENGTH_SHORT)
					.show();
				// Broadcasting the file URI lets the media scanner add the new picture so gallery
				// apps can list it.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(myCaptureFile);
				intent.setData(uri);
				sendBroadcast(intent);
			} catch(Exception e) {
				Toast.makeText(
					this, getString(R.string.save_photo_fail), Toast.LENGTH_SHORT)
					.show();
				e.printStackTrace();
			}
		}
		else {
			VersionManager.showSDCardErrorDialog(this);
		}
	}

	class SamplePagerAdapter extends PagerAdapter {
		private ArrayList<String> mImageList;
		private Context mContext;

		public SamplePagerAdapter(ArrayList<String> list, Context context) {
			mImageList = list;
			mContext = context;
		}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			// The page is inflated without a parent and then added to the container at full size.
			// The returned view is itself the page key, which isViewFromObject compares by
			// identity and destroyItem removes.
			View v = LayoutInflater.from(mContext).inflate(R.layout.item_photo, null);
			MatrixNetworkImageView photoView = (MatrixNetworkImageView) v.findViewById(R.id.photo);
			ImageLoader mImageLoader = MyImageLoader.getInstance(mContext).getImageLoader();
			photoView.setImageUrl(mImageList.get(position), mImageLoader);
			photoView.setLongPressListener(new MatrixNetworkImageView.OnLongPressListener(){
				@Override
				public void onLongPress(View v) {
					NetworkImageView photo = (NetworkImageView) v;
					Drawable drawable = photo.getDrawable();
					// nothing to save until the image has been loaded
					if (!(drawable instanceof BitmapDrawable)) {
						return;
					}
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					// The save name is the URL's last path segment, for example ".../img/b.jpg"
					// gives "b.jpg".
					String[] strings = mImageList.get(position).split("/", -1);
					showSaveDialog(bitmap, strings[strings.length - 1]);
				}
			});
			photoView.setOnSingleTapListener(new MatrixNetworkImageView.OnSingleTapListener(){
				@Override
				public void onSingleTap() {
					// A single tap closes the whole viewer, not only the current page.
					finish();
				}
			});
			// While the user drags the image inside its view, paging is turned off so the drag
			// does not also change the page.
			photoView.setOnMovingListener(new MatrixNetworkImageView.OnMovingListener() {
				@Override
				public void onMovingStart() {
					mViewPager.disablePaging();
				}
				@Override
				public void onMovingEnd() {
					mViewPager.enablePaging();
				}
			});
			container.addView(v, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}		
	}	
}
