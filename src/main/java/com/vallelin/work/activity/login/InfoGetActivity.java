/*
 * Collects a new user's avatar, nickname, gender and birthday and submits them to the server. The
 * avatar path runs from showPhotoDialog to the gallery (request 0) or the camera (request 1), then
 * to the system crop screen (request 2), and onActivityResult uploads the cropped file. Save
 * validates the fields, shows the gender tip on the first valid press and posts the form on the
 * next. Both network replies return through responseHandler to handleIconUploadResult or
 * handleInfoEditResult. Updates are announced with a local USER_INFO_UPDATE broadcast, which
 * mReceiver turns into refreshIcon.
 */
package com.vallelin.work.activity.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiConfig;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.custom.HintDialog;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;
import com.vallelin.work.util.CommonUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class InfoGetActivity extends BaseActivity {

    /**
     * Stays -1 unless the launching intent carries an "index" extra; it is only forwarded in the
     * LOGIN broadcast after a successful submit.
     */
    private int targetIndex = -1;

    private CircleImageView iconView;

    private UploadProgressDialog loadingDialog;
    private TextView saveButton;

    // gender
    private String genderValue = "";
    /**
     * False until showGenderLockedTip runs. Save submits only when this is true, so the first
     * fully valid press shows the tip and the second press posts the form.
     */
    private boolean genderLocked = false;

    private EditText nickInput;

    private TextView birthdayView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_get);
        // onActivityResult reads captureUri and cropUri after the external camera or crop screen
        // returns, so they are restored here in case the activity was recreated in between.
        if (savedInstanceState != null) {
            captureUri = savedInstanceState.getParcelable("captureUri");
            cropUri = savedInstanceState.getParcelable("cropUri");
        }

        // The default of 0 is never used, because the extra is read only when it is present.
        if (getIntent().hasExtra("index")) {
            targetIndex = getIntent().getIntExtra("index", 0);
        }
        final LinearLayout nickLayout = (LinearLayout) findViewById(R.id.layout_nick);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every handled click resets the nickname box to its normal background; the touch
                // listener below switches it to the focus style.
                nickLayout.setBackgroundResource(R.drawable.layer_et_normal);
                switch (v.getId()) {
                    case R.id.icon:
                        showPhotoDialog();
                        break;
                    case R.id.layout_gender:
                        showGenderPicker();
                        break;
                    case R.id.layout_birthday:
                        showBirthdayPicker();
                        break;
                    case R.id.bt_save:
                        // An icon value of "0" counts as no avatar yet, the same test refreshIcon
                        // uses. The checks run in order: nickname, avatar, gender, then birthday,
                        // and each failure shows its own toast.
                        String icon = userPrefs.getIcon();
                        if (TextUtils.isEmpty(nickInput.getText())) {
                            Toast.makeText(InfoGetActivity.this, getString(R.string.input_nick), Toast.LENGTH_SHORT).show();
                        } else if (icon.equals("0")) {
                            Toast.makeText(InfoGetActivity.this, getString(R.string.select_icon), Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.isEmpty(genderValue)) {
                            Toast.makeText(InfoGetActivity.this, getString(R.string.gender_select), Toast.LENGTH_SHORT).show();
                        } else if (getString(R.string.set_birthday).equals(birthdayView.getText().toString())) {
                            Toast.makeText(InfoGetActivity.this, getString(R.string.birthday_empty), Toast.LENGTH_SHORT).show();
                        } else if (genderLocked) {
                            submitInfo();
                        } else {
                            showGenderLockedTip();
                        }
                        break;
                }
            }
        };

        iconView = (CircleImageView) findViewById(R.id.icon);
        iconView.setDefaultImageResId(R.drawable.icon_select_default);
        iconView.setErrorImageResId(R.drawable.icon_select_default);

        nickInput = (EditText) findViewById(R.id.nick);
        nickInput.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                nickLayout.setBackgroundResource(R.drawable.layer_et_focus);
                // Returning false leaves the touch to the EditText, so focus and cursor handling
                // still work.
                return false;
            }
        });
        iconView.setOnClickListener(clickListener);
        ((LinearLayout) findViewById(R.id.layout_gender)).setOnClickListener(clickListener);
        ((LinearLayout) findViewById(R.id.layout_birthday)).setOnClickListener(clickListener);
        saveButton = (TextView) findViewById(R.id.bt_save);
        saveButton.setOnClickListener(clickListener);
        birthdayView = (TextView) findViewById(R.id.birthday);

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("USER_INFO_UPDATE");
        filter.addAction("DISTRICT_SELECTED");
        broadcastManager.registerReceiver(mReceiver, filter);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("captureUri", captureUri);
        outState.putParcelable("cropUri", cropUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    /**
     * Item 0 opens the gallery with request code 0 and item 1 opens the camera. Neither runs when
     * checkPermissions has just asked for permissions, so the user must pick again after granting
     * them.
     */
    private void showPhotoDialog() {
        final String[] items = getResources().getStringArray(R.array.dialog_photo);
        String title = getString(R.string.dialog_photo_title);
        String cancel = getString(R.string.cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkPermissions()) {
                            switch (which) {
                                case 0:
                                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                                    intent.setDataAndType(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            "image/*");
                                    startActivityForResult(intent, 0);
                                    break;
                                case 1:
                                    takePhoto();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Collects storage and camera permissions that are missing and that helper says should be
     * requested, and records each request. It requests them with code 12 and returns false. An
     * empty list returns true, even when a missing permission is one helper declines to ask for
     * again.
     */
    private boolean checkPermissions() {
        List<String> deniedPermissions = new ArrayList<>();
        deniedPermissions.clear();

        if (!helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && helper.shouldRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            helper.recordPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!helper.hasPermission(Manifest.permission.CAMERA)
                && helper.shouldRequestPermission(Manifest.permission.CAMERA)) {
            deniedPermissions.add(Manifest.permission.CAMERA);
            helper.recordPermissionRequest(Manifest.permission.CAMERA);
        }

        if (deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[0]), 12);
            return false;
        } else {
            return true;
        }
    }

    /**
     * The camera writes to icon.jpg in the external storage root. captureUri keeps that location
     * for onActivityResult case 1 and for deleteTempFiles. Without an SD card it shows a toast and
     * starts nothing.
     */
    private void takePhoto() {
        if (!AppUpdater.isSdCardAvailable()) {
            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }
        captureUri = CommonUtils.getFileUri(this, new File(Environment.getExternalStorageDirectory(), "icon.jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        startActivityForResult(intent, 1);
    }

    /**
     * Seeds the picker from the displayed yyyy-MM-dd text. The placeholder, text shorter than 4
     * characters, or a "0000" year fall back to 1 January 1990. For "1995-07-23" the tokens give
     * year 1995, month 6 (zero-based) and day 23.
     */
    private void showBirthdayPicker() {
        final Calendar c = Calendar.getInstance();
        final String dateStr;
        if (getString(R.string.set_birthday).equals(birthdayView.getText().toString())) {
            dateStr = "";
        } else {
            dateStr = birthdayView.getText().toString();
        }
        StringTokenizer st = new StringTokenizer(dateStr, "-");
        int year;
        int month;
        int day;
        if (TextUtils.isEmpty(dateStr) || dateStr.length() < 4 || dateStr.substring(0, 4).equals("0000")) {
            year = 1990;
            month = 0;
            day = 1;
        } else {
            year = Integer.parseInt(st.nextToken());
            month = Integer.parseInt(st.nextToken()) - 1;
            day = Integer.parseInt(st.nextToken());
        }
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dp, int year, int month, int day) {
                String monthStr;
                String dayStr;
                // DatePicker months are zero-based, so month values up to 8 display as 1 to 9 and
                // need a leading zero. Month 2 and day 5 become "2001-03-05".
                if (month <= 8) {
                    monthStr = "0" + (month + 1);
                } else {
                    monthStr = String.valueOf(month + 1);
                }
                if (day <= 9) {
                    dayStr = "0" + day;
                } else {
                    dayStr = String.valueOf(day);
                }
                String birthday = year + "-" + monthStr + "-" + dayStr;
                birthdayView.setText(birthday);
            }
        }, year, month, day);
        DatePicker picker = dialog.getDatePicker();
        // c still holds the current time here, so the latest selectable date is today. It must be
        // read before c.set reuses the calendar for the 1 January 1960 minimum.
        picker.setMaxDate(c.getTimeInMillis());
        c.set(1960, 0, 1);
        picker.setMinDate(c.getTimeInMillis());
        dialog.show();
    }

    private void showGenderPicker() {
        final String[] items = getResources().getStringArray(R.array.gender_array);
        String title = getString(R.string.gender_select);
        final TextView genderView = (TextView) findViewById(R.id.gender);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setItems(items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // The gender codes sent to the server are "1" for items[0] and "2"
                                // for items[1]. handleInfoEditResult relies on the same mapping.
                                genderValue = "1";
                                genderView.setText(items[0]);
                                break;
                            case 1:
                                genderValue = "2";
                                genderView.setText(items[1]);
                                break;
                            default:
                                break;
                        }
                    }
                }).setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Set by takePhoto and cropImage, saved in onSaveInstanceState and used by deleteTempFiles to
     * find the temporary files.
     */
    private Uri captureUri;
    private Uri cropUri;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel from the gallery, camera or crop screen deletes the temporary files. Otherwise
        // gallery results crop the returned URI, camera results crop captureUri and crop results
        // upload the decoded crop.jpg.
        if (resultCode == RESULT_CANCELED) {
            deleteTempFiles();
        } else {
            switch (requestCode) {
                case 0:
                    cropImage(data.getData());
                    break;
                case 1:
                    cropImage(captureUri);
                    break;
                case 2:
                    // upload icon
                    uploadIcon(BitmapFactory.decodeFile(cropUri.getPath()));
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the system crop action for a square 1:1 crop scaled to 1080 by 1080 JPEG and written to
     * crop.jpg (cropUri). The result returns as request 2. On Android N and later the URI read and
     * write grants let the crop app access the file.
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspect ratio of the crop box
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX, outputY is the output image size
        intent.putExtra("outputX", 1080);
        intent.putExtra("outputY", 1080);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        if (!AppUpdater.isSdCardAvailable()) {
            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }
        // The extras are already built when the SD card check returns early, but no crop screen is
        // started then.
        cropUri = Uri.fromFile(
                new File(Environment.getExternalStorageDirectory(), "crop.jpg"));

        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startActivityForResult(intent, 2);
    }

    /**
     * Deletes crop.jpg and icon.jpg when their URIs have been set, ignoring the delete results.
     * The URIs themselves are kept.
     */
    private void deleteTempFiles() {
        File crop = null;
        File capture = null;
        if (cropUri != null) {
            crop = new File(cropUri.getPath());
        }
        if (captureUri != null) {
            capture = new File(captureUri.getPath());
        }
        // delete file
        if (crop != null) {
            crop.delete();
        }
        if (capture != null) {
            capture.delete();
        }
    }

    /**
     * The uid goes in the query string, and the bitmap is already decoded in memory, so the
     * temporary files can be deleted as soon as the upload starts.
     */
    private void uploadIcon(Bitmap bitmap) {
        // What code 0 routes the response to handleIconUploadResult through responseHandler.
        String url = ApiConfig.buildApiUrl("/user/user_icon_edit.php", "uid=" + userPrefs.getUid());
        RequestManager.getInstance().uploadImage(
                url, 0, responseHandler, bitmap);
        deleteTempFiles();
    }

    /**
     * A ret of 0 means failure, and any other ret is treated as success. On success the icon URL,
     * the optional iconurl2 (empty when absent) and the icon flag are stored, then
     * USER_INFO_UPDATE makes mReceiver refresh the avatar. A parse error is only printed and can
     * leave earlier fields already stored.
     */
    private void handleIconUploadResult(String jsonStr) {
        String success = getString(R.string.icon_edit_success);
        String fail = getString(R.string.icon_edit_fail);
        try {
            JSONObject json = new JSONObject(jsonStr);
            if (json.getInt("ret") == 0) {
                Toast.makeText(this, fail, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, success, Toast.LENGTH_SHORT).show();

                JSONObject userInfo = json.getJSONObject("userInfo");
                String iconUrl = userInfo.getString("iconurl");
                userPrefs.setIconurl(iconUrl);
                String iconUrlSuper2 = userInfo.optString("iconurl2");
                userPrefs.setIconurl2(iconUrlSuper2);
                int iconFlag = userInfo.getInt("icon");
                userPrefs.setIcon(String.valueOf(iconFlag));

                Intent it = new Intent();
                it.setAction("USER_INFO_UPDATE");
                LocalBroadcastManager.getInstance(this).sendBroadcast(it);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirming the hint relabels the save button as submit. genderLocked is set as soon as the
     * dialog is shown, not on confirm, so the next valid save press submits either way.
     */
    private void showGenderLockedTip() {
        String msg = getString(R.string.gender_cannot_edit_tip);
        HintDialog hintDialog = new HintDialog(InfoGetActivity.this, msg);
        hintDialog.setListener(new HintDialog.HintListener() {
            @Override
            public void onEnsure() {
                saveButton.setText(getString(R.string.submit));
            }
        });
        hintDialog.show();
        genderLocked = true;
    }

    /**
     * With an icon value of "0" the view gets an empty URL instead of the stored one.
     */
    private void refreshIcon() {
        String iconUrl = userPrefs.getIconurl();
        String icon = userPrefs.getIcon();
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        if (icon.equals("0")) {
            iconView.setImageUrl("", imageLoader);
        } else {
            iconView.setImageUrl(iconUrl, imageLoader);
        }
    }

    /**
     * Posts uid, nickname, the displayed yyyy-MM-dd birthday and the gender code "1" or "2" as a
     * form. The progress dialog shown after posting is closed by handleInfoEditResult.
     */
    private void submitInfo() {
        String uid = userPrefs.getUid();
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        params.put("nick", nickInput.getText().toString());
        params.put("birthday", birthdayView.getText().toString());
        params.put("gender", genderValue);

        String url = ApiConfig.buildApiUrl("/user/userinfo_edit.php", "");
        // What code 1 routes the response to handleInfoEditResult, which handles both success and
        // failure.
        RequestManager.getInstance().postForm(url, 1, responseHandler, params);
        showUploadDialog();
    }

    /**
     * Closes the progress dialog first, so it is closed even when the reply fails to parse.
     */
    private void handleInfoEditResult(String jsonStr) {
        dismissUploadDialog();
        try {
            JSONObject json = new JSONObject(jsonStr);
            int ret = json.getInt("ret");
            String nickEmpty = getString(R.string.nick_empty);
            String genderEmpty = getString(R.string.gender_select);
            String birthdayEmpty = getString(R.string.birthday_empty);
            // On ret 1 the submitted values are stored and gender code "1" or "2" is turned into
            // its display string. USER_INFO_UPDATE and LOGIN, carrying targetIndex, are broadcast,
            // then SuggestActivity is started without finishing this activity.
            if (ret == 1) {
                userPrefs.setNick(nickInput.getText().toString());
                userPrefs.setBirthday(birthdayView.getText().toString());
                userPrefs.setGender(genderValue);
                if (genderValue.equals("1")) {
                    userPrefs.setGenderstr(getString(R.string.male));
                } else if (genderValue.equals("2")) {
                    userPrefs.setGenderstr(getString(R.string.female));
                }

                Intent it = new Intent();
                it.setAction("USER_INFO_UPDATE");
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(InfoGetActivity.this);
                lbm.sendBroadcast(it);

                Intent intent = new Intent();
                intent.setAction("LOGIN");
                intent.putExtra("index", targetIndex);
                lbm.sendBroadcast(intent);

                Intent i = new Intent(InfoGetActivity.this, SuggestActivity.class);
                startActivity(i);
            } else if (ret == 0) {
                String reason = json.getString("reason");
                switch (reason) {
                    case "nick empty":
                        Toast.makeText(this, nickEmpty, Toast.LENGTH_SHORT).show();
                        break;
                    case "gender empty":
                        Toast.makeText(this, genderEmpty, Toast.LENGTH_SHORT).show();
                        break;
                    case "birthday empty":
                        Toast.makeText(this, birthdayEmpty, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new dialog on each call; a touch outside does not close it.
     */
    private void showUploadDialog() {
        loadingDialog = new UploadProgressDialog(this,
                getString(R.string.uploading2), R.drawable.upload_anim, R.style.dialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    private void dismissUploadDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Created on the thread that builds the activity, so replies are handled on that thread's
     * looper and may update views.
     */
    private ActivityHandler responseHandler = new ActivityHandler(this);

    /**
     * Holds the activity only weakly, so queued replies do not keep a destroyed activity alive;
     * replies that arrive after it is collected are dropped.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<InfoGetActivity> activityRef;

        public ActivityHandler(InfoGetActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }

            // msg.obj is expected to be the response body as a String. What code 0 is the icon
            // upload and 1 is the profile submit; other codes are ignored.
            switch (msg.what) {
                case 0:
                    String res = (String) msg.obj;
                    activityRef.get().handleIconUploadResult(res);
                    break;
                case 1:
                    String response = (String) msg.obj;
                    activityRef.get().handleInfoEditResult(response);
                    break;
            }
        }

    }

    /**
     * USER_INFO_UPDATE reloads the avatar from stored prefs. DISTRICT_SELECTED is accepted but
     * takes no action.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();

                switch (action) {
                    case "USER_INFO_UPDATE":
                        refreshIcon();
                        break;
                    case "DISTRICT_SELECTED":
                        break;
                }
            }
        }
    };

}
