/*
 * Screen where the user rates a company on five bars, writes text with emoji, attaches photos and
 * posts a remark, after loading and prefilling any remark the user already left. Every network
 * reply comes back through RemarkHandler keyed by request id, so loading, each photo upload and
 * the final post run on the main thread in the order their replies arrive. Photos picked in
 * AlbumActivity arrive by local broadcast and are uploaded at once, and each gains a server id in
 * localPhotos. Submitting waits until every local photo has an id, then sends the kept existing
 * photo ids together with the new ones.
 */
package com.vallelin.work.activity.remark;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.general.AlbumActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.EmojiEditView;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.custom.MyRatingBar;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.CompanyRemark;
import com.vallelin.work.model.Photo;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class AddRemarkActivity extends BaseActivity {

	/**
	 * Read from the intent and dereferenced in initViews and loadRemark, so the starting intent
	 * must carry a Company under "companyInfo".
	 */
	private Company companyInfo;
	/**
	 * Stays null when the intent has no "ordid" extra; it is then left out of the post and of the
	 * success broadcast.
	 */
	private String orderId;
	private EditText contentEdit;
	private TextView submitButton;
	private LinearLayout ratingBarLayout;
	private MyRatingBar totalRatingBar;
	private MyRatingBar eatRatingBar;
	private MyRatingBar roomRatingBar;
	private MyRatingBar jobRatingBar;
	private MyRatingBar payRatingBar;
	private RelativeLayout imageListLayout;

	/**
	 * One map per newly picked photo, in album order, holding "path" and, once its upload
	 * succeeds, "photoid". allPhotosUploaded tests for that key, and the delete handler relies on
	 * this list having the same indexes as BitmapUtils.albumItems.
	 */
	private ArrayList<HashMap<String, Object>> localPhotos = new ArrayList<>();
	// 点发布后等待图片上传完成的状态
	private int pendingSubmit = 0;
	// Number of photo uploads still waiting for a reply
	private int uploadingCount = 0;
	/**
	 * Photos already attached to the user's earlier remark, replaced by the list parsed in
	 * handleRemarkResult. They are drawn first in the grid and their ids lead the submitted id
	 * string.
	 */
	private List<Photo> remotePhotos = new ArrayList<>();

	private UploadProgressDialog uploadDialog;

	// use receiver to update select photos
	private BroadcastReceiver photoSelectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Guards against a broadcast with no action, which the switch below could not take.
			if (intent == null || intent.getAction() == null) {
				return;
			}
			switch (intent.getAction()) {
				case "POST_PHOTO_MULTI_SELECTED":
					// The list is cleared first, so each album entry takes the else branch and
					// gets a fresh map holding only its path. Any earlier photoid is dropped, and
					// every selected photo, old or new, is uploaded again.
					localPhotos.clear();
					for (int i = 0; i < BitmapUtils.albumItems.size(); i++) {
						String path = BitmapUtils.albumItems.get(i).getPath();
						if (i < localPhotos.size()) {
							HashMap<String, Object> imgMap = localPhotos.get(i);
							if (path != null && !path.equals(imgMap.get("path"))) {
								imgMap.put("path", path);
								localPhotos.set(i, imgMap);
							}
						} else {
							HashMap<String, Object> imgMap = new HashMap<>();
							imgMap.put("path", path);
							localPhotos.add(imgMap);
						}
						// 选择后自动上传图片
						uploadPhoto(path);
					}
					// Redraws once after the whole loop, not once per photo.
					refreshImageList();
					break;
			}
		}
	};

	// 通过Handler更新UI
	private RemarkHandler remarkHandler = new RemarkHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_comment);

		companyInfo = (Company) getIntent().getSerializableExtra("companyInfo");

		if (getIntent().hasExtra("ordid")) {
			orderId = getIntent().getStringExtra("ordid");
		}

		initViews();
		// Starts the request for the existing remark; its reply arrives as message 0 and fills the
		// bars, text and photo grid.
		loadRemark();

		// register receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("POST_PHOTO_MULTI_SELECTED");
		LocalBroadcastManager.getInstance(this).registerReceiver(photoSelectReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// unregister receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(photoSelectReceiver);

		// Clears the album selection shared through BitmapUtils statics, so the next screen that
		// opens the album starts with nothing picked.
		BitmapUtils.albumItems.clear();
		BitmapUtils.selectedCount = 0;
		BitmapUtils.maxCount = 0;
	}

	private void initViews() {
		// logo
		MyNetworkImageView logo = (MyNetworkImageView) findViewById(R.id.logo);
		logo.setDefaultImageResId(R.drawable.logo_default);
		logo.setErrorImageResId(R.drawable.logo_default);
		// A company with a nonzero icon and an iconflag other than 1 loads its logo from the
		// network. Any other company gets a generated avatar drawn from its short name and color.
		if (companyInfo.getIcon() != 0 && companyInfo.getIconflag() != 1) {
			ImageLoader mImageLoader = RequestManager2.getInstance().getImageLoader();
			logo.setImageUrl(companyInfo.getIconurl(), mImageLoader);
		} else {
			logo.setLocalImageBitmap(BitmapUtils.createTextAvatar(companyInfo.getShortname(), companyInfo.getColor()));
		}

		// 公司名
		TextView shortName = (TextView) findViewById(R.id.companyname);
		shortName.setText(companyInfo.getShortname());

		// 发布评论
		contentEdit = (EditText) findViewById(R.id.content);
		final EmojiEditView emojiEditView = (EmojiEditView) findViewById(R.id.emoji_edit);
		final ScrollView bodyScrollView = (ScrollView) findViewById(R.id.body);
		emojiEditView.setContent(contentEdit);
		emojiEditView.setOuterScrollView(bodyScrollView);
		contentEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					emojiEditView.setVisibility(View.VISIBLE);
					emojiEditView.setEmojiIconColor(ContextCompat.getColor(AddRemarkActivity.this, R.color.gray_999));
					emojiEditView.hideEmojiGrid();
					emojiEditView.enableOuterScroll();
				}
				// Returning false lets the EditText still handle the touch itself, placing the
				// cursor and showing the keyboard, while the emoji panel is switched to text mode.
				return false;
			}
		});

		// 添加图片按钮
		imageListLayout = (RelativeLayout) findViewById(R.id.image_list);
		imageListLayout.removeAllViews();

		// 发表评论
		submitButton = (TextView) findViewById(R.id.submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Text and all five ratings are checked before any upload wait begins, so a
				// rejected tap leaves the button enabled and no dialog shown.
				if (TextUtils.isEmpty(contentEdit.getText().toString())) {
					Toast.makeText(AddRemarkActivity.this, getString(R.string.remark_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				if (totalRatingBar.getRating() <= 0 || eatRatingBar.getRating() <= 0
						|| roomRatingBar.getRating() <= 0 || jobRatingBar.getRating() <= 0
						|| payRatingBar.getRating() <= 0) {
					Toast.makeText(AddRemarkActivity.this, getString(R.string.score_empty), Toast.LENGTH_SHORT).show();
					return;
				}

				// The button is disabled and the dialog is shown before the branch, so each of the
				// three paths below must end in submitRemark, cancelPendingSubmit or a later
				// upload reply.
				submitButton.setEnabled(false);
				submitButton.setClickable(false);
				showUploadDialog();
				if (allPhotosUploaded()) {
					String photoIds = buildPhotoIds();
					submitRemark(photoIds);
				} else if (uploadingCount == 0) {
					// A selected photo could not be uploaded, so there is nothing to wait for.
					Toast.makeText(AddRemarkActivity.this, getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
					cancelPendingSubmit();
				} else {
					// Uploads are still in flight. onPhotoUploaded sees this flag and posts once
					// the last missing id arrives. For example, with two uploads pending the first
					// reply brings uploadingCount to 1, and the second brings it to 0 and triggers
					// the post.
					pendingSubmit = 1;
				}
			}
		});

		initRatingBars();
	}

	private void initRatingBars() {
		totalRatingBar = (MyRatingBar) findViewById(R.id.bar_total);

		final TextView totalView = (TextView) findViewById(R.id.total);
		ratingBarLayout = (LinearLayout) findViewById(R.id.layout_ratingBar);

		totalRatingBar.setOnRatingChangeListener(new MyRatingBar.OnRatingChangeListener() {
			@Override
			public void onRatingChanged(MyRatingBar ratingBar, float rating) {

				// The detailed bars stay hidden until the total bar is first rated;
				// handleRemarkResult also reveals them when a saved remark exists.
				if (ratingBarLayout.getVisibility() == View.GONE) {
					ratingBarLayout.setVisibility(View.VISIBLE);
				}

				String[] score_array = getResources().getStringArray(R.array.score_list);
				// Whole-star ratings index the label array from zero: a rating of 3.0 picks
				// score_list[2], and 1.0 picks the first label.
				totalView.setText(score_array[(int) rating - 1]);
			}
		});

		eatRatingBar = (MyRatingBar) findViewById(R.id.bar_eat);
		final TextView eatView = (TextView) findViewById(R.id.eat);
		bindRatingBar(eatRatingBar, eatView);
		roomRatingBar = (MyRatingBar) findViewById(R.id.bar_room);
		final TextView roomView = (TextView) findViewById(R.id.room);
		bindRatingBar(roomRatingBar, roomView);
		jobRatingBar = (MyRatingBar) findViewById(R.id.bar_job);
		final TextView jobView = (TextView) findViewById(R.id.job);
		bindRatingBar(jobRatingBar, jobView);
		payRatingBar = (MyRatingBar) findViewById(R.id.bar_pay);
		final TextView payView = (TextView) findViewById(R.id.pay);
		bindRatingBar(payRatingBar, payView);
	}

	private void bindRatingBar(MyRatingBar ratingBar, final TextView textView) {
		ratingBar.setOnRatingChangeListener(new MyRatingBar.OnRatingChangeListener() {
			@Override
			public void onRatingChanged(MyRatingBar ratingBar, float rating) {
				// Only the lowest rating of 1 shows the black face; 2 and above fill with the
				// yellow face.
				if (rating > 1) {
					ratingBar.setStarFillDrawable(ContextCompat.getDrawable(AddRemarkActivity.this, R.drawable.face_yellow));
				} else {
					ratingBar.setStarFillDrawable(ContextCompat.getDrawable(AddRemarkActivity.this, R.drawable.face_black));
				}

				String[] score_array = getResources().getStringArray(R.array.score_list);
				textView.setText(score_array[(int) rating - 1]);
			}
		});
	}

	private void loadRemark() {
		showLoading();
		// The request is tagged 0, so RemarkHandler routes its reply to handleRemarkResult.
		RequestManager.getInstance().get(ApiUrls.buildApiUrl("/remark/user.php", "companyid=" + companyInfo.getCompanyid()), 0, remarkHandler);
	}

	private void handleRemarkResult(String data) {
		hideLoading();
		// The literal "error" marks a failed request. The fail view is shown and the method
		// returns before refreshImageList, so no photo grid or add button is drawn.
		if (TextUtils.equals(data, "error")) {
			showFail();
			return;
		} else {
			try {
				JSONObject jObject = new JSONObject(data);

				// Without "remarkInfo" the user has no earlier remark and the form stays blank.
				// Parse errors are only printed, and the grid is still refreshed below.
				if (jObject.has("remarkInfo")) {
					CompanyRemark remark = new Gson().fromJson(jObject.getString("remarkInfo"), CompanyRemark.class);
					ratingBarLayout.setVisibility(View.VISIBLE);
					totalRatingBar.setStar(remark.getTotalscore());
					eatRatingBar.setStar(remark.getEatscore());
					roomRatingBar.setStar(remark.getRoomscore());
					jobRatingBar.setStar(remark.getJobscore());
					payRatingBar.setStar(remark.getPayscore());

					remotePhotos = remark.getPhotoList();

					SpannableStringBuilder builder = EmojiHelper.showEmojiText(remark.getContent(), this, contentEdit);
					contentEdit.setText(builder);
					// Puts the cursor after the prefilled text, emoji spans included, so typing
					// continues at the end.
					contentEdit.setSelection(builder.length());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		refreshImageList();
	}

	private void uploadPhoto(String path) {
		try {
			// The bitmap is downsampled to fit within 1080 by 1920 before upload. The local path
			// goes along URL-encoded, and onPhotoUploaded matches the reply to its entry by the
			// path the server returns.
			Bitmap bitmap = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
			String uploadUrl = ApiUrls.buildApiUrl("/forum/img_upload.php", "path=" + URLEncoder.encode(path, "UTF-8"));
			RequestManager.getInstance().uploadImage(uploadUrl, 1, remarkHandler, bitmap);
			// Counted only after the request is queued. If loading or encoding throws, the photo
			// is never counted and never gets an id, and a later submit tap then reaches the
			// uploadingCount == 0 branch.
			uploadingCount++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void onPhotoUploaded(String data) {
		String errorMsg = getString(R.string.upload_img_fail);
		// Every reply, failed or not, lowers the count, so it reaches zero once all queued uploads
		// have answered.
		uploadingCount--;
		try {
			JSONObject jObject = new JSONObject(data);
			int ret = jObject.getInt("ret");
			// A ret of 0 means the server refused the image. The entry keeps no photoid, so
			// allPhotosUploaded stays false for it.
			if (ret == 0) {
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			} else {
				String path = jObject.getString("path");
				String photoId = jObject.getString("photoid");

				for (int i = 0; i < localPhotos.size(); i++) {
					HashMap<String, Object> imgMap = localPhotos.get(i);
					// Every entry with the returned path gets the id, so a path picked twice is
					// filled in by a single reply.
					if (path.equals(imgMap.get("path"))) {
						imgMap.put("photoid", photoId);
						localPhotos.set(i, imgMap);
					}
				}

				if (allPhotosUploaded() && pendingSubmit == 1) {
					String photoIds = buildPhotoIds();
					submitRemark(photoIds);
					// Cleared after posting, which keeps the check below from cancelling a submit
					// that has already been sent.
					pendingSubmit = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
		}
		// The last reply has arrived but some photo has no id, so the pending submit cannot finish.
		if (pendingSubmit == 1 && uploadingCount == 0 && !allPhotosUploaded()) {
			cancelPendingSubmit();
		}
	}

	/**
	 * Joins ids with commas, existing photos first and then local ones. For example, remote id 7
	 * and local ids 12 and 15 give "7,12,15"; with no photos it returns an empty string.
	 */
	private String buildPhotoIds() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < remotePhotos.size(); i++) {
			if (builder.length() > 0) {
				builder.append(",");
			}
			builder.append(remotePhotos.get(i).getPhotoid());
		}

		for (int i = 0; i < localPhotos.size(); i++) {
			HashMap<String, Object> imgMap = localPhotos.get(i);
			if (builder.length() > 0) {
				builder.append(",");
			}
			builder.append(imgMap.get("photoid"));
		}
		return builder.toString();
	}

	// 是否图片都上传完毕
	private boolean allPhotosUploaded() {
		boolean isAllUploaded = true;
		for (int i = 0; i < localPhotos.size(); i++) {
			HashMap<String, Object> imgMap = localPhotos.get(i);
			if (!imgMap.containsKey("photoid")) {
				isAllUploaded = false;
				break;
			}
		}

		return isAllUploaded;
	}

	private void showUploadDialog() {
		// A new dialog is created on every submit tap, and dismissUploadDialog closes only the one
		// most recently stored here.
		uploadDialog = new UploadProgressDialog(this, getString(R.string.uploading), R.drawable.upload_anim, R.style.dialog);
		uploadDialog.setCanceledOnTouchOutside(false);
		uploadDialog.show();
	}

	private void dismissUploadDialog() {
		if (uploadDialog != null) {
			uploadDialog.dismiss();
			uploadDialog = null;
		}
	}

	/**
	 * Ends a submit that cannot complete: the wait flag is cleared, the dialog closed and the
	 * button enabled again.
	 */
	private void cancelPendingSubmit() {
		pendingSubmit = 0;
		dismissUploadDialog();
		submitButton.setClickable(true);
		submitButton.setEnabled(true);
	}

	@SuppressLint("InflateParams")
	private void refreshImageList() {
		float density = getResources().getDisplayMetrics().density;
		// The grid is torn down and rebuilt from both lists after every change, so each cell
		// position and delete index is computed fresh.
		imageListLayout.removeAllViews();

		// 预览已评论的图片
		for (int i = 0; i < remotePhotos.size(); i ++) {
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			View imgAddView = layoutInflater.inflate(R.layout.item_img_add2, null);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					(int) (80 * density), (int) (80 * density));
			// Four columns of 80dp cells on an 85dp pitch. Index 5 falls in row 1, column 1, which
			// is 85dp from the top and 85dp from the left.
			int row = i / 4;
			int col = i % 4;
			layoutParams.topMargin = (int) (85 * density * row);
			layoutParams.leftMargin = (int) (85 * density * col);
			imgAddView.setLayoutParams(layoutParams);

			final MyNetworkImageView pic = (MyNetworkImageView) imgAddView.findViewById(R.id.img);
			final ImageView delete = (ImageView) imgAddView.findViewById(R.id.delete);

			pic.setDefaultImageResId(R.color.gray_eee);
			pic.setErrorImageResId(R.color.gray_eee);
			ImageLoader mImageLoader = RequestManager2.getInstance().getImageLoader();
			pic.setImageUrl(remotePhotos.get(i).getUrl(), mImageLoader);

			final int position = i;
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing from remotePhotos leaves that id out of the next submit; the
					// rebuild then shifts later cells back into place.
					remotePhotos.remove(position);
					refreshImageList();
				}
			});

			imageListLayout.addView(imgAddView);
		}

		// 预览将要提交的图片
		for (int i = 0; i < localPhotos.size(); i++) {
			// Local photos continue the grid numbering after the remote ones, so with two remote
			// photos the first local photo sits at index 2.
			final int position = remotePhotos.size() + i;
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			View imgAddView = layoutInflater.inflate(R.layout.item_img_add, null);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					(int) (80 * density), (int) (80 * density));
			int row = position / 4;
			int col = position % 4;
			layoutParams.topMargin = (int) (85 * density * row);
			layoutParams.leftMargin = (int) (85 * density * col);
			imgAddView.setLayoutParams(layoutParams);

			ImageView img = (ImageView) imgAddView.findViewById(R.id.img);
			final ImageView delete = (ImageView) imgAddView.findViewById(R.id.delete);

			HashMap<String, Object> imgMap = localPhotos.get(i);
			try {
				img.setImageBitmap(BitmapUtils.loadSampledBitmap((String) imgMap.get("path"), 300, 300));
			} catch (Exception e) {
				e.printStackTrace();
			}

			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Converts the grid position back to an index in localPhotos. The album entry
					// at the same index is removed too, keeping both lists aligned; a removed
					// camera shot also lowers BitmapUtils.selectedCount.
					int pos = position - remotePhotos.size();
					localPhotos.remove(pos);
					if (BitmapUtils.albumItems.get(pos) != null) {
						if (BitmapUtils.albumItems.get(pos).isCamera()) {
							BitmapUtils.selectedCount--;
						}
						BitmapUtils.albumItems.remove(pos);
					}
					refreshImageList();
				}
			});

			imageListLayout.addView(imgAddView);
		}

		addFooterButton();
	}

	@SuppressLint("InflateParams")
	private void addFooterButton() {
		// 添加图片按钮
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View btnAddPic = layoutInflater.inflate(R.layout.footer_add_pic, null);

		float density = getResources().getDisplayMetrics().density;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (80 * density),
				(int) (80 * density));
		// The add button takes the cell just after the last photo, so with 4 photos it begins a
		// second row at column 0.
		int row = (remotePhotos.size() + localPhotos.size()) / 4;
		int col = (remotePhotos.size() + localPhotos.size()) % 4;
		layoutParams.topMargin = (int) (85 * density * row);
		layoutParams.leftMargin = (int) (85 * density * col);
		btnAddPic.setLayoutParams(layoutParams);
		btnAddPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stores how many existing photos are already attached in BitmapUtils.maxCount
				// before AlbumActivity opens.
				BitmapUtils.maxCount = remotePhotos.size();
				Intent intent = new Intent(AddRemarkActivity.this, AlbumActivity.class);
				startActivity(intent);
			}
		});
		imageListLayout.addView(btnAddPic);
	}

	private void submitRemark(String photoIds) {
		HashMap<String, String> params = new HashMap<>();
		params.put("companyid", companyInfo.getCompanyid());
		if (!TextUtils.isEmpty(orderId)) {
			params.put("ordid", orderId);
		}
		// Emoji spans in the editor are turned back into text before sending.
		params.put("content", EmojiHelper.emojiSpansToText(contentEdit.getText()));
		params.put("photoids", photoIds);
		// Each rating is sent as a float string, so a rating of 4 is posted as "4.0".
		params.put("totalscore", String.valueOf(totalRatingBar.getRating()));
		params.put("eatscore", String.valueOf(eatRatingBar.getRating()));
		params.put("roomscore", String.valueOf(roomRatingBar.getRating()));
		params.put("jobscore", String.valueOf(jobRatingBar.getRating()));
		params.put("payscore", String.valueOf(payRatingBar.getRating()));

		submitButton.setClickable(false);
		submitButton.setEnabled(false);
		// Tagged 2, so RemarkHandler routes the reply to onSubmitResult.
		RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/remark/add.php", ""), 2, remarkHandler, params);
	}

	private void onSubmitResult(String data) {
		dismissUploadDialog();
		// The button and dialog are reset before the reply is read, so a failed or rejected post
		// can be retried.
		submitButton.setClickable(true);
		submitButton.setEnabled(true);

		if (TextUtils.equals(data, "error")) {
			return;
		} else {
			try {
				JSONObject jObject = new JSONObject(data);
				int ret = jObject.getInt("ret");
				if (ret == 1) {
					Intent intent = new Intent();
					// On success, listeners for "COMPANY_REMARK" receive the content echoed by the
					// server and the order id when there is one, and the screen then closes.
					intent.setAction("COMPANY_REMARK");
					intent.putExtra("content", jObject.optString("content"));
					if (!TextUtils.isEmpty(orderId)) {
						intent.putExtra("ordid", orderId);
					}
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

					Toast.makeText(this, getString(R.string.remark_success), Toast.LENGTH_SHORT).show();
					finish();
				}
				else {
					String reason = jObject.getString("reason");
					// Only two reasons produce a message. Any other reason, like a reply that is
					// "error" or cannot be parsed, closes the dialog without one.
					switch (reason) {
					case "content empty":
						Toast.makeText(this, getString(R.string.remark_empty), Toast.LENGTH_SHORT).show();
						break;
					case "content too big":
						Toast.makeText(this, getString(R.string.remark_too_long), Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Static, holding the activity only through a WeakReference, so a reply still in the queue
	 * does not keep a finished activity alive.
	 */
	private static class RemarkHandler extends Handler {
		private final WeakReference<AddRemarkActivity> activityRef;

		public RemarkHandler(AddRemarkActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Drops the reply once the activity has been collected.
			if (activityRef.get() == null) {
				return;
			}
			// Message codes match the request ids: 0 is the existing remark from loadRemark, 1 is
			// one photo upload from uploadPhoto, and 2 is the submit result from submitRemark.
			switch (msg.what) {
			case 0:
				activityRef.get().handleRemarkResult((String) msg.obj);
				break;
			case 1:
				activityRef.get().onPhotoUploaded((String) msg.obj);
				break;
			case 2:
				activityRef.get().onSubmitResult((String) msg.obj);
				break;
			default:
				break;
			}
		}
	}
}
