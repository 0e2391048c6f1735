/*
 * Shows and replaces the work-card photo of one order. onCreate restores any pending camera file,
 * asks the server for the order info and creates the upload dialog. WorkcardHandler routes server
 * replies by message code: 1 goes to handleOrderInfo, 2 goes to handleUploadResult. Tapping the
 * image offers the gallery (request 0) or the camera (request 1, after the CAMERA permission under
 * code 12). onActivityResult decodes the chosen image into workCardBitmap and shows it. The upload
 * button disables itself and sends that bitmap; the result re-enables the button and, on success,
 * sends a local broadcast.
 */
package com.vallelin.work.activity.weekpay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiConfig;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.custom.LoadingDialog;
import com.vallelin.work.util.StorageUtil;
import com.vallelin.work.util.BitmapUtil;
import com.vallelin.work.util.ImageLoaderManager;
import com.vallelin.work.util.PermissionUtil;
import com.vallelin.work.util.FileUtil;
import com.vallelin.work.util.HttpManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class WeekpayWorkcardActivity extends BaseActivity {

	private MyNetworkImageView workCardImage;
	private Bitmap workCardBitmap;
	/**
	 * The file the camera writes to. It is kept through onSaveInstanceState because the activity
	 * can be recreated while the camera app is in front.
	 */
	private File photoFile;
	private LoadingDialog uploadDialog;
	private TextView uploadButton;
	private String orderId;
	/**
	 * Receives the replies of both HttpManager calls; the code passed with each call (1 or 2)
	 * picks the handler method.
	 */
	private WorkcardHandler handler = new WorkcardHandler(this);

	/**
	 * Static and holding only a WeakReference, so a reply still queued does not keep a finished
	 * activity in memory; replies that arrive after it is collected are dropped.
	 */
	private static class WorkcardHandler extends Handler {

		private final WeakReference<WeekpayWorkcardActivity> activityRef;

		public WorkcardHandler(WeekpayWorkcardActivity activity) {
			activityRef = new WeakReference<WeekpayWorkcardActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}
			// Code 1 is the order-info reply and code 2 the upload reply; any other code is
			// ignored.
			switch (msg.what) {
			case 1:
				activityRef.get().handleOrderInfo((String) msg.obj);
				break;
			case 2:
				activityRef.get().handleUploadResult((String) msg.obj);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weekpay_workcard);
		// Restores the path saved in onSaveInstanceState, so a camera result (request 1) after
		// recreation can still find the photo.
		if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
			photoFile = new File(savedInstanceState.getString("photoFile"));
		}
		orderId = getIntent().getStringExtra("ordid");
		initViews();
		loadOrderInfo();
		uploadDialog = new LoadingDialog(this, getString(R.string.uploading), R.drawable.upload_anim, R.style.Custom_Progress);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycling frees the decoded pixels at once instead of waiting for garbage collection.
		if (workCardBitmap != null && !workCardBitmap.isRecycled()) {
			workCardBitmap.recycle();
			workCardBitmap = null;
		}
		if (uploadDialog != null && uploadDialog.isShowing()) {
			uploadDialog.dismiss();
			uploadDialog = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			outState.putString("photoFile", photoFile.getAbsolutePath());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// 12 is the request code used in showPhotoDialog; a grant goes straight on to the camera.
		case 12:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				openCamera();
			} else {
				Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or capture changes nothing, so the image shown before stays.
		if (resultCode == RESULT_OK) {
			try {
				switch (requestCode) {
				case 0: // 浏览选择照片
					// The gallery returns a content URI; an empty resolved path leaves the current
					// image unchanged.
					String filePath = FileUtil.getPathFromUri(this, data.getData());
					if (!TextUtils.isEmpty(filePath)) {
						workCardBitmap = BitmapUtil.decodeFile(filePath, 1080, 1920);
						workCardImage.setLocalImageBitmap(workCardBitmap);
					}
					break;
				case 1: // 拍照
					// The camera writes to photoFile through EXTRA_OUTPUT, so the result intent's
					// data is not read here.
					if (photoFile != null) {
						String photoPath = photoFile.getAbsolutePath();
						if (!TextUtils.isEmpty(photoPath)) {
							workCardBitmap = BitmapUtil.decodeFile(photoPath, 1080, 1920);
							workCardImage.setLocalImageBitmap(workCardBitmap);
						}
					}
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initViews() {
		workCardImage = (MyNetworkImageView) findViewById(R.id.work_card);
		workCardImage.setDefaultImageResId(R.drawable.photo_default);
		workCardImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoDialog();
			}
		});
		uploadButton = (TextView) findViewById(R.id.upload);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled until handleUploadResult runs, so a second tap cannot start another
				// upload meanwhile.
				uploadButton.setEnabled(false);
				uploadButton.setClickable(false);
				uploadWorkCard();
			}
		});
	}

	private void loadOrderInfo() {
		String queryString = "ordid=" + orderId;
		String url = ApiConfig.getUrl("/weekpay/order_info.php", queryString);
		HttpManager.getInstance().get(url, 1, handler);
	}

	private void handleOrderInfo(String body) {
		// A body equal to "error" is skipped, leaving the default image in place.
		if (TextUtils.equals("error", body)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(body);
			// Only ret 1 loads the photo; optInt returns 0 when "ret" is missing, so such a reply
			// is ignored.
			if (json.optInt("ret") == 1) {
				JSONObject orderInfo = json.getJSONObject("orderInfo");
				// If the photo URL fails to load, the default image is shown instead.
				workCardImage.setErrorImageResId(R.drawable.photo_default);
				ImageLoader imageLoader = ImageLoaderManager.getInstance().getImageLoader();
				String photoUrl = orderInfo.optString("wophotourl");
				workCardImage.setImageUrl(photoUrl, imageLoader);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showPhotoDialog() {
		String[] items = getResources().getStringArray(R.array.dialog_photo);
		String cancelText = getString(R.string.cancel);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View titleView = LayoutInflater.from(this).inflate(R.layout.title_take_photo, null);
		builder.setCustomTitle(titleView);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 opens the gallery picker and item 1 the camera, following the order of
				// R.array.dialog_photo.
				switch (which) {
				case 0:
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, 0);
					break;
				case 1:
					PermissionUtil checker = new PermissionUtil(WeekpayWorkcardActivity.this);
					// Without CAMERA permission the request goes out first, and
					// onRequestPermissionsResult opens the camera on a grant.
					if (!checker.hasPermission(Manifest.permission.CAMERA)) {
						ActivityCompat.requestPermissions(WeekpayWorkcardActivity.this, new String[] { Manifest.permission.CAMERA }, 12);
					} else {
						openCamera();
					}
					break;
				default:
					break;
				}
			}
		}).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void openCamera() {
		if (!StorageUtil.isSdCardAvailable()) {
			Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
			return;
		}
		// A fixed name in the external storage root, so each capture overwrites the previous one.
		photoFile = new File(Environment.getExternalStorageDirectory(), "work_card.jpg");
		Uri imageUri = FileUtil.getUriForFile(this, photoFile);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, 1);
	}

	private void uploadWorkCard() {
		String queryString = "ordid=" + orderId;
		String uploadUrl = ApiConfig.getUrl("/user/order_work_card.php", queryString);
		// The reply comes back with code 2, which routes it to handleUploadResult.
		HttpManager.getInstance().uploadBitmap(uploadUrl, 2, handler, workCardBitmap);
		uploadDialog.show();
	}

	private void handleUploadResult(String body) {
		// The dialog is closed before parsing, so it also closes when the reply cannot be parsed.
		if (uploadDialog != null) {
			uploadDialog.dismiss();
		}
		String success = getString(R.string.upload_work_card_success);
		String fail = getString(R.string.upload_work_card_fail);
		try {
			JSONObject json = new JSONObject(body);
			// ret 0 means failure and any other value success; a missing or non-numeric "ret"
			// throws and is caught, and then no toast is shown.
			if (json.getInt("ret") == 0) {
				Toast.makeText(this, fail, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, success, Toast.LENGTH_SHORT).show();
				LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
				Intent intent = new Intent();
				// A local broadcast with this action reaches receivers registered in the same app
				// process.
				intent.setAction("WEEKPAY_UPLOAD_WORKCARD");
				manager.sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Re-enabled on every path, including a parse failure, so the user can try again.
		uploadButton.setEnabled(true);
		uploadButton.setClickable(true);
	}
}
