/*
 * Form for submitting a tattoo record: a company name plus one photo, either picked from the
 * gallery or taken with the camera. Tapping the photo checks permissions and then starts the
 * picker with request code 0 or the camera with request code 1. onActivityResult loads a scaled
 * bitmap into photoBitmap and into the preview. Submitting checks the photo and then the name,
 * locks the button, shows a progress dialog, and passes the form and bitmap to RequestManager
 * along with an UploadHandler. The reply comes back as message 1 to onUploadResult, which unlocks
 * the button; when ret is 1, it broadcasts TATTOO_ADD and closes the screen. photoFile survives
 * recreation through the saved-instance bundle.
 */
package com.vallelin.work.activity.query;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.app.ActivityCompat;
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

import org.json.JSONObject;

public class TattooAddActivity extends BaseActivity {
    private TextView companyView;
    private ImageView photoView;
    private TextView submitView;

    /**
     * Set by takePhoto and kept in the saved state. The request code 1 branch of onActivityResult
     * reads it.
     */
    private File photoFile;
    /**
     * Stays null until a picture loads; the submit click refuses to continue while it is null.
     */
    private Bitmap photoBitmap;

    private UploadProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the path written by onSaveInstanceState, so if the activity is recreated while
        // the camera app is open, the request code 1 result can still find the file.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }

        setContentView(R.layout.activity_tattoo_add);

        initView();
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
        // Closes the progress dialog if the activity is destroyed while an upload is still
        // pending.
        dismissProgress();
    }

    private void initView() {
        companyView = (TextView) findViewById(R.id.company);
        photoView = (ImageView) findViewById(R.id.photo);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDialog();
            }
        });
        submitView = (TextView) findViewById(R.id.submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo is checked before the name, so only one message is shown per tap.
                // TextUtils.isEmpty rejects only an empty name, so a name made of spaces passes.
                if (photoBitmap == null) {
                    Toast.makeText(TattooAddActivity.this,
                            getString(R.string.upload_photo),
                            Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(companyView.getText().toString())) {
                    Toast.makeText(TattooAddActivity.this,
                            getString(R.string.input_company_name),
                            Toast.LENGTH_SHORT).show();
                } else {
                    submit();
                }
            }
        });
    }

    private void showPhotoDialog() {
        String[] menus = getResources().getStringArray(R.array.dialog_photo);
        String cancel = getString(R.string.cancel);
        AlertDialog.Builder photoDialog = new AlertDialog.Builder(this);
        photoDialog
                .setItems(menus, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If any permission was just requested, the tap is dropped and the user
                        // has to choose the menu item again.
                        if (!checkPermissions()) {
                            return;
                        }
                        // Item 0 opens the image picker with request code 0 and item 1 opens the
                        // camera with request code 1. The order of the items comes from
                        // R.array.dialog_photo, and any other index does nothing.
                        switch (which) {
                            case 0:
                                Intent intent1 = new Intent("android.intent.action.PICK", null);
                                intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intent1, 0);
                                break;
                            case 1:
                                takePhoto();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true);
        AlertDialog dialog = photoDialog.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Requests storage and camera permissions that are still missing; returns true when none are needed
    private boolean checkPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.clear();
        // A permission is asked for only when it is not granted and helper allows
        // asking. It is marked before the request goes out.
        if (!helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && helper.shouldRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            helper.recordPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!helper.hasPermission(Manifest.permission.CAMERA)
                && helper.shouldRequestPermission(Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
            helper.recordPermissionRequest(Manifest.permission.CAMERA);
        }
        // Request code 12 is used for the prompt. A permission that is missing but that helper
        // says not to ask for is never added, and in that case the method still returns true.
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 12);
            return false;
        }
        return true;
    }

    private void takePhoto() {
        // The camera writes to external storage, so without an SD card nothing starts. Every call
        // points at the same tattoo.jpg file.
        if (!AppUpdater.isSdCardAvailable()) {
            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }
        photoFile = new File(Environment.getExternalStorageDirectory(), "tattoo.jpg");
        Uri photoUri = CommonUtils.getFileUri(this, photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT tells the camera where to write the full image. This is why request code 1
        // reads photoFile rather than the result intent, which may then carry no data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED is handled. 1080 and 1920 are the limits passed to
        // BitmapUtils.loadSampledBitmap.
        if (resultCode != Activity.RESULT_CANCELED) {
            int maxWidth = 1080;
            int maxHeight = 1920;
            String path;
            switch (requestCode) {
                case 0:
                    try {
                        // data comes from the picker's result intent, and the resolved path must
                        // be non-empty before anything is loaded.
                        path = CommonUtils.getPathFromUri(this, data.getData());
                        if (!TextUtils.isEmpty(path)) {
                            photoBitmap = BitmapUtils.loadSampledBitmap(path, maxWidth, maxHeight);
                            // The file is decoded twice: one bitmap is kept in photoBitmap for the
                            // upload, and a second one is used for the preview.
                            photoView.setImageBitmap(BitmapUtils.loadSampledBitmap(path, maxWidth, maxHeight));
                        }
                    } catch (IOException ioException) {
                        // The exception is only printed, and no message is shown to the user.
                        ioException.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        // This stays null unless takePhoto ran before the camera opened.
                        if (photoFile != null) {
                            path = photoFile.getAbsolutePath();
                            if (!TextUtils.isEmpty(path)) {
                                photoBitmap = BitmapUtils.loadSampledBitmap(path, maxWidth, maxHeight);
                                photoView.setImageBitmap(BitmapUtils.loadSampledBitmap(path, maxWidth, maxHeight));
                            }
                        }
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static, with only a weak reference, so messages still queued do not keep a finished activity
     * in memory; once the activity is collected, messages are ignored.
     */
    private static class UploadHandler extends Handler {
        private final WeakReference<TattooAddActivity> activityRef;

        public UploadHandler(TattooAddActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                // 1 is the same code that submit passes to uploadFormAndImage, and msg.obj is read
                // as the response text.
                case 1:
                    activityRef.get().onUploadResult((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Created in a field initializer during construction, so the handler uses the looper of the
     * thread that builds the activity.
     */
    private UploadHandler handler = new UploadHandler(this);

    private void submit() {
        // Both flags are cleared so that a second tap cannot start another upload; only
        // onUploadResult turns them back on.
        submitView.setClickable(false);
        submitView.setEnabled(false);
        showProgress();

        HashMap<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("company", companyView.getText().toString());
        String url = ApiUrls.buildApiUrl("/user/tattoo_add.php", "");
        RequestManager.getInstance().uploadFormAndImage(url, 1, handler, params, photoBitmap);
    }

    private void onUploadResult(String result) {
        // The button is unlocked before parsing, so the user can retry after any outcome,
        // including a response that fails to parse.
        submitView.setClickable(true);
        submitView.setEnabled(true);
        dismissProgress();

        try {
            JSONObject object = new JSONObject(result);
            // optInt gives 0 when ret is missing or not a number, so such a reply takes the
            // failure branch and shows the message from msg.
            int ret = object.optInt("ret");
            if (ret == 1) {
                Toast.makeText(this, getString(R.string.tattoo_add_complete), Toast.LENGTH_SHORT).show();

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                Intent localIntent = new Intent();
                localIntent.setAction("TATTOO_ADD");
                // The broadcast goes out before finish; TattooActivity's receiver answers it by
                // refreshing its list.
                localBroadcastManager.sendBroadcast(localIntent);

                finish();
            } else {
                String msg = object.optString("msg");
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any parse failure, such as a non-JSON body, is only printed.
            e.printStackTrace();
        }
    }

    private void showProgress() {
        // A new dialog is created on each submit, and a touch outside it does not close it.
        progressDialog = new UploadProgressDialog(this,
                getString(R.string.uploading), R.drawable.upload_anim, R.style.dialog);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        // Clearing the field after dismissing makes a second call do nothing, for example the call
        // from onDestroy after onUploadResult has already run.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
