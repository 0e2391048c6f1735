/*
 * Lets the user replace the work-card photo for an order and upload it. onCreate binds the views,
 * requests the order info (what 1) to show the current photo URL, and creates the upload progress
 * dialog. Tapping the photo opens a gallery/camera dialog, which checks permissions first. The
 * picked or captured image is decoded in onActivityResult into the bitmap field and shown locally.
 * The upload button sends that bitmap with what 2, and handleUploadResult shows a toast and, on
 * success, sends a local "ADVPAY_UPLOAD_WORKCARD" broadcast.
 */
package com.vallelin.work.activity.advpay;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 工牌照片
 */
public class AdvpayWorkcardActivity extends BaseActivity{
	private String orderId;//订单编号
	private MyNetworkImageView workCardView;
	private TextView uploadButton;
	/**
	 * The locally chosen image. It is set in onActivityResult, sent by uploadWorkCard and recycled
	 * in onDestroy.
	 */
	private Bitmap bitmap;
	private UploadProgressDialog loadingDialog;
	/**
	 * The camera target file. It is saved in onSaveInstanceState and restored in onCreate, so the
	 * capture result can still be read if the activity is recreated while the camera is open.
	 */
	private File photoFile;
	
	private WorkcardHandler handler = new WorkcardHandler(this);
	private static class WorkcardHandler extends Handler{
		private final WeakReference<AdvpayWorkcardActivity> activityRef;
		public WorkcardHandler(AdvpayWorkcardActivity activity){
			activityRef = new WeakReference<AdvpayWorkcardActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			// Replies are ignored once the activity is collected. what 1 is the order info and
			// what 2 is the upload result.
			if(activityRef.get() == null)return;
			switch (msg.what) {
			case 1:
				activityRef.get().handleOrderInfoResult((String)msg.obj);
				break;
			case 2:
				activityRef.get().handleUploadResult((String)msg.obj);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advpay_workcard);
		if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
			photoFile = new File(savedInstanceState.getString("photoFile"));
		}
		orderId = getIntent().getStringExtra("ordid");
		// Binds the views that handleOrderInfoResult and the upload path write to.
		initViews();//初始化控件
		loadOrderInfo();
		// The dialog exists before any upload can start, because the upload button is usable only
		// after onCreate returns.
		loadingDialog = new UploadProgressDialog(this, getString(R.string.uploading), R.drawable.upload_anim, R.style.Custom_Progress);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (photoFile != null) {
			outState.putString("photoFile", photoFile.getAbsolutePath());
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the decoded image memory. It is checked with isRecycled so it is never recycled
		// twice.
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
		}
		// A dialog still showing when the activity is destroyed would leak its window, so it is
		// dismissed here.
		if(loadingDialog != null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Canceled or failed picks leave the current bitmap and view as they are.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case 0://从相册中选取
				try {
					// Request code 0 matches the gallery intent in showPhotoDialog. The content
					// Uri is turned into a file path, and an empty path changes nothing.
					String path = CommonUtils.getPathFromUri(this, data.getData());
					if(!TextUtils.isEmpty(path)){
						// Decoded through BitmapUtils.loadSampledBitmap with 1080 by 1920 as the
						// requested size, replacing the bitmap field.
						bitmap = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
						workCardView.setLocalImageBitmap(bitmap);
					}
				} catch (IOException e) {e.printStackTrace();}
				break;
			// Request code 1 matches takePhoto. The image is read from photoFile, because
			// EXTRA_OUTPUT told the camera to write there.
			case 1://拍照
				try {
					// photoFile is set by takePhoto and kept in the saved state. If it is null,
					// the capture result is ignored.
					if(photoFile != null){
						String path = photoFile.getAbsolutePath();
						if(!TextUtils.isEmpty(path)){
							bitmap = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
							workCardView.setLocalImageBitmap(bitmap);
						}
					}
				} catch (IOException e) {e.printStackTrace();}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*** 初始化控件 */
	private void initViews(){
		workCardView = (MyNetworkImageView)findViewById(R.id.work_card);
		workCardView.setDefaultImageResId(R.drawable.photo_default);
		workCardView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoDialog();
			}
		});
		uploadButton = (TextView)findViewById(R.id.upload);
		uploadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before sending so repeat taps cannot start a second upload. It is
				// re-enabled only in handleUploadResult.
				uploadButton.setEnabled(false);
				uploadButton.setClickable(false);
				uploadWorkCard();
			}
		});
	}
	/*** 加载订单信息 */
	private void loadOrderInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append("ordid=").append(this.orderId);
		String url = ApiUrls.buildApiUrl("/advpay/order_info.php", sb.toString());
		RequestManager.getInstance().get(url, 1, handler);
	}
	/*** 解析返回数据 */
	private void handleOrderInfoResult(String jsonString){
		// An "error" reply keeps the default image set in initViews.
		if(TextUtils.equals("error", jsonString))return;
		try {
			JSONObject jo = new JSONObject(jsonString);
			final int ret = jo.optInt("ret");
			if(ret == 1){
				// getJSONObject throws when "orderInfo" is absent, and the catch below absorbs it.
				JSONObject orderInfo = jo.getJSONObject("orderInfo");
				workCardView.setErrorImageResId(R.drawable.photo_default);
				ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
				// The server's photo URL is loaded through the shared ImageLoader from
				// RequestManager2, falling back to the default image on error.
				workCardView.setImageUrl(orderInfo.optString("wophotourl"), imageLoader);
			}
		} catch (Exception e) {e.printStackTrace();}
	}
	/*** 选择上传照片--显示弹窗*/
	@SuppressLint("InflateParams")
	private void showPhotoDialog(){
		// Item index 0 opens the gallery and index 1 opens the camera, matching the switch below,
		// so the order of R.array.dialog_photo must match it.
		final String[] types = getResources().getStringArray(R.array.dialog_photo);
		String cancel = getString(R.string.cancel);
		Builder builder = new Builder(this);
		View anotherView = LayoutInflater.from(this).inflate(R.layout.title_take_photo, null);
		builder.setCustomTitle(anotherView);
		builder.setItems(types, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When checkPermissions returns false, this tap starts neither picker.
				if(checkPermissions()){
					switch (which) {
					case 0:// 从相册中选取
						Intent selectIntent = new Intent(Intent.ACTION_PICK, null);
						selectIntent.setDataAndType(Media.EXTERNAL_CONTENT_URI, "image/*");
						startActivityForResult(selectIntent, 0);
						break;
					case 1:// 拍照
						takePhoto();
						break;
					}
				}
			}
		}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	/*** 动态权限检测 */
	private boolean checkPermissions(){
		// Collects storage and camera permissions that are missing and that helper allows asking
		// for, and records each request. A permission that is missing but declined by
		// helper.shouldRequestPermission is not added, so the method can still return true.
		// Requests go out with request code 12.
		List<String> permissions = new ArrayList<String>();
		permissions.clear();
		if(!helper.hasPermission(permission.WRITE_EXTERNAL_STORAGE)){if(helper.shouldRequestPermission(permission.WRITE_EXTERNAL_STORAGE)){permissions.add(permission.WRITE_EXTERNAL_STORAGE);helper.recordPermissionRequest(permission.WRITE_EXTERNAL_STORAGE);}}
		if(!helper.hasPermission(permission.CAMERA)){if(helper.shouldRequestPermission(permission.CAMERA)){permissions.add(permission.CAMERA);helper.recordPermissionRequest(permission.CAMERA);}}
		if(permissions.size()>0){
			ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 12);
			return false;
		}
		return true;	
	}
	/*** 拍照 */
	private void takePhoto(){
		// Without external storage, the camera is not started and photoFile keeps its previous
		// value.
		if(!AppUpdater.isSdCardAvailable()){
			Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
			return;
		}
		// A fixed file name in the external storage root, so each capture overwrites the previous
		// one.
		photoFile = new File(Environment.getExternalStorageDirectory(),"work_card.jpg");
		Uri fileUri = CommonUtils.getFileUri(this, photoFile);
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT, the full image goes to fileUri rather than back in the result Intent.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(cameraIntent, 1);
	}
	
	/*** 上传工牌照片 */
	private void uploadWorkCard(){
		StringBuilder sb = new StringBuilder();
		sb.append("ordid=").append(this.orderId);
		String url = ApiUrls.buildApiUrl("/user/order_work_card.php", sb.toString());
		// Request code 2 sends the reply to handleUploadResult, which handles both success and
		// failure.
		RequestManager.getInstance().uploadImageKeepBitmap(url,2,handler,bitmap);
		// The progress dialog stays up until handleUploadResult dismisses it.
		loadingDialog.show();
	}
	/*** 显示上传状态 */
	private void handleUploadResult(String jsonString){
		if(loadingDialog != null){
			loadingDialog.dismiss();
		}
		final String tipSuccess = getString(R.string.upload_work_card_success);
		final String tipFail = getString(R.string.upload_work_card_fail);
		try {
			JSONObject jo = new JSONObject(jsonString);
			// getInt throws when "ret" is missing, so the failure toast appears. The button is still
			// re-enabled below.
			final int ret = jo.getInt("ret");
			// Only ret 0 counts as failure. Any other integer is treated as success.
			if(ret == 0){
				Toast.makeText(this, tipFail, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, tipSuccess, Toast.LENGTH_SHORT).show();
				LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
				Intent intent = new Intent(); 
				// Broadcast locally so that receivers in this app can refresh after an upload.
				intent.setAction("ADVPAY_UPLOAD_WORKCARD");
				broadcaster.sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, tipFail, Toast.LENGTH_SHORT).show();
		}
		uploadButton.setEnabled(true);
		uploadButton.setClickable(true);
	}
}
