/*
 * A form that adds a blacklist record from a name, an ID-card number, a company and a photo. On
 * start it fetches the company lists (request code 1). Choosing a gallery image or a camera shot
 * loads it, shows it and uploads it (code 2). A successful upload reply supplies the photo id and
 * fills the name and ID-card fields. Submit checks the three text fields and posts them with the
 * photo id (code 3). MessageHandler routes each reply by its code. After a successful add, the
 * activity broadcasts BLACKLIST_ADD so BlacklistActivity reloads, then finishes.
 */
package com.vallelin.work.activity.query;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.SelectDialog;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class BlacklistAddActivity extends BaseActivity {

    /**
     * Decoded from the chosen image, sent by uploadPhoto, and recycled in onDestroy.
     */
    private Bitmap photoBitmap;
    /**
     * Camera output file. Its path is saved with the instance state and restored in onCreate,
     * because the activity may be recreated while the camera is in front and the camera result
     * branch reads this file.
     */
    private File photoFile;
    private UploadProgressDialog progressDialog;

    /**
     * Replaced only by a successful upload reply, and sent as-is by submitBlacklist.
     */
    private String photoId = "";
    private EditText nameInput;
    private EditText idcardInput;
    private ImageView photoView;
    private TextView companyView;
    private TextView submitButton;
    /**
     * Company names offered in the first dialog.
     */
    private List<String> companyList = new ArrayList<>();
    /**
     * Type options shown after choosing a company that appears in typeCompanyList.
     */
    private List<String> companyTypeList = new ArrayList<>();
    /**
     * Companies that need a type choice as well. Any other company is taken directly.
     */
    private List<String> typeCompanyList = new ArrayList<>();
    private MessageHandler handler = new MessageHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera file path saved in onSaveInstanceState, so a camera result delivered
        // after recreation still finds the image.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }

        setContentView(R.layout.activity_blacklist_add);

        // Must run after setContentView, since initViews looks up the form views and attaches
        // their listeners.
        initViews();
        loadCompanies();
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

        // Dismisses any upload dialog still showing, so its window does not outlive the activity.
        hideProgress();
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
        }
    }

    private void initViews() {
        nameInput = (EditText) findViewById(R.id.name);
        idcardInput = (EditText) findViewById(R.id.idcard);
        companyView = (TextView) findViewById(R.id.company);

        companyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCompanyDialog();
            }
        });

        photoView = (ImageView) findViewById(R.id.photo);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDialog();
            }
        });

        submitButton = (TextView) findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in this order: name, then ID card, then company. The first empty
                // one shows its message and stops the submit.
                if (TextUtils.isEmpty(nameInput.getText().toString())) {
                    Toast.makeText(BlacklistAddActivity.this, getString(R.string.input_name),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(idcardInput.getText().toString())) {
                    Toast.makeText(BlacklistAddActivity.this, getString(R.string.input_idcard),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(companyView.getText().toString())) {
                    Toast.makeText(BlacklistAddActivity.this, getString(R.string.select_company),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                submitBlacklist();
            }
        });
    }

    private void showPhotoDialog() {
        String[] items = getResources().getStringArray(R.array.dialog_photo);
        String cancel = getString(R.string.cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // When a permission has to be requested, the tapped choice is not carried out on
                // this tap.
                if (checkPermissions()) {
                    switch (i) {
                        // Index 0 starts a gallery pick with request code 0, and index 1 opens the
                        // camera with request code 1. The order of R.array.dialog_photo must match
                        // these cases.
                        case 0:
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent, 0);
                            break;
                        case 1:
                            openCamera();
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        builder.setItems(items, listener).setNegativeButton(cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // requests storage and camera permissions that are missing and may still be asked for
    private boolean checkPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.clear();
        // Asks only for a permission that is both missing and still allowed to be requested, and
        // records each request through helper. A permission that is missing but no longer
        // requestable does not block, so true can come back without it.
        if (!helper.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && helper.shouldRequestPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            helper.recordPermissionRequest(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!helper.hasPermission(android.Manifest.permission.CAMERA)
                && helper.shouldRequestPermission(android.Manifest.permission.CAMERA)) {
            permissions.add(android.Manifest.permission.CAMERA);
            helper.recordPermissionRequest(android.Manifest.permission.CAMERA);
        }
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 12);
            return false;
        }
        return true;
    }

    private void openCamera() {
        if (!AppUpdater.isSdCardAvailable()) {
            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }

        // The same fixed file name in the external storage root is used every time, so each shot
        // replaces the previous one.
        photoFile = new File(Environment.getExternalStorageDirectory(),
                "IDCard" + ".jpg");

        Uri outputProviderUri = CommonUtils.getFileUri(this, photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full image to photoFile instead of returning it
        // in the result intent. This is why the camera branch reads the file, not data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputProviderUri);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than a cancel is processed, and each request code is handled by its own
        // case.
        if (resultCode != RESULT_CANCELED) {
            String imagePath;
            switch (requestCode) {
                case 0:
                    Uri uri = data.getData();
                    try {
                        imagePath = CommonUtils.getPathFromUri(this, uri);
                        if (!TextUtils.isEmpty(imagePath)) {
                            // photoBitmap keeps the decoded image for upload. The view receives a
                            // second decode of the same path with the same 1080 and 1920 sizes.
                            photoBitmap = BitmapUtils.loadSampledBitmap(imagePath, 1080, 1920);
                            photoView.setImageBitmap(BitmapUtils
                                    .loadSampledBitmap(imagePath, 1080, 1920));
                            uploadPhoto();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        // photoFile can be null here only if it was never set and not restored,
                        // and in that case the result is skipped.
                        if (photoFile != null) {
                            imagePath = photoFile.getAbsolutePath();
                            if (!TextUtils.isEmpty(imagePath)) {
                                photoBitmap = BitmapUtils.loadSampledBitmap(imagePath, 1080,
                                        1920);
                                photoView.setImageBitmap(BitmapUtils.loadSampledBitmap(imagePath,
                                        1080, 1920));
                                uploadPhoto();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
        // The superclass still receives every result, after this activity's handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadCompanies() {
        // The company lists come from a GET with an empty query, and the reply goes to
        // MessageHandler as code 1.
        String url = ApiUrls.buildApiUrl("/user/blacklist_company.php", "");
        RequestManager.getInstance().get(url, 1, handler);
    }

    private void handleCompaniesResult(String response) {
        // A reply of exactly "error" is ignored, leaving the lists unchanged, and so is any ret
        // other than 1.
        if ("error".equals(response)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ret = jsonObject.optInt("ret");
            if (ret == 1) {
                JSONArray companyArray = jsonObject.optJSONArray("companyList");
                // Each list is cleared just before refilling, so a repeated load replaces entries
                // rather than duplicating them.
                companyList.clear();
                for (int i = 0; i < companyArray.length(); i++) {
                    String item = companyArray.optString(i);
                    companyList.add(item);
                }

                JSONArray typeArray = jsonObject.optJSONArray("typeList");
                companyTypeList.clear();
                for (int i = 0; i < typeArray.length(); i++) {
                    String item = typeArray.optString(i);
                    companyTypeList.add(item);
                }

                JSONArray typeCompanyArray = jsonObject.optJSONArray("typeCompanyList");
                typeCompanyList.clear();
                for (int i = 0; i < typeCompanyArray.length(); i++) {
                    String item = typeCompanyArray.optString(i);
                    typeCompanyList.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadPhoto() {
        // Hidden again in handlePhotoUploadResult when the request-code-2 reply arrives.
        showProgress();
        String uid = userPrefs.getUid();
        String subUrl = "/user/blacklist_photo.php";
        // The uid goes in the query string, and the bitmap is sent by uploadImage.
        String url = ApiUrls.buildApiUrl(subUrl, "uid=" + uid);

        RequestManager.getInstance().uploadImage(url, 2,
                handler, photoBitmap);
    }

    private void handlePhotoUploadResult(String response) {
        // Hides the dialog first, so it closes whether the reply succeeds, fails or cannot be
        // parsed.
        hideProgress();

        try {
            JSONObject jsonObject = new JSONObject(response);
            int ret = jsonObject.optInt("ret");
            if (ret == 1) {
                photoId = jsonObject.optString("photoid");
                // On success, the name and ID-card values from the server replace whatever the
                // user typed.
                nameInput.setText(jsonObject.optString("name"));
                idcardInput.setText(jsonObject.optString("idcard"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only a reply that fails to parse shows the upload-failed message. A parsed reply
            // with a ret other than 1 leaves the fields unchanged without a message.
            Toast.makeText(this, getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
        }
    }

    private void submitBlacklist() {
        // Disabled until handleAddResult re-enables it, so a second tap cannot post while a
        // request is pending.
        submitButton.setClickable(false);
        submitButton.setEnabled(false);

        showProgress();
        String uid = userPrefs.getUid();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        // Holds the value from the last successful upload, or the initial value if no upload has
        // succeeded.
        params.put("photoid", photoId);
        params.put("name", nameInput.getText().toString());
        params.put("idcard", idcardInput.getText().toString());
        params.put("company", companyView.getText().toString());

        String url = ApiUrls.buildApiUrl("/user/blacklist_add.php", "");
        RequestManager.getInstance().postForm(url, 3,
                handler, params);
    }

    private void handleAddResult(String response) {
        // Re-enabled for every reply, so a failed add can be retried.
        submitButton.setClickable(true);
        submitButton.setEnabled(true);
        hideProgress();

        try {
            JSONObject jsonObject = new JSONObject(response);
            int ret = jsonObject.optInt("ret");
            String msg = jsonObject.optString("msg");

            if (ret == 1) {
                Intent intent2 = new Intent();
                intent2.setAction("BLACKLIST_ADD");
                // BlacklistActivity listens for this action to reload its list.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

                // The server's message is used when present, otherwise the local completion text.
                Toast.makeText(this, TextUtils.isEmpty(msg) ? getString(R.string.blacklist_add_complete)
                        : msg, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                if (!TextUtils.isEmpty(msg)) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new dialog and replaces the reference. hideProgress dismisses only the
     * dialog stored most recently.
     */
    private void showProgress() {
        progressDialog = new UploadProgressDialog(this, getString(R.string.uploading),
                R.drawable.upload_anim, R.style.dialog);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showCompanyDialog() {
        // Does nothing until loadCompanies has filled the list.
        if (companyList == null || companyList.size() == 0) {
            return;
        }

        String[] mItems = companyList.toArray(new String[0]);
        SelectDialog dialog = new SelectDialog(this);
        dialog.setItems(mItems);
        dialog.setTitleText(getString(R.string.select_company));
        dialog.setOnItemSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position, String value) {
                // Companies listed in typeCompanyList open a second dialog, and all others are
                // written straight into the field.
                if (typeCompanyList.contains(value)) {
                    showCompanyTypeDialog(value);
                } else {
                    companyView.setText(value);
                }
            }
        });
        dialog.show();
    }

    private void showCompanyTypeDialog(String company) {
        // With no type options loaded, the company alone is used.
        if (companyTypeList == null || companyTypeList.size() == 0) {
            companyView.setText(company);
            return;
        }

        String[] mItems = companyTypeList.toArray(new String[0]);
        SelectDialog dialog = new SelectDialog(this);
        dialog.setItems(mItems);
        dialog.setTitleText(getString(R.string.select_company_type));
        dialog.setOnItemSelectListener(new SelectDialog.OnItemSelectListener() {
            @Override
            public void onItemSelect(int position, String value) {
                // For example, company "A" and type "B" give "A B", which is sent as the company
                // parameter.
                String selectedValue = company + " " + value;
                companyView.setText(selectedValue);
            }
        });
        dialog.show();
    }

    /**
     * Static, and holding the activity weakly, so pending replies do not keep a finished activity
     * alive. Replies that arrive after it is collected are dropped.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<BlacklistAddActivity> activityRef;

        public MessageHandler(BlacklistAddActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            // Codes 1, 2 and 3 match the request codes used by loadCompanies, uploadPhoto and
            // submitBlacklist.
            switch (msg.what) {
                case 1:
                    activityRef.get().handleCompaniesResult((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().handlePhotoUploadResult((String) msg.obj);
                    break;
                case 3:
                    activityRef.get().handleAddResult((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }
}
