/*
 * Lets the user pick a gallery image or take a camera photo of an ID card, uploads it, fills the
 * name and ID number fields from the JSON reply, and then posts those fields to be saved. A tap on
 * the photo view opens showPhotoDialog, which checks permissions and starts the gallery (request
 * 0) or the camera (request 1). onActivityResult decodes the picture into photoBitmap and calls
 * uploadPhoto. Both network calls report back through ResumeInfoHandler: message 1 goes to
 * handlePhotoUploadResult, which stores photoId, and message 2 goes to handleSaveResult. photoFile
 * is kept in the saved instance state so the camera result can still find the file after the
 * activity is recreated.
 */
package com.vallelin.work.activity.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ResumeInfoActivity extends BaseActivity {
	private TextView nameView;
	private TextView idcardView;
	private ImageView photoView;
	private UploadProgressDialog uploadDialog;

	/**
	 * The bitmap that uploadPhoto sends. It is replaced on every new pick and recycled in
	 * onDestroy.
	 */
	private Bitmap photoBitmap;
	/**
	 * The file the camera app writes into. onActivityResult case 1 reads it back, so it is saved
	 * and restored across recreation.
	 */
	private File photoFile;
	/**
	 * Starts empty, so saveIdCard sends an empty photoid unless an upload reply with ret 1 has set
	 * it.
	 */
	private String photoId = "";

	/**
	 * Request results arrive here with what 1 for the photo upload and what 2 for the save.
	 */
	private ResumeInfoHandler handler = new ResumeInfoHandler(this);
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_info);
        // Both checks are needed because a bundle can exist without the photoFile key, for example
        // when no photo was taken before recreation.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }
        
        nameView = (TextView) findViewById(R.id.name);
        idcardView = (TextView) findViewById(R.id.idcard);
        photoView = (ImageView) findViewById(R.id.photo);
        
        photoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showPhotoDialog();
			}
		});
        
        ((TextView)findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The two fields are normally filled from the upload reply, so the toast asks for
				// the ID card photo rather than for typed text.
				if(TextUtils.isEmpty(nameView.getText().toString()) ||
					TextUtils.isEmpty(idcardView.getText().toString())
				){
					Toast.makeText(ResumeInfoActivity.this, 
						ResumeInfoActivity.this.getString(R.string.upload_idcard_photo),
							Toast.LENGTH_SHORT).show();
				}else{
					saveIdCard();
				}
			}
		});
    }
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

	@Override
    protected void onDestroy(){
        super.onDestroy();
        // Closes any upload dialog still showing so it is not left attached to a destroyed
        // activity.
        dismissUploadDialog();

        // The isRecycled check keeps the bitmap from being recycled a second time.
        if(photoBitmap!=null && !photoBitmap.isRecycled()){
            photoBitmap.recycle();
        }
    }

    //选择照片来源：相册或拍照
    private void showPhotoDialog() {
        String[] uploadList = getResources().getStringArray(R.array.dialog_photo);
        String cancelStr = getString(R.string.cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(uploadList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // When a permission prompt has just been started this returns false and the tap
                // does nothing, so the user has to choose again after answering the prompt.
                if(requestPermissions()){
                    switch (which) {
                        // Entries of dialog_photo are handled by position. Item 0 is the gallery
                        // and item 1 is the camera, and these request codes match the cases in
                        // onActivityResult.
                        case 0:
                            Intent intent0 = new Intent(Intent.ACTION_PICK, null);
                            intent0.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
                            startActivityForResult(intent0, 0);
                            break;
                        case 1:
                            takePhoto();
                            break;
                    }
                }
            }
        }).setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /*
  * 动态申请SD卡读写权限和相机权限，已全部授权时返回true
  * */
    private boolean requestPermissions(){
        List<String> requestList = new ArrayList<String>();
        requestList.clear();
        if(!helper.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") &&
                helper.shouldRequestPermission("android.permission.WRITE_EXTERNAL_STORAGE")){
            requestList.add("android.permission.WRITE_EXTERNAL_STORAGE");
            helper.recordPermissionRequest("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        //请求相机权限
        if(!helper.hasPermission("android.permission.CAMERA") &&
                helper.shouldRequestPermission("android.permission.CAMERA")){
            requestList.add("android.permission.CAMERA");
            helper.recordPermissionRequest("android.permission.CAMERA");
        }

        // A permission already granted, or one shouldRequestPermission refuses, is not added. So with nothing
        // left to ask, the method returns true even if a permission is still missing.
        if(requestList.size()>0){
            android.support.v4.app.ActivityCompat.requestPermissions(this, requestList.toArray(new String[0]), 12);
            // The system prompt is asynchronous, so false tells the caller not to start the
            // gallery or camera yet.
            return false;
        }else{
            return true;
        }
    }
	
	private void takePhoto(){
		if(!AppUpdater.isSdCardAvailable()){
			Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
			return;
		}
		
		//存储的文件名
		photoFile = new File(Environment.getExternalStorageDirectory(), "IDCard" + ".jpg");
        Uri outputFileUri = CommonUtils.getFileUri(this, photoFile);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE );
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any result other than RESULT_CANCELED is processed, and unknown request codes fall to
		// default.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 0:
				try {
					String path0 = CommonUtils.getPathFromUri(this, data.getData());
					if (!TextUtils.isEmpty(path0)) {
						// The image is decoded with a 1080 by 1920 bound before it is shown and
						// uploaded.
						photoBitmap = BitmapUtils.loadSampledBitmap(path0, 1080, 1920); 
						photoView.setImageBitmap(BitmapUtils.loadSampledBitmap(path0, 1080, 1920));
						uploadPhoto();
					}	
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.upload_idcard_photo), Toast.LENGTH_SHORT).show();
				}
				break;
				
			case 1:
				try {
					// A null photoFile means no capture target is known, so nothing is decoded or
					// uploaded.
					if (photoFile != null) {
						String path1 = photoFile.getAbsolutePath();
						if (!TextUtils.isEmpty(path1)) {
							photoBitmap = BitmapUtils.loadSampledBitmap(path1, 1080, 1920); 
							photoView.setImageBitmap(BitmapUtils.loadSampledBitmap(path1, 1080, 1920));
							uploadPhoto();
						}
					}
				
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.upload_idcard_photo), Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
		
		// super runs after the cases so BaseActivity still sees every result.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void uploadPhoto(){
		showUploadDialog();
		
		// The uid goes in the query string. The reply comes back to handler with what 1.
		String apiUrl = ApiUrls.buildApiUrl("/user/blacklist_photo.php", 
				"uid=" + userPrefs.getUid());
		RequestManager.getInstance().uploadImage(apiUrl, 1, handler, photoBitmap);
	}
	
	/*处理照片上传结果，填入识别出的姓名和身份证号*/
	private void handlePhotoUploadResult(String jsonStr){
		dismissUploadDialog();
		
		try {
			JSONObject json = new JSONObject(jsonStr);
			// Only a reply with ret equal to 1 changes photoId and the fields. Other replies and
			// parse failures leave them as they were, though the dialog was already dismissed
			// above.
			if ( json.optInt("ret") == 1 ) {
				photoId = json.optString("photoid");
				nameView.setText(json.optString("name"));
				idcardView.setText(json.optString("idcard"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void saveIdCard(){
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("name", nameView.getText().toString());
		paramsMap.put("idcard", idcardView.getText().toString());
		paramsMap.put("photoid", photoId);
		paramsMap.put("uid", userPrefs.getUid());
		
		// Unlike the upload, the uid travels in the form body here. The reply comes back with what
		// 2.
		String apiUrl = ApiUrls.buildApiUrl("/user/idcard_edit.php", "");
		RequestManager.getInstance().postForm(apiUrl, 2, handler, paramsMap);
	}
	
	/*处理保存结果，成功则广播更新并关闭页面，失败则提示*/
	private void handleSaveResult(String response){
		// A literal "error" response ends handling with no message to the user.
		if (TextUtils.equals(response, "error")) {
			return;
		}
		
		try {
			JSONObject json = new JSONObject(response);
			// getInt throws if ret is missing, and the catch below then swallows it. On success,
			// the local IDCARDNO_UPDATE broadcast lets receivers inside the app refresh before
			// this screen closes.
			if (json.getInt("ret") == 1) {
				 Intent intent = new Intent();
				 intent.setAction("IDCARDNO_UPDATE");
				 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

				finish();
			} else {
				Toast.makeText(this, json.optString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*开始上传时显示Dialog*/
	private void showUploadDialog(){
		// A new dialog is built on each call and stored so that dismissUploadDialog can close it.
		uploadDialog = new UploadProgressDialog(this, 
				this.getString(R.string.uploading), R.drawable.upload_anim, R.style.dialog);
		uploadDialog.setCanceledOnTouchOutside(false);
		uploadDialog.show();
	}
	
	/*关闭Dialog*/
	private void dismissUploadDialog(){
		if(uploadDialog!=null){
			uploadDialog.dismiss();
			// Clearing the reference makes later calls, such as the one in onDestroy after an
			// upload finished, do nothing.
			uploadDialog = null;
		}
	}
	
	/**
	 * Static, with a weak reference, so queued messages do not keep a finished activity in memory.
	 */
	private static class ResumeInfoHandler extends Handler{
		private final WeakReference<ResumeInfoActivity> activityRef;

		public ResumeInfoHandler(ResumeInfoActivity activity){
			this.activityRef=new WeakReference<ResumeInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg){
			// If the activity has already been collected, the message is dropped.
			if (activityRef.get()==null) {
				return;
			}
			
			switch (msg.what){
			case 1:
				// msg.obj is cast to String, so the request layer must post the response body as a
				// String.
				activityRef.get().handlePhotoUploadResult((String) msg.obj);
				break;
			case 2:
				activityRef.get().handleSaveResult((String) msg.obj);
				break;
			default:
				break;
			}
		}
	}
}
