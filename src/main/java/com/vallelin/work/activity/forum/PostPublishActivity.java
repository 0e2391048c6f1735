/*
 * Composes and sends a forum post made of emoji text, photos, an optional location and a channel
 * or company. Each photo starts uploading as soon as it is chosen. The server's reply carries back
 * its path and a photoid, which are stored in photoItems. A publish click sends the post at once
 * when every photo has an id; otherwise it sets pendingPublish, and the last successful upload
 * reply sends it. Server replies reach the activity through PublishHandler by message code, and
 * picks made on the location, channel and album screens arrive as local broadcasts in
 * photoReceiver. The text draft is saved to preferences on every stop.
 */
package com.vallelin.work.activity.forum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.forum.channel.ChannelSelectActivity;
import com.vallelin.work.activity.general.AlbumActivity;
import com.vallelin.work.activity.general.LocationSelectActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.EmojiEditView;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.EmojiHelper;
import com.vallelin.work.util.PermissionHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UserPrefs;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PostPublishActivity extends BaseActivity {
    private TextView channelText, locationText, publishButton;
    /**
     * address is the label shown and sent, and position is a "longitude,latitude" string. Both
     * stay empty until a location fix or a location pick sets them. When companyId is set, it is
     * sent instead of channelId.
     */
    private String address = "", position = "", channelId = "", companyId;
    private UploadProgressDialog uploadDialog;
    private LocationClient locationClient;
    private RelativeLayout imageContainer;
    /**
     * Each entry holds "path", the local image file. It gains "photoid" once the server accepts
     * the upload and "failed" when an upload goes wrong. List order sets both the grid order and
     * the order of the ids sent.
     */
    private ArrayList<HashMap<String, Object>> photoItems = new ArrayList<>();
    /**
     * Set to 1 while a publish click waits for uploads and 0 otherwise. onUploadResult sends the
     * post when it sees 1, and releasePendingPublish clears it after a failed upload.
     */
    private int pendingPublish = 0;
    /**
     * Carries an image path from onActivityResult to onResume, which adds it once and then clears
     * it.
     */
    private String cameraPhotoPath;
    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu SDK is initialized with the application context before the layout is inflated
        // and before startLocation creates a LocationClient.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_post_publish);

        // initViews reads companyid again, but only when a "name" extra comes with it.
        if (getIntent().hasExtra("companyid")) companyId = getIntent().getStringExtra("companyid");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOCATION_SELECT");
        intentFilter.addAction("CHANNEL_SELECT");
        intentFilter.addAction("POST_PHOTO_MULTI_SELECTED");
        // The receiver handles these three actions until onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(photoReceiver, intentFilter);

        initViews();

        // Location lookup starts only when fine location permission is already granted. Otherwise
        // address and position stay empty unless the user picks a place.
        if (new PermissionHelper(this).hasPermission("android.permission.ACCESS_FINE_LOCATION"))
            startLocation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the draft on every stop, and initViews restores it on the next create. Emoji
        // spans are stored as text and converted back by showEmojiText.
        UserPrefs.getInstance(this, "editText").setPostContent(EmojiHelper.emojiSpansToText(contentEdit.getText()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(photoReceiver);
        // The album selection in BitmapUtils is static and shared, so clearing it here means the
        // next compose screen starts with no selected photos and a zero count.
        BitmapUtils.albumItems.clear();
        BitmapUtils.selectedCount = 0;
        // Stops location updates once the screen is gone, so onReceiveLocation no longer runs for
        // it.
        if (locationClient != null) {
            if (locationClient.isStarted())
                locationClient.stop();
            locationClient = null;
        }
    }

    /**
     * initialize UI controls
     */
    private void initViews() {
        contentEdit = (EditText) findViewById(R.id.content);
        // Restores the draft that onStop saved, turning stored emoji text back into spans, and
        // places the cursor at the end of it.
        SpannableStringBuilder stringBuilder = EmojiHelper.showEmojiText(UserPrefs.getInstance(this, "editText").getPostContent(), this,
                contentEdit);
        contentEdit.setText(stringBuilder);
        contentEdit.setSelection(stringBuilder.length());

        final EmojiEditView emojiEditView = (EmojiEditView) findViewById(R.id.emoji_edit);
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
        emojiEditView.setContent(contentEdit);
        emojiEditView.setOuterScrollView(scrollView);

        contentEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the text shows the emoji bar with its grid hidden and with outer
                // scrolling enabled.
                emojiEditView.setVisibility(View.VISIBLE);
                emojiEditView.setEmojiIconColor(ContextCompat.getColor(PostPublishActivity.this, R.color.gray_999));
                emojiEditView.hideEmojiGrid();
                emojiEditView.enableOuterScroll();
            }
        });

        imageContainer = (RelativeLayout) findViewById(R.id.image_list);
        // The grid starts with only the add-photo tile, in slot 0.
        imageContainer.removeAllViews();
        addAddPhotoButton();

        channelText = (TextView) findViewById(R.id.tv_channel);
        channelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostPublishActivity.this, ChannelSelectActivity.class);
                startActivity(intent);
            }
        });

        // A channel passed in by the caller is preselected, but the selector stays usable so the
        // user can change it.
        if (getIntent().hasExtra("channelid") && getIntent().hasExtra("name")) {
            channelId = getIntent().getStringExtra("channelid");
            channelText.setText(getIntent().getStringExtra("name"));
            channelText.setBackgroundResource(R.drawable.shape_eee_small);
        }

        // A company post locks the channel selector. This block runs after the channel block, so
        // its name wins when both ids are passed, and submitPost also prefers companyId.
        if (getIntent().hasExtra("companyid") && getIntent().hasExtra("name")) {
            companyId = getIntent().getStringExtra("companyid");
            channelText.setText(getIntent().getStringExtra("name"));
            channelText.setBackgroundResource(R.drawable.shape_eee_small);
            channelText.setEnabled(false);
            channelText.setClickable(false);
        }

        publishButton = (TextView) findViewById(R.id.publish);
        publishButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View view) {
                // The button is disabled until a reply reaches handlePublishResult, so a second click
                // cannot send the post twice.
                if (validateContent() == 1) {
                    // A photo that failed and never got an id blocks publishing until it is
                    // deleted or the photos are picked again.
                    if (hasFailedPhoto()) {
                        Toast.makeText(PostPublishActivity.this, getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    publishButton.setEnabled(false);
                    publishButton.setClickable(false);

                    showUploadDialog();
                    // With no photos, allPhotosUploaded is true, so the post goes out at once with
                    // an empty photoids value. Otherwise pendingPublish leaves the send to
                    // onUploadResult.
                    if (allPhotosUploaded()) {
                        String photoIds = joinPhotoIds();
                        submitPost(photoIds);
                    } else pendingPublish = 1;
                }
            }
        });

        LinearLayout location = (LinearLayout) findViewById(R.id.location);
        location.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostPublishActivity.this, LocationSelectActivity.class);
                intent.putExtra("select_none", true);
                startActivity(intent);
            }
        });
        locationText = (TextView) findViewById(R.id.location_text);
    }

    /**
     * start to locate
     */
    private void startLocation() {
        // The client asks for an address, allows GPS, returns Baidu bd09ll coordinates and tries
        // network positioning first.
        locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setPriority(LocationClientOption.NetWorkFirst);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            /**
             * process after location result was returned.
             */
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location == null) {
                    return;
                }
                // Double.MIN_VALUE counts as no fix. A fix at longitude 116.4 and latitude 39.9
                // becomes "116.4,39.9", which is saved to the "job" preferences and used as
                // position.
                if (location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
                    String pos = location.getLongitude() + "," + location.getLatitude();
                    UserPrefs.getInstance(PostPublishActivity.this, "job").setPosition(pos);
                    position = pos;

                    // The shown and sent address is "city•district" only when both parts are
                    // known; otherwise it is empty.
                    if (TextUtils.isEmpty(location.getCity()) || TextUtils.isEmpty(location.getDistrict()))
                        address = "";
                    else
                        address = location.getCity() + "•" + location.getDistrict();

                    locationText = (TextView) findViewById(R.id.location_text);
                    locationText.setText(address);

                    Map<String, String> params = new HashMap<>();
                    params.put("pos", pos);
                    // Reports the position with message code 2. PublishHandler has no case for
                    // code 2, so its reply is dropped.
                    RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/user/position.php", ""), 2, handler, params);
                }
            }
        });
        locationClient.start();
    }

    /**
     * Returns 1 when the content may be sent and 0 after showing a toast. Whitespace-only text
     * fails, and so does text longer than 1000 characters, for example 1001. The length is counted
     * on the displayed text before emoji spans become stored text.
     */
    private int validateContent() {
        String contentEmpty = getString(R.string.post_content_empty);
        String contentTooBig = getString(R.string.post_content_too_long);

        if (contentEdit.getText().toString().trim().equals("")) {
            Toast.makeText(PostPublishActivity.this, contentEmpty, Toast.LENGTH_SHORT).show();
            return 0;
        } else if (contentEdit.getText().toString().length() > 1000) {
            Toast.makeText(PostPublishActivity.this, contentTooBig, Toast.LENGTH_SHORT).show();
            return 0;
        } else
            return 1;
    }

    /**
     * Sends one form with the text (emoji as stored text), the comma-joined photo ids, the address
     * and the position. The reply comes back as code 0 to handlePublishResult.
     */
    private void submitPost(String photoIds) {
        Map<String, String> params = new HashMap<>();
        params.put("content", EmojiHelper.emojiSpansToText(contentEdit.getText()));
        params.put("photoids", photoIds);
        params.put("address", address);
        params.put("pos", position);
        // Only one target is sent: companyId when it is non-empty, else channelId when it is
        // non-empty, else neither.
        if (!TextUtils.isEmpty(companyId))
            params.put("companyid", companyId);
        else if (!TextUtils.isEmpty(channelId))
            params.put("channelid", channelId);
        RequestManager.getInstance().postForm(ApiUrls.buildApiUrl("/forum/publish.php", ""), 0, handler, params);
    }

    private void handlePublishResult(String response) {
        // The dialog is closed and the button re-enabled before the reply is read, so the user can
        // retry after a rejection or after a parse error caught below.
        dismissUploadDialog();
        publishButton.setEnabled(true);
        publishButton.setClickable(true);
        // read strings
        String contentEmpty = getString(R.string.post_content_empty);
        String contentTooBig = getString(R.string.post_content_too_long);
        String intervalTooShort = getString(R.string.post_publish_interval_short);
        String postSuccess = getString(R.string.post_success);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ret = jsonObject.getInt("ret");
            // ret 0 means the server refused the post. A known reason is shown as a toast; an
            // unknown reason shows nothing, and the screen stays open.
            if (ret == 0) {
                String reason = jsonObject.getString("reason");
                switch (reason) {
                    case "content empty":
                        Toast.makeText(this, contentEmpty, Toast.LENGTH_SHORT).show();
                        break;
                    case "content too big":
                        Toast.makeText(this, contentTooBig, Toast.LENGTH_SHORT).show();
                        break;
                    case "interval too short":
                        Toast.makeText(this, intervalTooShort, Toast.LENGTH_SHORT).show();
                        break;
                }
            } else {
                // On success the draft is blanked in both the view and the preferences, so the
                // next compose screen starts empty. POST_PUBLISH carries the returned postInfo to
                // any listener.
                contentEdit.setText("");
                UserPrefs.getInstance(this, "editText").setPostContent("");
                Intent publish = new Intent();
                publish.setAction("POST_PUBLISH");
                publish.putExtra("post", jsonObject.optString("postInfo"));
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
                broadcastManager.sendBroadcast(publish);
                // When taskret is 1, a TASK_COMPLETE broadcast goes out and taskgoldnum is added
                // to the gold count through the userPrefs field.
                if (jsonObject.getInt("taskret") == 1) {
                    Intent taskIntent = new Intent();
                    taskIntent.setAction("TASK_COMPLETE");
                    broadcastManager.sendBroadcast(taskIntent);
                    int taskgoldnum = jsonObject.getInt("taskgoldnum");
                    userPrefs.addGold(taskgoldnum);
                }
                Toast.makeText(this, postSuccess, Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the image sampled to fit 1080x1920 and uploads it with its path in the query, so the
     * reply can name the entry it belongs to. The reply arrives as code 1.
     */
    private void uploadImage(String path) {
        try {
            Bitmap bmp = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
            String uploadUrl = ApiUrls.buildApiUrl("/forum/img_upload.php", "path=" + URLEncoder.encode(path, "UTF-8"));
            RequestManager.getInstance().uploadImage(uploadUrl, 1, handler, bmp);
        } catch (Exception e) {
            e.printStackTrace();
            // If decoding or URL encoding throws, only entries with this path are marked failed,
            // and any waiting publish is released.
            for (HashMap<String, Object> item : photoItems)
                if (TextUtils.equals(path, (String) item.get("path"))) item.put("failed", true);
            Toast.makeText(this, getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
            releasePendingPublish();
        }
    }

    /**
     * True when some photo is marked failed but has no photoid. The failed flag is never removed,
     * so a later photoid overrides it.
     */
    private boolean hasFailedPhoto() {
        for (HashMap<String, Object> item : photoItems)
            if (item.containsKey("failed") && !item.containsKey("photoid")) return true;
        return false;
    }

    /**
     * Acts only when a publish is waiting: it clears the flag, closes the dialog and re-enables
     * the button. With nothing waiting, the button and dialog are left as they are.
     */
    private void releasePendingPublish() {
        if (pendingPublish == 1) {
            pendingPublish = 0;
            dismissUploadDialog();
            publishButton.setEnabled(true);
            publishButton.setClickable(true);
        }
    }

    private void onUploadResult(String response) {
        String uploadError = getString(R.string.upload_img_fail);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ret = jsonObject.getInt("ret");
            if (ret == 0) {
                Toast.makeText(this, uploadError, Toast.LENGTH_SHORT).show();
                // The reply names no photo, so every photo still without a photoid counts as
                // failed until its own photoid arrives.
                for (HashMap<String, Object> item : photoItems)
                    if (!item.containsKey("photoid")) item.put("failed", true);
                releasePendingPublish();
            } else {
                String path = jsonObject.getString("path");
                String photoid = jsonObject.getString("photoid");
                for (int i = 0; i < photoItems.size(); i++) {
                    HashMap<String, Object> item = photoItems.get(i);
                    if (path.equals(item.get("path"))) {
                        item.put("photoid", photoid);
                        photoItems.set(i, item);
                    }
                }

                // The reply that completes the last upload sends the waiting post. pendingPublish
                // is then reset so that later replies do not send it again.
                if (allPhotosUploaded() && pendingPublish == 1) {
                    String photoIds = joinPhotoIds();
                    submitPost(photoIds);
                    pendingPublish = 0;
                }
            }
        } catch (Exception e) {
            // An unreadable reply is handled like a refusal: photos without ids are marked failed
            // and a waiting publish is released.
            e.printStackTrace();
            for (HashMap<String, Object> item : photoItems)
                if (!item.containsKey("photoid")) item.put("failed", true);
            releasePendingPublish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 1 is handled. The image path is looked up in the
        // media store's DATA column and kept for onResume, which runs after this callback when the
        // screen returns.
        if (resultCode == RESULT_OK && requestCode == 1) {
            Uri uri = data.getData();
            if (!TextUtils.isEmpty(uri.getAuthority())) {
                //查询选择图片
                Cursor cursor = getContentResolver().query(uri,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                //返回 没找到选择图片
                if (null == cursor) {
                    return;
                }
                //光标移动至开头 获取图片路径
                cursor.moveToFirst();
                cameraPhotoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                //关闭Cursor
                cursor.close();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adds the picked image as a new entry, redraws the grid and starts its upload.
        if (!TextUtils.isEmpty(cameraPhotoPath)) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("path", cameraPhotoPath);
            photoItems.add(item);
            refreshPhotoViews();
            uploadImage(cameraPhotoPath);
            cameraPhotoPath = null;
        }
    }

    /**
     * True only when every entry has a photoid, which also makes it true for an empty list.
     */
    private boolean allPhotosUploaded() {
        boolean allUploaded = true;
        for (int i = 0; i < photoItems.size(); i++) {
            HashMap<String, Object> item = photoItems.get(i);
            if (!item.containsKey("photoid")) {
                allUploaded = false;
                break;
            }
        }
        return allUploaded;
    }

    /**
     * Joins the ids in list order; ids 12 and 15 give "12,15", and an empty list gives "". It is
     * called only after allPhotosUploaded returned true.
     */
    private String joinPhotoIds() {
        StringBuilder photoids = new StringBuilder();
        for (int i = 0; i < photoItems.size(); i++) {
            HashMap<String, Object> item = photoItems.get(i);
            if (photoids.length() > 0) photoids.append(",");
            photoids.append(item.get("photoid"));
        }
        return photoids.toString();
    }

    private void showUploadDialog() {
        // A new dialog is made for each publish. Touching outside does not close it, so it stays
        // up until dismissUploadDialog runs after a reply or a failure.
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
     * Rebuilds the whole grid with 80dp tiles on an 85dp pitch, four per row. Index 5 lands in row
     * 1, column 1, so both margins are 85dp (170px at density 2). Thumbnails are sampled to
     * 300x300.
     */
    private void refreshPhotoViews() {
        float density = getResources().getDisplayMetrics().density;
        imageContainer.removeAllViews();
        for (int i = 0; i < photoItems.size(); i++) {
            View view = LayoutInflater.from(PostPublishActivity.this).inflate(R.layout.item_img_add, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (density * 80), (int) (density * 80));
            params.topMargin = (int) (i / 4 * (density * 85));
            params.leftMargin = (int) (i % 4 * (density * 85));
            view.setLayoutParams(params);

            ImageView imgView = (ImageView) view.findViewById(R.id.img);
            ImageView delView = (ImageView) view.findViewById(R.id.delete);

            HashMap<String, Object> item = photoItems.get(i);
            try {
                // A decode failure leaves that tile without a picture, but the tile and its entry
                // stay in place.
                Bitmap bitmap = BitmapUtils.loadSampledBitmap((String) item.get("path"), 300, 300);
                imgView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The index captured for each tile stays correct because every removal rebuilds the
            // grid and renumbers the tiles.
            final int finalI = i;
            delView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoItems.remove(finalI);
                    // The shared album list is trimmed at the same index to keep it in step, and
                    // removing a camera entry also lowers selectedCount.
                    if (BitmapUtils.albumItems.get(finalI) != null) {
                        if (BitmapUtils.albumItems.get(finalI).isCamera())
                            BitmapUtils.selectedCount -= 1;
                        BitmapUtils.albumItems.remove(finalI);
                    }
                    refreshPhotoViews();
                }
            });
            imageContainer.addView(view);
        }

        addAddPhotoButton();
    }

    private void addAddPhotoButton() {
        View view = LayoutInflater.from(PostPublishActivity.this).inflate(R.layout.footer_add_pic, null);
        float density = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (density * 80), (int) (density * 80));
        // The add tile takes the next free slot, index photoItems.size(). With 4 photos it sits in
        // row 1, column 0 (top 85dp, left 0).
        params.topMargin = (int) (photoItems.size() / 4 * (density * 85));
        params.leftMargin = (int) (photoItems.size() % 4 * (density * 85));
        view.setLayoutParams(params);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PostPublishActivity.this, AlbumActivity.class);
                startActivity(intent);
            }
        });

        imageContainer.addView(view);
    }

    /**
     * Static, with a weak reference, so queued replies do not keep a closed activity alive.
     * Messages that arrive after it is collected are dropped. Code 0 goes to the publish result,
     * code 1 to an upload result, and other codes are ignored.
     */
    private static class PublishHandler extends Handler {
        private final WeakReference<PostPublishActivity> activityRef;

        public PublishHandler(PostPublishActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) return;
            switch (msg.what) {
                case 0:
                    activityRef.get().handlePublishResult((String) msg.obj);
                    break;
                case 1:
                    activityRef.get().onUploadResult((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Created with the activity and passed as the reply target for every request it makes.
     */
    private PublishHandler handler = new PublishHandler(this);

    private BroadcastReceiver photoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    // Choosing "no location" shows the current-location label and clears address.
                    // Any other choice gives "city•location", or only the location when the city
                    // is empty; city A and location B give "A•B". position is always replaced by
                    // the "pos" extra.
                    case "LOCATION_SELECT":
                        String location = intent.getStringExtra("location");
                        String city = intent.getStringExtra("city");
                        if (location != null && location.equals(getString(R.string.no_location))) {
                            locationText.setText(getString(R.string.current_location));
                            address = "";
                        } else {
                            address = (TextUtils.isEmpty(city) ? "" : city + "•") + location;
                            locationText.setText(address);
                        }
                        position = intent.getStringExtra("pos");
                        break;
                    case "CHANNEL_SELECT":
                        // A channel pick is applied only when both the name and the id are
                        // present.
                        if (intent.hasExtra("name") && intent.hasExtra("channelid")) {
                            channelId = intent.getStringExtra("channelid");
                            channelText.setText(intent.getStringExtra("name"));
                            channelText.setBackgroundResource(R.drawable.shape_eee_small);
                        }
                        break;
                    case "POST_PHOTO_MULTI_SELECTED":
                        // Rebuilds the list from the shared album selection. Because the list is
                        // cleared first, each selected image becomes a new entry without a photoid
                        // and is uploaded again, even one uploaded before.
                        photoItems.clear();
                        for (int i = 0; i < BitmapUtils.albumItems.size(); i++) {
                            String path = BitmapUtils.albumItems.get(i).getPath();
                            if (i < photoItems.size()) {
                                HashMap<String, Object> item = photoItems.get(i);
                                if (path != null && !path.equals(item.get("path"))) {
                                    item.put("path", path);
                                    photoItems.set(i, item);
                                }
                            } else {
                                HashMap<String, Object> item = new HashMap<>();
                                item.put("path", path);
                                photoItems.add(item);
                            }
                            uploadImage(path);
                        }
                        refreshPhotoViews();
                        break;
                }
            }
        }
    };
}
