package com.vallelin.work.activity.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.video.topic.TopicActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.Topic;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.RequestManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Publishes a short video ("videoPath", from VideoPreviewActivity) or the photos picked in
 * BitmapUtils.albumItems (from VPhotoPreviewActivity), with a text and an optional topic and
 * company. Both come in as extras and can be changed through TopicActivity and CompanyActivity,
 * which answer with TOPIC_SELECT / TOPIC_CANCEL and COMPANY_SELECT / COMPANY_CANCEL.
 * A video is posted to /video/publish.php together with the file; photos are first uploaded one
 * by one and their photoids posted. Success broadcasts VIDEO_PUBLISH.
 */
public class VideoPublishActivity extends BaseActivity {
    private String videoPath;
    /**
     * False for a video recorded by VideoRecorderActivity, whose temporary file is deleted once it
     * is published.
     */
    private boolean fromAlbum;
    private String companyId, companyName, topicId, topicName;

    private EditText contentEdit;
    private TextView topicText, companyText, publishButton;
    private UploadProgressDialog uploadDialog;
    /**
     * One map per picked photo whose upload could start, in album order, with "path" and, once its upload succeeded,
     * "photoid".
     */
    private ArrayList<HashMap<String, Object>> photoList = new ArrayList<>();
    // 1 while publishing waits for pending photo uploads to finish
    private int pendingPublish = 0;
    // Set once an upload is refused or fails; that photo never gets a photoid
    private boolean uploadFailed = false;

    private PublishHandler handler = new PublishHandler(this);

    private BroadcastReceiver selectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "TOPIC_SELECT":
                    Topic topic = (Topic) intent.getSerializableExtra("topic");
                    if (topic != null) {
                        topicId = topic.getTopicid();
                        topicName = topic.getName();
                    }
                    showTopicAndCompany();
                    break;
                case "TOPIC_CANCEL":
                    topicId = null;
                    topicName = null;
                    showTopicAndCompany();
                    break;
                case "COMPANY_SELECT":
                    Company company = (Company) intent.getSerializableExtra("company");
                    if (company != null) {
                        companyId = company.getCompanyid();
                        companyName = company.getShortname();
                    }
                    showTopicAndCompany();
                    break;
                case "COMPANY_CANCEL":
                    companyId = null;
                    companyName = null;
                    showTopicAndCompany();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_publish);

        videoPath = getIntent().getStringExtra("videoPath");
        fromAlbum = getIntent().getBooleanExtra("album", false);
        companyId = getIntent().getStringExtra("companyid");
        companyName = getIntent().getStringExtra("companyname");
        topicId = getIntent().getStringExtra("topicid");
        topicName = getIntent().getStringExtra("topicname");

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        contentEdit = (EditText) findViewById(R.id.content);

        ImageView coverView = (ImageView) findViewById(R.id.cover);
        LinearLayout photoLayout = (LinearLayout) findViewById(R.id.layout_photo);
        if (!TextUtils.isEmpty(videoPath)) {
            photoLayout.setVisibility(View.GONE);
            coverView.setVisibility(View.VISIBLE);
            // The first frame is only a preview; a file it cannot read leaves the cover empty.
            try {
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                try {
                    media.setDataSource(videoPath);
                    Bitmap frame = media.getFrameAtTime(0);
                    coverView.setImageBitmap(frame);
                } finally {
                    media.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            coverView.setVisibility(View.GONE);
            photoLayout.setVisibility(View.VISIBLE);
            showPhotos(photoLayout);
        }

        topicText = (TextView) findViewById(R.id.topic);
        LinearLayout topicLayout = (LinearLayout) findViewById(R.id.layout_topic);
        topicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a topic set, the picker offers to drop it.
                Intent intent = new Intent(VideoPublishActivity.this, TopicActivity.class);
                intent.putExtra("topicid", topicId);
                startActivity(intent);
            }
        });
        companyText = (TextView) findViewById(R.id.company);
        LinearLayout companyLayout = (LinearLayout) findViewById(R.id.layout_company);
        companyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoPublishActivity.this, CompanyActivity.class);
                intent.putExtra("companyid", companyId);
                startActivity(intent);
            }
        });
        showTopicAndCompany();

        publishButton = (TextView) findViewById(R.id.publish);
        publishButton.setOnClickListener(new LoginCheckClickListener() {
            @Override
            public void click(View v) {
                // Disabled until the publish reply arrives, so a second tap cannot post twice.
                publishButton.setEnabled(false);
                publishButton.setClickable(false);
                showUploadDialog();

                if (!TextUtils.isEmpty(videoPath)) {
                    publishVideo();
                } else if (allPhotosUploaded()) {
                    publishPhotos();
                } else {
                    // Sent by handleUploadResult once the last photoid has arrived.
                    pendingPublish = 1;
                    // A failed upload brings no photoid, so there is nothing to wait for.
                    if (uploadFailed) {
                        Toast.makeText(VideoPublishActivity.this, getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
                        cancelPendingPublish();
                    }
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("TOPIC_SELECT");
        filter.addAction("TOPIC_CANCEL");
        filter.addAction("COMPANY_SELECT");
        filter.addAction("COMPANY_CANCEL");
        // Registered here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(selectReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(selectReceiver);
        dismissUploadDialog();
        // The album selection is static and shared, so the next picker starts empty.
        BitmapUtils.albumItems.clear();
        BitmapUtils.selectedCount = 0;
    }

    private void showTopicAndCompany() {
        if (!TextUtils.isEmpty(topicName)) {
            topicText.setText(topicName);
        } else {
            topicText.setText(getString(R.string.media_select_topic));
        }
        if (!TextUtils.isEmpty(companyName)) {
            companyText.setText(companyName);
        } else {
            companyText.setText(getString(R.string.media_select_company));
        }
    }

    /**
     * Shows a thumbnail of every picked photo and starts its upload; each reply fills in the
     * photoid of the entry with the same path.
     */
    private void showPhotos(LinearLayout photoLayout) {
        photoLayout.removeAllViews();
        int size = DensityUtil.dpToPx(this, 80);
        int margin = DensityUtil.dpToPx(this, 5);
        for (int i = 0; i < BitmapUtils.albumItems.size(); i++) {
            String path = BitmapUtils.albumItems.get(i).getPath();
            HashMap<String, Object> map = new HashMap<>();
            map.put("path", path);
            photoList.add(map);

            ImageView imageView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = margin;
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            try {
                imageView.setImageBitmap(BitmapUtils.loadSampledBitmap(path, 300, 300));
            } catch (Exception e) {
                e.printStackTrace();
            }
            photoLayout.addView(imageView);

            uploadPhoto(path);
        }
    }

    /**
     * The path goes into the query and comes back in the reply, which ties the photoid to its
     * photo. The reply arrives as what 1.
     */
    private void uploadPhoto(String path) {
        try {
            Bitmap bitmap = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
            String url = ApiUrls.buildApiUrl("/forum/img_upload.php", "path=" + URLEncoder.encode(path, "UTF-8"));
            RequestManager.getInstance().uploadImage(url, 1, handler, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
            // Without an upload the photo can get no photoid, so it is left out of the publish.
            for (int i = photoList.size() - 1; i >= 0; i--) {
                if (path.equals(photoList.get(i).get("path"))) {
                    photoList.remove(i);
                }
            }
        }
    }

    private void cancelPendingPublish() {
        if (pendingPublish == 1) {
            pendingPublish = 0;
            dismissUploadDialog();
            publishButton.setEnabled(true);
            publishButton.setClickable(true);
        }
    }

    private void handleUploadResult(String response) {
        try {
            JSONObject result = new JSONObject(response);
            if (result.getInt("ret") == 0) {
                Toast.makeText(this, getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
                uploadFailed = true;
                cancelPendingPublish();
            } else {
                String path = result.getString("path");
                String photoid = result.getString("photoid");
                for (int i = 0; i < photoList.size(); i++) {
                    HashMap<String, Object> map = photoList.get(i);
                    if (path.equals(map.get("path"))) {
                        map.put("photoid", photoid);
                    }
                }
                // Only the reply that completes the set publishes; resetting the flag stops a
                // later reply from posting a second time.
                if (allPhotosUploaded() && pendingPublish == 1) {
                    pendingPublish = 0;
                    publishPhotos();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            uploadFailed = true;
            cancelPendingPublish();
        }
    }

    private boolean allPhotosUploaded() {
        for (HashMap<String, Object> map : photoList) {
            if (!map.containsKey("photoid")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Text, topic and company; the topic and company only when set.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("content", contentEdit.getText().toString());
        if (!TextUtils.isEmpty(topicId)) {
            params.put("topicid", topicId);
        }
        if (!TextUtils.isEmpty(companyId)) {
            params.put("companyid", companyId);
        }
        return params;
    }

    /**
     * The file goes in the multipart part named video; the reply arrives as what 0.
     */
    private void publishVideo() {
        String url = ApiUrls.buildApiUrl("/video/publish.php", "");
        RequestManager.getInstance().uploadFormAndVideo(url, 0, handler, buildParams(), videoPath);
    }

    /**
     * The photoids joined with commas in album order, e.g. "12,15"; the reply arrives as what 0.
     */
    private void publishPhotos() {
        StringBuilder photoIds = new StringBuilder();
        for (HashMap<String, Object> map : photoList) {
            if (photoIds.length() > 0) {
                photoIds.append(",");
            }
            photoIds.append(map.get("photoid"));
        }
        HashMap<String, String> params = buildParams();
        params.put("photoids", photoIds.toString());
        String url = ApiUrls.buildApiUrl("/video/publish.php", "");
        RequestManager.getInstance().postForm(url, 0, handler, params);
    }

    /**
     * Any reply closes the dialog and enables the button again. ret 1 broadcasts VIDEO_PUBLISH
     * and closes the screen; otherwise the reason is shown and the form stays.
     */
    private void handlePublishResult(String response) {
        dismissUploadDialog();
        publishButton.setEnabled(true);
        publishButton.setClickable(true);

        if (TextUtils.equals(response, "error")) {
            Toast.makeText(this, getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject result = new JSONObject(response);
            if (result.getInt("ret") == 1) {
                Intent intent = new Intent();
                intent.setAction("VIDEO_PUBLISH");
                intent.putExtra("vpostid", result.optString("vpostid"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                // A recording of VideoRecorderActivity is only a temporary file.
                if (!TextUtils.isEmpty(videoPath) && !fromAlbum) {
                    File file = new File(videoPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                Toast.makeText(this, getString(R.string.video_publish_success), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                String reason = result.optString("reason");
                if (!TextUtils.isEmpty(reason)) {
                    Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUploadDialog() {
        uploadDialog = new UploadProgressDialog(this, getString(R.string.uploading), R.drawable.upload_anim, R.style.dialog);
        // Touching outside cannot dismiss the dialog while the upload is running.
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
     * Holds the activity weakly, so replies for a finished screen are dropped. what 0 is the
     * publish reply, 1 a photo upload reply.
     */
    private static class PublishHandler extends Handler {
        private final WeakReference<VideoPublishActivity> activityRef;

        public PublishHandler(VideoPublishActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activityRef.get().handlePublishResult((String) msg.obj);
                    break;
                case 1:
                    activityRef.get().handleUploadResult((String) msg.obj);
                    break;
            }
        }
    }
}
