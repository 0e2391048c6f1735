/*
 * Shows one section of a job's details, chosen by the "type" extra, with a description and a photo
 * grid. onCreate gets the job id either from a serialized Job or from a plain "jobid" extra,
 * builds the views and requests /job/info.php. The answer comes back through JobInfoHandler as
 * message 0. handleJobInfoResult then sets the description text, fills in the Job if none was
 * passed, and lays out up to nine thumbnails. The share button relies on state that load sets: it
 * does nothing until infoDesc is filled, and it reads company data from job.
 */
package com.vallelin.work.activity.job;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.general.PhotoActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.Job;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JobInfoActivity extends BaseActivity {

	/**
	 * Comes from the "job" extra, or is parsed from the response's jobInfo when no extra was
	 * given; the share click reads its company info.
	 */
	private Job job;
	private String jobId;
	private String type = "";
	private String typeStr = "";

	/**
	 * Raw description text with <b> tags; stays null until a response parses, which is what the
	 * share click checks.
	 */
	private String infoDesc;

	private RelativeLayout photoLayout;
	private TextView noPhotoView;
	private TextView allPhotoView;
	private TextView infoDescView;

	/**
	 * Built on the first share tap and reused afterwards; onDestroy dismisses it and recycles its
	 * bitmaps.
	 */
	private SharePopup shareDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_info);

		if (getIntent().hasExtra("job")) {
			job = (Job) getIntent().getSerializableExtra("job");
			jobId = job.getJobid();
		} else {
			jobId = getIntent().getStringExtra("jobid");
		}

		type = getIntent().getStringExtra("type");
		typeStr = getIntent().getStringExtra("typeStr");

		// initViews runs first so the view fields exist before the asynchronous result reaches
		// handleJobInfoResult.
		initViews();
		loadJobInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (shareDialog != null) {
			shareDialog.dismiss();
			shareDialog.recycleBitmaps();
			shareDialog = null;
		}
	}

	private void initViews() {
		photoLayout = (RelativeLayout) findViewById(R.id.layout_photo);
		noPhotoView = (TextView) findViewById(R.id.no_photo);
		allPhotoView = (TextView) findViewById(R.id.all_photo);
		infoDescView = (TextView) findViewById(R.id.info_desc);
		LinearLayout layoutPhotoInfo = (LinearLayout) this
				.findViewById(R.id.layout_photo_info);

		// Only the eat, room and intro types show the photo section; for other types the grid is
		// still filled on load but stays hidden.
		if (type.equals("eat") || type.equals("room") || type.equals("intro")) {
			layoutPhotoInfo.setVisibility(View.VISIBLE);
		} else {
			layoutPhotoInfo.setVisibility(View.GONE);
		}

		((TextView) this.findViewById(R.id.title)).setText(typeStr);
		((TextView) this.findViewById(R.id.type)).setText(typeStr);

		((IconTextView) this.findViewById(R.id.tv_share))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Taps before the description has loaded are ignored.
						if (infoDesc == null)
							return;

						String shareURL = ApiUrls.webHost()
								+ "/job/info.php?jobid=" + jobId + "&type="
								+ type;

						// The company icon URL is used only when icon > 0 and iconflag is 0;
						// otherwise the app logo on the static host is shared.
						String icon = (job.getCompanyinfo().getIcon() > 0 && job
								.getCompanyinfo().getIconflag() == 0) ? job
								.getCompanyinfo().getIconurl() : ApiUrls
								.staticHost() + "/imgm/app_logo.png";
						String shareTitle = job.getCompanyinfo()
								.getShortname() + "-" + typeStr;
						// On screen the <b> tags are rendered as bold through applyBoldTags; the
						// shared text drops them instead.
						String shareDesc = infoDesc.replace("<b>", "")
								.replace("</b>", "");

						// The popup keeps the URL, title and text from the first tap, because
						// later taps reuse it without rebuilding it.
						if (shareDialog == null) {
							shareDialog = new SharePopup(JobInfoActivity.this,
									findViewById(R.id.tv_share), shareURL,
									shareTitle, shareDesc, icon);
						}

						if (shareDialog.isReady()) {
							shareDialog.show();
						}
					}
				});

	}

	private void loadJobInfo() {
		showLoading();

		// For example, jobid 12 and type eat give "jobid=12&type=eat". Request tag 0 matches the
		// msg.what the handler checks.
		String query = "jobid=" + jobId + "&type=" + type;
		RequestManager.getInstance().get(
				ApiUrls.buildApiUrl("/job/info.php", query), 0, handler);
	}

	/**
	 * Static, with a weak reference, so a late response does not hold the activity; a result that
	 * arrives after the activity is collected is dropped.
	 */
	private static class JobInfoHandler extends Handler {

		private final WeakReference<JobInfoActivity> ref;

		public JobInfoHandler(JobInfoActivity activity) {
			ref = new WeakReference<JobInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final JobInfoActivity activity = ref.get();
			if (activity == null)
				return;

			if (msg.what == 0) {
				activity.handleJobInfoResult((String) msg.obj);
			}
		}
	}

	/**
	 * Initialized with the instance, before onCreate runs, so loadJobInfo always has a handler to
	 * pass.
	 */
	private JobInfoHandler handler = new JobInfoHandler(this);

	private void handleJobInfoResult(String response) {
		hideLoading();

		// The literal "error" marks a failed request. Any other text is parsed as JSON, and a
		// parse or layout exception also ends in showFail.
		if (!TextUtils.equals("error", response)) {
			try {
				JSONObject jobObject = new JSONObject(response);
				infoDesc = jobObject.getJSONObject("jobInfo").optString(
						"infodesc");

				SpannableStringBuilder builder = CommonUtils.applyBoldTags(
						JobInfoActivity.this, infoDesc);
				infoDescView.setText(builder);

				Gson gson = new Gson();
				// A Job passed through the intent is kept; the response copy is only used to fill
				// one in.
				if (jobObject.has("jobInfo") && job == null) {
					job = gson.fromJson(jobObject.getString("jobInfo"),
							Job.class);
				}

				JSONArray photoArray = jobObject.optJSONArray("photoList");

				final ArrayList<String> imageUrls = new ArrayList<String>();
				final ArrayList<String> imageTitles = new ArrayList<String>();

				for (int i = 0; i < photoArray.length(); i++) {
					JSONObject photoObject = photoArray.getJSONObject(i);
					imageUrls.add(photoObject.optString("url"));
					imageTitles.add(photoObject.optString("title"));
				}

				// The grid shows at most nine photos. With 14 photos, nine thumbnails appear, but
				// the count text and both click targets still carry all 14.
				int num = 9;
				if (photoArray.length() < 9) {
					num = photoArray.length();
				}

				// Clears earlier thumbnails so a repeated result does not stack views.
				photoLayout.removeAllViews();
				if (num == 0) {
					noPhotoView.setVisibility(View.VISIBLE);
					photoLayout.setVisibility(View.GONE);
					allPhotoView.setVisibility(View.GONE);
				} else {
					noPhotoView.setVisibility(View.GONE);
					photoLayout.setVisibility(View.VISIBLE);
					allPhotoView.setVisibility(View.VISIBLE);

					DisplayMetrics dm = getResources().getDisplayMetrics();
					float density = dm.density;

					// Grid geometry, for example with density 2, widthPixels 1080 and no padding:
					// space is 10, cell width is (1080-20)/3 = 353, and height is 150 px.
					int layoutWidth = dm.widthPixels
							- photoLayout.getPaddingLeft()
							- photoLayout.getPaddingRight();
					int space = (int) (5.0f * density + 0.5f);// 间距
					int width = (layoutWidth - space * 2) / 3;
					int height = (int) (75.0f * density + 0.5f);

					for (int i = 0; i < num; i++) {
						final String url = imageUrls.get(i);

						// Three per row. With the numbers above, i = 4 gives row 1, col 1, so
						// leftMargin is 363 and topMargin is 160.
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

						// Final copy of the index for the listener. PhotoActivity receives the
						// full lists plus this start position, so it can page past the first nine.
						final int position = i;

						view.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(
										JobInfoActivity.this,
										PhotoActivity.class);
								intent.putStringArrayListExtra("imgList",
										imageUrls);
								intent.putStringArrayListExtra("titleList",
										imageTitles);
								intent.putExtra("position", position);
								startActivity(intent);
							}
						});

						photoLayout.addView(view);
					}

					// The {num} placeholder is replaced with the total photo count, not the number
					// shown.
					String allPhotoViewSTR = getString(R.string.photo_num)
							.replace("{num}",
									String.valueOf(photoArray.length()));
					allPhotoView.setText(allPhotoViewSTR);

					allPhotoView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(JobInfoActivity.this,
									JobPhotoActivity.class);
							intent.putStringArrayListExtra("imgList", imageUrls);
							intent.putStringArrayListExtra("titleList",
									imageTitles);
							startActivity(intent);
						}

					});

				}

			} catch (Exception e) {
				e.printStackTrace();
				showFail();
			}

		} else {

			showFail();
		}

	}

}
