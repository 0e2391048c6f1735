/*
 * Lets the user rate a company on five scores, write a remark with emoji and attach photos, then
 * posts it. onCreate reads the company from the launching intent, builds the views and requests
 * any earlier remark. MyHandler routes each server reply to a completion method by its request
 * code: 0 for the earlier remark, 1 for each photo upload and 2 for the posted remark. Photos
 * picked in AlbumActivity arrive as a local broadcast and are uploaded at once. Submit waits,
 * through commentFlag and uploadingCount, until every new photo has a server id. Selection state
 * is shared with other screens through the static fields of Bimp.
 */
package com.vallelin.work.activity.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.forum.AlbumActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.EmojiEditView;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.custom.MyRatingBar;
import com.vallelin.work.custom.UploadDialog;
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.model.ImageItem;
import com.vallelin.work.model.Photo;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.Bimp;
import com.vallelin.work.util.EmojiManager;
import com.vallelin.work.util.MyImageLoader;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AddRemarkActivity extends BaseActivity {

	/**
	 * Read from the launching intent. mOrdid stays null unless an "ordid" extra is present, and
	 * comment() sends it only when it is non-empty.
	 */
	private String mCompanyid;
	private String mIconurl;
	private String mCompanyname;
	private String mOrdid;
	/**
	 * Submit refuses to post unless every one of these five bars has a rating above zero.
	 */
	private MyRatingBar mBarTotal, mBarEat, mBarRoom, mBarJob, mBarPay;
	private LinearLayout ratingBarLayout;
	private EditText mEtContent;
	private TextView submit;

	private UploadDialog mUploadDialog;

	private RelativeLayout photoListView;
	/**
	 * One map per newly picked local photo, holding "path" and, once its upload reply matches that
	 * path, "photoid". Index i mirrors Bimp.tempSelectBitmap index i, and the delete handler in
	 * addView relies on this.
	 */
	private ArrayList<HashMap<String, Object>> mImageList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Set to 1 when submit is pressed while uploads are still running, so that uploadPhotoComplete
	 * posts the remark when the last id arrives.
	 */
	private int commentFlag = 0;
	// Number of photo uploads still waiting for a reply
	private int uploadingCount = 0;

	/**
	 * Photos already on the server from an earlier remark. initDataComplete replaces this list,
	 * and getPhotoids sends these ids before those of new photos.
	 */
	private List<Photo> mPhotoList = new ArrayList<Photo>();

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "POST_PHOTO_MULTI_SELECTED":

				// Clearing first gives every selected path a fresh map without a photoid, so each
				// one in the selection is uploaded again below.
				mImageList.clear();
				for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
					ImageItem imageItem = Bimp.tempSelectBitmap.get(i);
					String path = imageItem.getImagePath();

					if (i < mImageList.size()) {
						HashMap<String, Object> map = mImageList.get(i);
						if (!path.equals(map.get("path"))) {
							map.put("path", path);
							mImageList.set(i, map);
						}
					} else {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("path", path);
						mImageList.add(map);
					}

					// Each queued upload raises uploadingCount, and its reply comes back through
					// mHandler with code 1.
					uploadPhoto(path);
				}

				addView();

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Holds the activity only weakly, so queued requests do not keep a finished screen alive.
	 */
	private MyHandler mHandler = new MyHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_comment);
		mCompanyid = getIntent().getStringExtra("companyid");
		mIconurl = getIntent().getStringExtra("iconurl");
		mCompanyname = getIntent().getStringExtra("companyname");

		if (getIntent().hasExtra("ordid")) {
			mOrdid = getIntent().getStringExtra("ordid");
		}

		// initView must run first, because initDataComplete writes to the rating bars, mEtContent
		// and the photo grid that it creates.
		initView();
		initData();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("POST_PHOTO_MULTI_SELECTED");

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Registered only after the views exist, since the receiver redraws the grid. onDestroy
		// unregisters it.
		localBroadcastManager.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.unregisterReceiver(mReceiver);

		// Resets the static selection and counters so that the next screen to use Bimp starts
		// empty.
		Bimp.tempSelectBitmap.clear();

		Bimp.cameraSize = 0;
		Bimp.netSize = 0;
	}

	private void initView() {
		NetworkImageView icon = (NetworkImageView) findViewById(R.id.logo);
		icon.setDefaultImageResId(R.drawable.company_default);
		icon.setErrorImageResId(R.drawable.company_default);

		ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
		icon.setImageUrl(mIconurl, imageLoader);

		TextView companyname = (TextView) findViewById(R.id.companyname);
		companyname.setText(mCompanyname);

		mEtContent = (EditText) findViewById(R.id.content);

		final EmojiEditView emoji = (EmojiEditView) findViewById(R.id.emoji_edit);
		ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
		emoji.setContent(mEtContent);
		emoji.setOuterScrollView(scroll);

		// When the finger lifts, shows the emoji panel with the grid hidden. Returning false lets
		// the EditText still handle the touch for focus and cursor placement.
		mEtContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					emoji.setVisibility(View.VISIBLE);
					emoji.setEmojiIconColor(ContextCompat.getColor(AddRemarkActivity.this, R.color.gray_999));
					emoji.hideEmojiGrid();
					emoji.enableOuterScroll();

					break;
				default:
					break;
				}

				return false;
			}
		});

		photoListView = (RelativeLayout) findViewById(R.id.image_list);
		photoListView.removeAllViews();

		submit = (TextView) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in this order: the text first, then all five ratings. Only the first
				// failure is reported.
				if (TextUtils.isEmpty(mEtContent.getText().toString())) {
					Toast.makeText(AddRemarkActivity.this, getString(R.string.remark_empty), Toast.LENGTH_SHORT)
							.show();
				} else if (mBarTotal.getRating() <= 0 || mBarEat.getRating() <= 0 || mBarRoom.getRating() <= 0
						|| mBarJob.getRating() <= 0 || mBarPay.getRating() <= 0) {
					Toast.makeText(AddRemarkActivity.this, getString(R.string.score_empty), Toast.LENGTH_SHORT).show();
				} else {
					// Disabled to stop a second submit. It is re-enabled by cancelPendingComment
					// or commentComplete.
					submit.setEnabled(false);
					submit.setClickable(false);

					showUploadDialog();

					// There are three outcomes: post now, give up because nothing is in flight, or
					// wait. For example, with two photos picked, one id back and one upload
					// pending, uploadingCount is 1 and commentFlag is set.
					boolean allPhotoUploadComplete = isAllPhotoUploadComplete();

					if (allPhotoUploadComplete) {
						String photoids = getPhotoids();
						comment(photoids);
					} else if (uploadingCount == 0) {
						// A selected photo could not be uploaded, so there is nothing to wait for.
						Toast.makeText(AddRemarkActivity.this, getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
						cancelPendingComment();
					} else {
						commentFlag = 1;
					}
				}
			}
		});

		initRatingBar();
	}

	/**
	 * Looks up the five bars and their labels. Only the total bar reveals the detail layout.
	 */
	private void initRatingBar() {
		mBarTotal = (MyRatingBar) findViewById(R.id.bar_total);
		final TextView mTvTotal = (TextView) findViewById(R.id.total);
		ratingBarLayout = (LinearLayout) findViewById(R.id.layout_ratingBar);

		mBarTotal.setOnRatingChangeListener(new MyRatingBar.OnRatingChangeListener() {

			@Override
			public void onRatingChanged(MyRatingBar ratingBar, float rating) {
				// The first change to the total rating reveals the hidden layout of detail bars.
				if (ratingBarLayout.getVisibility() == View.GONE)
					ratingBarLayout.setVisibility(View.VISIBLE);

				String[] scores = getResources().getStringArray(R.array.score_list);
				// The label index is the rating minus one, so a rating of 3.0 picks scores[2].
				// Ratings are expected to be whole numbers from 1 up to the array length.
				mTvTotal.setText(scores[(int) rating - 1]);

			}
		});

		mBarEat = (MyRatingBar) findViewById(R.id.bar_eat);
		final TextView mTvEat = (TextView) findViewById(R.id.eat);

		setRatingBarListener(mBarEat, mTvEat);

		mBarRoom = (MyRatingBar) findViewById(R.id.bar_room);
		final TextView mTvRoom = (TextView) findViewById(R.id.room);

		setRatingBarListener(mBarRoom, mTvRoom);

		mBarJob = (MyRatingBar) findViewById(R.id.bar_job);
		final TextView mTvJob = (TextView) findViewById(R.id.job);

		setRatingBarListener(mBarJob, mTvJob);

		mBarPay = (MyRatingBar) findViewById(R.id.bar_pay);
		final TextView mTvPay = (TextView) findViewById(R.id.pay);

		setRatingBarListener(mBarPay, mTvPay);
	}

	private void setRatingBarListener(final MyRatingBar ratingBar, final TextView textView) {
		ratingBar.setOnRatingChangeListener(new MyRatingBar.OnRatingChangeListener() {

			@Override
			public void onRatingChanged(MyRatingBar ratingBar, float rating) {
				Drawable d;
				// A rating of exactly 1 shows the black face. Anything above 1 shows the yellow
				// one.
				if (rating > 1) {
					d = ContextCompat.getDrawable(AddRemarkActivity.this, R.drawable.face_yellow);
				} else {
					d = ContextCompat.getDrawable(AddRemarkActivity.this, R.drawable.face_black);
				}

				ratingBar.setStarFillDrawable(d);

				String[] scores = getResources().getStringArray(R.array.score_list);
				textView.setText(scores[(int) rating - 1]);
			}
		});
	}

	private void initData() {
		// Request code 0, so the reply goes to initDataComplete.
		ActivityApiRequest.getInstance().addGetRequestQueue(
				ApiConf.api(ApiConf.JOB_USER_REMARK, "companyid=" + mCompanyid), 0, mHandler);
	}

	private void initDataComplete(String jsonData) {
		// The literal "error" marks a failed request. A parse failure is only printed, and in both
		// cases the grid is still drawn.
		if (!jsonData.equals("error")) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);

				// "commentInfo" is present only when the company was remarked on before. Its
				// scores, photos and text pre-fill the form.
				if (jsonObject.has("commentInfo")) {
					Gson gson = new Gson();
					CompanyRemark commentInfo = gson.fromJson(jsonObject.getString("commentInfo"), CompanyRemark.class);

					ratingBarLayout.setVisibility(View.VISIBLE);

					mBarTotal.setStar(commentInfo.getTotalscore());
					mBarEat.setStar(commentInfo.getEatscore());
					mBarRoom.setStar(commentInfo.getRoomscore());
					mBarJob.setStar(commentInfo.getJobscore());
					mBarPay.setStar(commentInfo.getPayscore());

					mPhotoList = commentInfo.getPhotoList();

					SpannableStringBuilder span = EmojiManager.convertEmoji(commentInfo.getContent(), this, mEtContent);
					mEtContent.setText(span);
					// Places the caret after the restored text.
					mEtContent.setSelection(span.length());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Always runs, so the add-photo tile appears even with no earlier remark.
		addView();
	}

	private void uploadPhoto(String path) {
		try {
			// Decodes the image within 1080x1920 bounds. The URL-encoded path goes into the query,
			// and the reply's "path" is matched against mImageList in uploadPhotoComplete.
			Bitmap bitmap = Bimp.revisionImageSize(path, 1080, 1920);
			path = URLEncoder.encode(path, "UTF-8");
			String url = ApiConf.api(ApiConf.FORUM_IMG_UPLOAD, "path=" + path);
			ActivityApiRequest.getInstance().addImageUploadRequestQueue(url, 1, mHandler, bitmap);
			// Counted only after the request is queued. If decoding throws, the map keeps no
			// photoid and the count stays unchanged, which is the case submit treats as "nothing
			// to wait for".
			uploadingCount++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uploadPhotoComplete(String jsonData) {
		String fail = getString(R.string.upload_img_fail);
		// Decremented before parsing, so every reply counts as finished whether it succeeds or
		// fails.
		uploadingCount--;

		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			int ret = jsonObject.getInt("ret");
			// When ret is 0 the upload failed. The map keeps no photoid, so
			// isAllPhotoUploadComplete stays false.
			if (ret == 0) {
				Toast.makeText(AddRemarkActivity.this, fail, Toast.LENGTH_SHORT).show();
			} else {
				String path = jsonObject.getString("path");
				String photoid = jsonObject.getString("photoid");

				for (int i = 0; i < mImageList.size(); i++) {
					HashMap<String, Object> map = mImageList.get(i);
					// Matches by path, so if the same path appears twice, every entry with it gets
					// this id.
					if (path.equals(map.get("path"))) {
						map.put("photoid", photoid);
						mImageList.set(i, map);
					}
				}

				boolean allPhotoUploadComplete = isAllPhotoUploadComplete();
				// Posts only if submit is waiting. Otherwise the id is simply stored for a later
				// submit.
				if (allPhotoUploadComplete && commentFlag == 1) {
					String photoids = getPhotoids();
					comment(photoids);
					commentFlag = 0;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(AddRemarkActivity.this, fail, Toast.LENGTH_SHORT).show();
		}
		// The last reply has arrived but some photo has no id, so the pending comment cannot be
		// posted.
		if (commentFlag == 1 && uploadingCount == 0 && !isAllPhotoUploadComplete()) {
			cancelPendingComment();
		}
	}

	/**
	 * Joins ids with commas, server photos first and then new ones. For example, server ids 11 and
	 * 12 plus a new id 40 give "11,12,40". Callers invoke it only after isAllPhotoUploadComplete
	 * returns true.
	 */
	private String getPhotoids() {
		String photoids = "";

		int i;

		for (i = 0; i < mPhotoList.size(); i++) {
			if (photoids.length() > 0) {
				photoids += ",";
			}

			photoids += mPhotoList.get(i).getPhotoid();
		}

		for (i = 0; i < mImageList.size(); i++) {
			HashMap<String, Object> map = mImageList.get(i);

			if (photoids.length() > 0) {
				photoids += ",";
			}

			photoids += map.get("photoid");
		}

		return photoids;
	}

	/**
	 * Returns true for an empty list, so a remark without new photos posts at once.
	 */
	private boolean isAllPhotoUploadComplete() {
		boolean allPhotoUploadComplete = true;

		for (int i = 0; i < mImageList.size(); i++) {
			if (!mImageList.get(i).containsKey("photoid")) {
				allPhotoUploadComplete = false;
				break;
			}
		}

		return allPhotoUploadComplete;
	}

	private void showUploadDialog() {
		// A new dialog is built on each call. It cannot be closed by tapping outside.
		mUploadDialog = new UploadDialog(this, getString(R.string.uploading), R.drawable.upload_anim, R.style.dialog);
		mUploadDialog.setCanceledOnTouchOutside(false);
		mUploadDialog.show();
	}

	private void dismissUploadDialog() {
		// After the first call the field is null, so repeated calls do nothing.
		if (mUploadDialog != null) {
			mUploadDialog.dismiss();
			mUploadDialog = null;
		}
	}

	/**
	 * Drops the waiting state, closes the dialog and lets the user press submit again.
	 */
	private void cancelPendingComment() {
		commentFlag = 0;
		dismissUploadDialog();
		submit.setClickable(true);
		submit.setEnabled(true);
	}

	private void addView() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;

		photoListView.removeAllViews();

		int i, line, column;

		for (i = 0; i < mPhotoList.size(); i++) {
			// The index is captured for the delete handler, which stays valid because every delete
			// redraws the grid.
			final int pos = i;

			View view = LayoutInflater.from(this).inflate(R.layout.item_img_add2, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (80 * density),
					(int) (80 * density));
			line = i / 4;
			column = i % 4;
			layoutParams.topMargin = (int) (85 * density * line);
			layoutParams.leftMargin = (int) (85 * density * column);
			view.setLayoutParams(layoutParams);

			MyNetworkImageView img = (MyNetworkImageView) view.findViewById(R.id.img);
			ImageView delete = (ImageView) view.findViewById(R.id.delete);

			img.setDefaultImageResId(R.color.gray_eee);
			img.setErrorImageResId(R.color.gray_eee);
			ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
			img.setImageUrl(mPhotoList.get(i).getUrl(), imageLoader);

			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Removing a server photo only drops it from the list, so its id is left out
					// of the next getPhotoids.
					mPhotoList.remove(pos);
					addView();
				}
			});

			photoListView.addView(view);
		}

		for (i = 0; i < mImageList.size(); i++) {
			// Continues the slot numbering after the server photos.
			final int pos = i + mPhotoList.size();

			View view = LayoutInflater.from(this).inflate(R.layout.item_img_add, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (80 * density),
					(int) (80 * density));
			line = pos / 4;
			column = pos % 4;
			layoutParams.topMargin = (int) (85 * density * line);
			layoutParams.leftMargin = (int) (85 * density * column);
			view.setLayoutParams(layoutParams);

			ImageView postImg = (ImageView) view.findViewById(R.id.img);
			ImageView delete = (ImageView) view.findViewById(R.id.delete);

			HashMap<String, Object> img = mImageList.get(i);
			try {
				// Thumbnails are decoded within 300x300 bounds. A failure leaves the tile without
				// an image.
				Bitmap bitmap = Bimp.revisionImageSize((String) img.get("path"), 300, 300);
				postImg.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}

			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Converts the grid slot back to an index in mImageList, which is also used
					// for Bimp.tempSelectBitmap.
					int i = pos - mPhotoList.size();

					mImageList.remove(i);

					if (Bimp.tempSelectBitmap.get(i) != null) {
						if (Bimp.tempSelectBitmap.get(i).isCamera()) {
							// Keeps Bimp.cameraSize equal to the number of camera shots still
							// selected.
							Bimp.cameraSize--;
						}

						Bimp.tempSelectBitmap.remove(i);
					}

					addView();
				}
			});

			photoListView.addView(view);
		}

		// Added last, so the add tile always sits in the first free slot.
		addFooterView();
	}

	private void addFooterView() {
		View footerView = LayoutInflater.from(this).inflate(R.layout.footer_add_pic, null);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (80 * density),
				(int) (80 * density));
		int line = (mPhotoList.size() + mImageList.size()) / 4;
		int column = (mPhotoList.size() + mImageList.size()) % 4;
		layoutParams.topMargin = (int) (85 * density * line);
		layoutParams.leftMargin = (int) (85 * density * column);
		footerView.setLayoutParams(layoutParams);

		footerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Stores the server photo count in Bimp.netSize before AlbumActivity opens.
				Bimp.netSize = mPhotoList.size();
				Intent intent = new Intent(AddRemarkActivity.this, AlbumActivity.class);
				startActivity(intent);
			}
		});

		photoListView.addView(footerView);
	}

	/**
	 * Builds the form for the remark post. Emoji are converted with EmojiManager, and ratings are
	 * sent as float strings such as "4.0".
	 */
	private void comment(String photoids) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("companyid", mCompanyid);

		if (!TextUtils.isEmpty(mOrdid)) {
			map.put("ordid", mOrdid);
		}

		map.put("content", EmojiManager.convertToMsg(mEtContent.getText()));
		map.put("photoids", photoids);
		map.put("totalscore", String.valueOf(mBarTotal.getRating()));
		map.put("eatscore", String.valueOf(mBarEat.getRating()));
		map.put("roomscore", String.valueOf(mBarRoom.getRating()));
		map.put("jobscore", String.valueOf(mBarJob.getRating()));
		map.put("payscore", String.valueOf(mBarPay.getRating()));

		submit.setClickable(false);
		submit.setEnabled(false);

		// Request code 2, so the reply goes to commentComplete.
		ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.JOB_ADD_REMARK, ""), 2, mHandler, map);
	}

	private void commentComplete(String jsonData) {
		// The dialog closes and submit is re-enabled whatever the reply.
		dismissUploadDialog();

		submit.setClickable(true);
		submit.setEnabled(true);

		if (!jsonData.equals("error")) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				int ret = jsonObject.getInt("ret");

				// When ret is 1, sends a "COMPANY_REMARK" local broadcast carrying the server's
				// content and the order id if there is one, shows a toast and finishes.
				if (ret == 1) {
					// 发送广播
					Intent intent = new Intent();
					intent.setAction("COMPANY_REMARK");
					intent.putExtra("content", jsonObject.optString("content"));

					if (!TextUtils.isEmpty(mOrdid)) {
						intent.putExtra("ordid", mOrdid);
					}

					LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
					localBroadcastManager.sendBroadcast(intent);

					Toast.makeText(this, getString(R.string.remark_success), Toast.LENGTH_SHORT).show();
					this.finish();
				} else {
					int type = -1;
					String reason = jsonObject.getString("reason");

					// Only the reasons "content empty" and "content too big" produce a toast. Any
					// other reason leaves type at -1 and shows nothing.
					switch (reason) {
					case "content empty":
						type = 0;

						break;
					case "content too big":
						type = 1;

						break;
					}

					switch (type) {
					case 0:
						Toast.makeText(this, getString(R.string.remark_empty), Toast.LENGTH_SHORT).show();

						break;
					case 1:
						Toast.makeText(this, getString(R.string.remark_too_long), Toast.LENGTH_SHORT).show();

						break;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Delivers replies on the thread that owns this handler. A message that arrives after the
	 * activity has been collected is dropped. msg.what selects the completion method, and msg.obj
	 * is its reply string.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<AddRemarkActivity> mActivity;

		public MyHandler(AddRemarkActivity activity) {
			mActivity = new WeakReference<AddRemarkActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity.get() != null) {
				switch (msg.what) {
				case 0:
					mActivity.get().initDataComplete((String) msg.obj);
					break;
				case 1:
					mActivity.get().uploadPhotoComplete((String) msg.obj);
					break;
				case 2:
					mActivity.get().commentComplete((String) msg.obj);
					break;
				default:
					break;
				}
			}
		}
	};
}
