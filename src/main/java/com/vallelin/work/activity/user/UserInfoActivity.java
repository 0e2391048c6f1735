/*
 * Shows the signed-in user's profile (icon, nick, name, gender, birthday) from userPrefs and lets
 * the user change the icon and birthday here, while nick, name and gender open other screens.
 * Edits go to the server through RequestManager with a request id and this activity's handler, and
 * replies come back as messages that UserInfoHandler dispatches by msg.what to one callback per
 * field. On success a callback writes the new values into userPrefs and sends a local
 * USER_INFO_UPDATE broadcast; the receiver registered in onCreate catches it and calls
 * refreshViews, so the screen is always redrawn from userPrefs. Icon changes run gallery or
 * camera, then system crop, then upload, chained through onActivityResult request codes 0, 1 and
 * 2, with photoUri and cropUri saved across activity recreation.
 */
package com.vallelin.work.activity.user;

import android.app.Activity;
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
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.model.User;
import com.vallelin.work.model.UserInfoRet;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Keeps the camera and crop file uris between result callbacks, and the pending values that the
 * success callbacks commit to userPrefs.
 */
public class UserInfoActivity extends BaseActivity {

    /**
     * Network image view whose default and error images are set on every refreshViews call.
     */
    private CircleImageView iconView;
    /**
     * Code read by onJobStateUpdated and onDegreeUpdated on a ret of 1; it is stored as the code
     * and also picks the display label through their switches.
     */
    private String pendingValue = "";
    /**
     * Date string in yyyy-MM-dd form, built by the picker's onDateSet.
     */
    private String pendingBirthday = "";

    /**
     * Target file (icon.jpg on external storage) that the camera app writes the full photo to; it
     * is read back under request code 1 because the camera result carries no image data.
     */
    private Uri photoUri;
    /**
     * Output file (crop.jpg) of the crop step; it is decoded under request code 2 and removed by
     * deleteCropFile.
     */
    private Uri cropUri;

    /**
     * The handler is created while the activity is constructed, so it binds to that thread's
     * looper, the main thread for activities, and its callbacks may touch views and show toasts.
     */
    private UserInfoHandler handler = new UserInfoHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // The camera or crop app may run while this activity is destroyed, so the uris are
        // restored here; without this, result codes 1 and 2 would read null uris.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photoUri");
            cropUri = savedInstanceState.getParcelable("cropUri");
        }

        // One listener serves all rows and chooses the action by the clicked view's id.
        LoginCheckClickListener listener = new LoginCheckClickListener() {
            @Override
            public void click(View view) {
                switch(view.getId()){
                    case R.id.layout_icon:
                        showPhotoDialog();
                        break;
                    case R.id.layout_nick:
                        Intent intent2 = new Intent(UserInfoActivity.this, NickActivity.class);
                        startActivity(intent2);
                        break;
                    case R.id.layout_name:
                        Intent intent3 = new Intent(UserInfoActivity.this, NameActivity.class);
                        startActivity(intent3);
                        break;
                    case R.id.layout_gender:
                        // The gender screen opens only while no gender is stored or it is "0";
                        // once set, a tap does nothing, matching the lock in refreshViews.
                        String gender = userPrefs.getGender();
                        if (TextUtils.isEmpty(gender) || gender.equals("0")) {
                            Intent intent4 = new Intent(UserInfoActivity.this, GenderActivity.class);
                            startActivity(intent4);
                        }
                        break;
                    case R.id.layout_date:
                        showBirthdayPicker();
                        break;
                }
            }
        };

        // Each clickable row gets the shared listener; the icon view is kept in a field because
        // refreshViews reloads it.
        RelativeLayout layoutIcon =(RelativeLayout)findViewById(R.id.layout_icon);
        layoutIcon.setOnClickListener(listener);
        iconView =(CircleImageView)findViewById(R.id.iv_user_icon);
        RelativeLayout layoutNick = (RelativeLayout)findViewById(R.id.layout_nick);
        layoutNick.setOnClickListener(listener);
        RelativeLayout layoutName = (RelativeLayout)findViewById(R.id.layout_name);
        layoutName.setOnClickListener(listener);
        RelativeLayout layoutGender = (RelativeLayout)findViewById(R.id.layout_gender);
        layoutGender.setOnClickListener(listener);

        RelativeLayout layoutDate = (RelativeLayout)findViewById(R.id.layout_date);
        layoutDate.setOnClickListener(listener);

        //local broadcast
        LocalBroadcastManager manager =LocalBroadcastManager.getInstance(this);
        // The receiver must stay registered for as long as the activity lives; onDestroy removes
        // it again.
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN");
        filter.addAction("LOGOUT");
        filter.addAction("USER_INFO_UPDATE");
        filter.addAction("DISTRICT_SELECTED");
        manager.registerReceiver(userInfoReceiver, filter);

        // First draw comes from whatever userPrefs already holds, before any reply arrives.
        refreshViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Parcelable uris survive recreation; a null value is stored as null and restored as null.
        outState.putParcelable("photoUri", photoUri);
        outState.putParcelable("cropUri", cropUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver so broadcasts stop reaching a destroyed activity, then removes
        // any leftover crop file.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userInfoReceiver);
        deleteCropFile();
    }

    /**
     * The literal "error" marks a failed request; otherwise the reply is parsed as UserInfoRet and
     * every field, both stored codes and display labels, is copied into userPrefs before the
     * screen is redrawn. Parse errors are not caught here.
     */
    private void handleUserInfoResult(String json){
        if (!TextUtils.equals("error", json)) {
            final Gson gson = new Gson();
            UserInfoRet ret = gson.fromJson(json, UserInfoRet.class);
            User user = ret.getUserInfo();

            String icon = user.getIcon();
            String iconUrl = user.getIconurl();
            userPrefs.setIcon(icon);
            userPrefs.setIconurl(iconUrl);
            String nick = user.getNick();
            userPrefs.setNick(nick);
            String name = user.getName();
            userPrefs.setName(name);
            String gender_str = user.getGenderstr();
            String gender = user.getGender();
            userPrefs.setGender(gender);
            userPrefs.setGenderstr(gender_str);
            String birthday = user.getBirthday();
            userPrefs.setBirthday(birthday);
            String mobile = user.getMobile();
            userPrefs.setMobile(mobile);
            String hometown = user.getHometown();
            String hometown_str = user.getHometownstr();
            userPrefs.setHometown(hometown);
            userPrefs.setHometownstr(hometown_str);
            String jobState_str = user.getJobstatestr();
            String jobState = user.getJobstate();
            userPrefs.setJobstate(jobState);
            userPrefs.setJobstatestr(jobState_str);
            String degree_str = user.getDegreestr();
            String degree = user.getDegree();
            userPrefs.setDegree(degree);
            userPrefs.setDegreestr(degree_str);
            String currentPlace = user.getCurrentplace();
            String currentPlace_str = user.getCurrentplacestr();
            userPrefs.setCurrentplace(currentPlace);
            userPrefs.setCurrentplacestr(currentPlace_str);
            String wishPlace = user.getWishplace();
            String wishPlace_str = user.getWishplacestr();
            userPrefs.setWishplace(wishPlace);
            userPrefs.setWishplacestr(wishPlace_str);
            String ctime = user.getCtime();
            userPrefs.setCtime(ctime);

            refreshViews();
        }
    }

    /**
     * Redraws from userPrefs, into which the sender has already written the new values.
     */
    private void refreshOnUserInfoUpdate(){
        refreshViews();
    }

    /**
     * Redraws the same way as for USER_INFO_UPDATE.
     */
    private void refreshOnDistrict(){
        refreshViews();
    }

    private BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Switching on a null String throws NullPointerException, so intents without an action
            // are dropped first.
            if (intent == null || intent.getAction() ==null) return;
            String action = intent.getAction();
            switch(action){
                case "USER_INFO_UPDATE":
                    refreshOnUserInfoUpdate();
                    break;
                case "DISTRICT_SELECTED":
                    refreshOnDistrict();
                    break;
            }
        }
    };

    /**
     * Reads every displayed value from userPrefs, so it can be called at any time to bring the
     * screen in line with stored data.
     */
    private void refreshViews(){

        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        iconView.setDefaultImageResId(R.drawable.user_default);
        iconView.setErrorImageResId(R.drawable.user_default);

        String icon = userPrefs.getIcon();
        String iconUrl = userPrefs.getIconurl2();
        // An icon flag of "0" blanks the url, so the stored picture address is not used and the
        // default resource set above is what shows.
        if(icon.equals("0")){
            iconUrl = "";
        }
        iconView.setImageUrl(iconUrl, imageLoader);

        String nick = userPrefs.getNick();
        TextView textView = (TextView)findViewById(R.id.tv_username);
        textView.setText(nick);

        String name = userPrefs.getName();
        textView = (TextView)findViewById(R.id.tv_name);
        textView.setText(name);

        String gender = userPrefs.getGenderstr();
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_gender);
        textView = (TextView)findViewById(R.id.tv_gender);

        textView.setText(gender);
        //lock changes
        if(!TextUtils.isEmpty(gender)){
            layout.setClickable(false);
            layout.setEnabled(false);
        }

        textView = (TextView)findViewById(R.id.tv_birthday);
        String birthday = userPrefs.getBirthday();
        // "0000-00-00" stands for an unset birthday; in that case the text is left as it was.
        if(!TextUtils.isEmpty(birthday) && !birthday.equals("0000-00-00"))
            textView.setText(birthday);
    }

    /**
     * Opens the picker at the stored birthday or at 1 January 1990, and sends the picked date to
     * the server. A stored "1985-07-23" is split on "-" into year 1985, month 6 (0-based for the
     * picker) and day 23.
     */
    private void showBirthdayPicker() {
        final Calendar calendar = Calendar.getInstance();
        final TextView textView = (TextView) findViewById(R.id.tv_birthday);
        int year = 1990;
        int monthOfYear = 0;
        int dayOfMonth = 1;
        String birthday = userPrefs.getBirthday();
        final StringTokenizer token = new StringTokenizer(birthday, "-");
        // A year of "0000" marks the unset placeholder, which keeps the 1990 default instead of
        // parsing zeros.
        if (!TextUtils.isEmpty(birthday) && !birthday.substring(0, 4).equals("0000")) {
            year = Integer.parseInt(token.nextToken());
            monthOfYear = Integer.parseInt(token.nextToken()) - 1;
            dayOfMonth = Integer.parseInt(token.nextToken());
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is 0-based, so values up to 8 are months 1 to 9 and get a leading
                // zero: 2 becomes "03", 11 becomes "12". Days up to 9 are padded the same way, so
                // 5 becomes "05", giving "1990-03-05".
                String month = "";
                if (monthOfYear <= 8) {
                    month = "0" + (monthOfYear + 1);
                } else {
                    month = String.valueOf(monthOfYear + 1);
                }
                String day = "";
                if (dayOfMonth <= 9) {
                    day = "0" + dayOfMonth;
                } else {
                    day = String.valueOf(dayOfMonth);
                }
                String msg = year + "-" + month + "-" + day;
                // The pending birthday is kept until the server answers, and onBirthdayUpdated
                // saves it on success. The text view is redrawn from userPrefs after the save.
                pendingBirthday = msg;
                submitBirthday(msg);
            }
        }, year, monthOfYear, dayOfMonth);
        // The maximum is read before the calendar is changed below, so it is the current moment
        // and future birthdays cannot be chosen.
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        // The minimum is 1 January 1960 at midnight; set(year, month, day) keeps the current time
        // of day, so hour, minute, second and millisecond are zeroed so that the whole first day
        // stays selectable.
        calendar.set(1960, 0, 1);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        datePickerDialog.show();
    }
    /**
     * Posts uid and birthday as a form; request id 1 makes the reply arrive as message 1, which
     * goes to onBirthdayUpdated.
     */
    private void submitBirthday(final String birthday){
        String uid = userPrefs.getUid();
        Map<String, String> params = new HashMap<>();
        params.put("birthday", birthday);
        params.put("uid", uid);
        String url = ApiUrls.buildApiUrl("/user/userinfo_update.php", "field=birthday");
        RequestManager.getInstance().postForm(url, 1, handler, params);
    }

    /**
     * A ret of 1 commits the pending birthday and broadcasts USER_INFO_UPDATE so the screen
     * redraws; a taskret of 1 also sends TASK_COMPLETE for other listeners. A reply without
     * taskret throws after the update broadcast has already gone out, and the catch below swallows
     * it.
     */
    private void onBirthdayUpdated(String json){

        try{
            JSONObject jObj = new JSONObject(json);
            int ret = jObj.getInt("ret");
            if(ret == 1){
                // The birthday is taken from the pending value set in onDateSet, not from the reply.
                userPrefs.setBirthday(pendingBirthday);
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
                Intent intent = new Intent();
                intent.setAction("USER_INFO_UPDATE");
                manager.sendBroadcast(intent);

                //add tasks
                int task_ret = jObj.getInt("taskret");
                if(task_ret == 1){
                    Intent intent2 = new Intent();
                    intent2.setAction("TASK_COMPLETE");
                    manager.sendBroadcast(intent2);
                }
            }else if(ret == 0){
                // With a ret of 0, only the "birthday empty" reason shows a message; other reasons
                // and other ret values pass silently.
                String reason = jObj.getString("reason");
                if(reason.equals("birthday empty"))
                    Toast.makeText(this, this.getString(R.string.birthday_empty), Toast.LENGTH_SHORT).show();
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * On a ret of 1, stores the pending job state code and maps codes "1" to "5" to their label
     * strings; any other code keeps the old label. The broadcast then refreshes listeners.
     */
    private void onJobStateUpdated(String json){
        try {
            JSONObject jObj = new JSONObject(json);
            int ret = jObj.getInt("ret");
            if (ret == 1) {
                userPrefs.setJobstate(pendingValue);
                switch (pendingValue) {
                    case "1":
                        userPrefs.setJobstatestr(getString(R.string.jobstate_item1));
                        break;
                    case "2":
                        userPrefs.setJobstatestr(getString(R.string.jobstate_item2));
                        break;
                    case "3":
                        userPrefs.setJobstatestr(getString(R.string.jobstate_item3));
                        break;
                    case "4":
                        userPrefs.setJobstatestr(getString(R.string.jobstate_item4));
                        break;
                    case "5":
                        userPrefs.setJobstatestr(getString(R.string.jobstate_item5));
                        break;
                }
                Intent intent = new Intent();
                intent.setAction("USER_INFO_UPDATE");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as onJobStateUpdated, for degree codes "0" to "6"; any other code leaves the
     * stored label unchanged.
     */
    private void onDegreeUpdated(String json){
        try {
            JSONObject jObj = new JSONObject(json);
            int ret = jObj.getInt("ret");
            if (ret == 1) {
                userPrefs.setDegree(pendingValue);
                switch (pendingValue) {
                    case "0":
                        userPrefs.setDegreestr(getString(R.string.none));
                        break;
                    case "1":
                        userPrefs.setDegreestr(getString(R.string.middle_school));
                        break;
                    case "2":
                        userPrefs.setDegreestr(getString(R.string.high_school));
                        break;
                    case "3":
                        userPrefs.setDegreestr(getString(R.string.technical_secondary_school));
                        break;
                    case "4":
                        userPrefs.setDegreestr(getString(R.string.junior_college));
                        break;
                    case "5":
                        userPrefs.setDegreestr(getString(R.string.college));
                        break;
                    case "6":
                        userPrefs.setDegreestr(getString(R.string.graduate_student));
                        break;
                }
                Intent intent = new Intent();
                intent.setAction("USER_INFO_UPDATE");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Item 0 picks from the gallery (request 0), item 1 opens the camera. When checkPermissions
     * asks the system for permissions, it returns false and nothing starts, so the user has to
     * choose again after granting.
     */
    private void showPhotoDialog() {
        String[] items = getResources().getStringArray(R.array.dialog_photo);
        String title = getString(R.string.dialog_photo_title);
        String cancel = getString(R.string.cancel);
        final AlertDialog.Builder builder = new AlertDialog.Builder(UserInfoActivity.this);
        builder.setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(checkPermissions()) {
                    switch (which) {
                        case 0:
                            Intent intent1 = new Intent(Intent.ACTION_PICK, null);
                            intent1.setDataAndType(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(intent1, 0);
                            break;
                        case 1:
                            openCamera();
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

    // requests storage and camera permissions that are missing and may still be asked for
    private boolean checkPermissions() {
        // A permission is added only when it is missing and helper says it may still be requested,
        // and each one added is recorded with helper; request code 12 is used.
        final List<String> permissions =new ArrayList<>();

        permissions.clear();
        if (!helper.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") && helper.shouldRequestPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            helper.recordPermissionRequest("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        if (!helper.hasPermission("android.permission.CAMERA") && helper.shouldRequestPermission("android.permission.CAMERA")) {
            permissions.add("android.permission.CAMERA");
            helper.recordPermissionRequest("android.permission.CAMERA");
        }

        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]),12);
            return false;
        }
        // True also when a missing permission is no longer requestable, so the chosen action goes
        // ahead without it.
        return true;
    }

    private void openCamera(){
        // Without external storage there is nowhere for the photo to go, so the user is told and
        // nothing starts.
        if(!AppUpdater.isSdCardAvailable()){
            Toast.makeText(this, this.getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }
        photoUri = CommonUtils.getFileUri(this, new File(Environment.getExternalStorageDirectory(), "icon.jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Because EXTRA_OUTPUT is set, the photo lands in photoUri and the result intent is not
        // read.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than cancel goes ahead; on cancel, any crop file from an earlier step
        // is removed.
        if (resultCode != Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case 0: //From Gallery
                    // The gallery returns the chosen image's uri in the result data.
                    cropImage(data.getData());
                    break;
                case 1: //From Camera
                    cropImage(photoUri);
                    break;
                case 2:
                    // The crop app has written the image to the file behind cropUri, so it is
                    // decoded from that path and uploaded.
                    Bitmap bitmap = BitmapFactory.decodeFile(cropUri.getPath());
                    uploadIcon(bitmap);
                    break;
            }
        }else{
            deleteCropFile();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the system crop activity for a square 1080 by 1080 JPEG of the given image, written to
     * cropUri and returned as request 2.
     */
    public void cropImage(Uri imageUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 1080);
        intent.putExtra("outputY", 1080);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // Checked after the intent is built; without external storage the method returns without
        // starting the crop.
        if (!AppUpdater.isSdCardAvailable()) {
            Toast.makeText(this, this.getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }
        // A file uri on external storage; on API 24 and later, read and write grant flags are
        // added for the crop app.
        cropUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "crop.jpg"));

        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivityForResult(intent, 2);
    }

    /**
     * Runs on cancel, after the upload hand-off and in onDestroy; cropUri is not cleared, so later
     * calls just try to delete a file that may already be gone.
     */
    private void deleteCropFile(){
        if(cropUri != null) {
            File cropFile = new File(cropUri.getPath());
            cropFile.delete();
        }
    }

    /**
     * Sends the decoded bitmap with request id 5 so the reply goes to onIconUpdated. The crop file
     * is deleted straight away because the image is already held in memory.
     */
    private void uploadIcon(Bitmap bitmap) {
        String uid = userPrefs.getUid();
        String url = ApiUrls.buildApiUrl("/user/user_icon_edit.php", "uid=" + uid);
        RequestManager.getInstance().uploadImage(url, 5, handler, bitmap);
        deleteCropFile();
    }

    /**
     * A ret of 0 means failure; any other value counts as success and stores iconurl, iconurl2
     * (optString gives "" when it is missing) and the icon flag. The USER_INFO_UPDATE broadcast
     * then makes refreshViews load the new picture from userPrefs.
     */
    private void onIconUpdated(String json) {
        String success = getString(R.string.icon_edit_success);
        String fail = getString(R.string.icon_edit_fail);
        try {
            JSONObject jobj = new JSONObject(json);
            int ret = jobj.getInt("ret");
            if (ret == 0) {
                Toast.makeText(this, fail, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, success, Toast.LENGTH_SHORT).show();
                JSONObject userInfo = jobj.getJSONObject("userInfo");
                String iconUrl = userInfo.getString("iconurl");
                userPrefs.setIconurl(iconUrl);
                iconUrl = userInfo.optString("iconurl2");
                userPrefs.setIconurl2(iconUrl);
                int icon = userInfo.getInt("icon");
                userPrefs.setIcon(String.valueOf(icon));
                Intent intent = new Intent();
                intent.setAction("USER_INFO_UPDATE");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds the activity weakly so queued network replies do not keep a finished activity in
     * memory.
     */
    private static class UserInfoHandler extends Handler {
        private final WeakReference<UserInfoActivity> activityRef;

        public UserInfoHandler(UserInfoActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg){
            // Replies that arrive after the activity has been collected are dropped.
            if(activityRef.get() == null) return;
            // Message codes match the request ids passed to RequestManager: 1 is birthday, 3 job
            // state, 4 degree and 5 icon. Code 0 feeds handleUserInfoResult.
            switch(msg.what){
                case 0:
                    activityRef.get().handleUserInfoResult((String)msg.obj);
                    break;
                case 1:
                    activityRef.get().onBirthdayUpdated((String)msg.obj);
                    break;
                case 3:
                    activityRef.get().onJobStateUpdated((String)msg.obj);
                    break;
                case 4:
                    activityRef.get().onDegreeUpdated((String)msg.obj);
                    break;
                case 5:
                    activityRef.get().onIconUpdated((String) msg.obj);
                    break;
            }
        }
    }

}
