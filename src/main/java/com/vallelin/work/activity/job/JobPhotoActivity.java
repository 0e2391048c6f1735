package com.vallelin.work.activity.job;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.general.PhotoActivity;
import com.vallelin.work.util.RequestManager2;

import java.util.ArrayList;

public class JobPhotoActivity extends BaseActivity {

	/**
	 * The empty lists are replaced in onCreate by the intent extras.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();
	private ArrayList<String> imageTitles = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_photo);

		imageUrls = getIntent().getStringArrayListExtra("imgList");
		imageTitles = getIntent().getStringArrayListExtra("titleList");

		initViews();
	}

	private void initViews() {
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.layout_photo);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;

		// Geometry, for example at density 2, widthPixels 720 and no padding: space is 10, cell
		// width is (720-20)/3 = 233, and height is 150 px.
		int layoutWidth = dm.widthPixels - layout.getPaddingLeft()
				- layout.getPaddingRight();
		int space = (int) (5.0f * density + 0.5f);// 间距
		int width = (layoutWidth - space * 2) / 3;
		int height = (int) (75.0f * density + 0.5f);

		for (int i = 0; i < imageUrls.size(); i++) {
			final String url = imageUrls.get(i);

			// Rows grow without limit. For example, i = 7 gives row 2, col 1, so leftMargin is 243
			// and topMargin is 320 with the numbers above.
			int row = i / 3;
			int col = i % 3;

			View view = LayoutInflater.from(this).inflate(
					R.layout.item_post_photo, null);
			view.measure(0, 0);

			LayoutParams lp = new LayoutParams(width, height);
			lp.leftMargin = (width + space) * col;
			lp.topMargin = (height + space) * row;

			view.setLayoutParams(lp);

			NetworkImageView showImage = (NetworkImageView) view
					.findViewById(R.id.post_photo_show);
			showImage.setDefaultImageResId(R.color.gray_eee);
			showImage.setErrorImageResId(R.color.gray_eee);
			showImage.setImageUrl(url, RequestManager2.getInstance()
					.getImageLoader());

			// Final copy of the index for the listener, used as PhotoActivity's start position.
			final int position = i;

			view.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(JobPhotoActivity.this,
							PhotoActivity.class);
					intent.putStringArrayListExtra("imgList", imageUrls);
					intent.putStringArrayListExtra("titleList", imageTitles);
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});

			layout.addView(view);
		}
	}

}
