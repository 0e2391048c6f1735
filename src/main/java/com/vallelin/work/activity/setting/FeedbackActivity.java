/*
 * Collects feedback text plus optional photos and posts them to the server. Photos arrive through
 * a local broadcast after the album screen fills the shared BitmapUtils.albumItems list, and each
 * photo is uploaded at once. A successful upload reply (handler what 1) stores that photo's
 * photoid in the images list. Tapping submit either posts the feedback right away with the
 * comma-joined photoids (what 2), or, while uploads are still running, sets submitPending so that
 * the upload reply completing the set sends it. Both request replies come back through the
 * handler, whose what code picks the result method.
 */
package com.vallelin.work.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.general.AlbumActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

    private EditText contentEdit;
    private TextView submitView;
    private RelativeLayout imageList;

    /**
     * One map per selected photo, in album order: "path" is the local file, "photoid" is added
     * when its upload succeeds, and "failed" is set when it fails. A thumbnail's position in the
     * grid is its index in this list.
     */
    private ArrayList<HashMap<String, Object>> images = new ArrayList<>();
    /**
     * Set to 1 when submit is tapped while uploads are still running. It is reset to 0 right after
     * the deferred submit is sent, or when an upload fails.
     */
    private int submitPending = 0; //提交等待标志
    /**
     * Holds the activity only weakly, so a reply that arrives after the activity is gone is
     * dropped and does not keep the activity alive.
     */
    private FeedbackActivity.FeedbackHandler handler = new FeedbackActivity.FeedbackHandler(this);

    /**
     * Routes request replies by what code: 1 is an image upload reply and 2 is the feedback post
     * reply. Any other code is ignored.
     */
    private static class FeedbackHandler extends Handler {

        private final WeakReference<FeedbackActivity> activityRef;

        public FeedbackHandler(FeedbackActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity may have been collected while a request was in flight, in which case
            // the reply is discarded.
            if (this.activityRef.get() == null) return;
            if (msg.what == 1) {
                this.activityRef.get().handleUploadResult((String) msg.obj);
            } else if (msg.what == 2) {
                this.activityRef.get().handleFeedbackResult((String) msg.obj);
            }
        }

    }

    /**
     * Rebuilds the photo list from BitmapUtils.albumItems each time the album reports a new
     * selection.
     */
    private BroadcastReceiver photoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "POST_PHOTO_MULTI_SELECTED":
                    // The list is emptied first, so every entry is rebuilt fresh and any earlier
                    // photoids and failed marks are lost; each selected path is then uploaded
                    // again below.
                    images.clear();

                    for (int i = 0; i < BitmapUtils.albumItems.size(); i++) {
                        String path = BitmapUtils.albumItems.get(i).getPath();

                        //构造图像参数
                        if (i < images.size()) {
                            HashMap<String, Object> image = images.get(i);
                            if (path != null && !path.equals(image.get("path"))) {
                                image.put("path", path);
                                images.set(i, image);
                            }
                        } else {
                            HashMap<String, Object> image = new HashMap<>();
                            image.put("path", path);
                            images.add(image);
                        }

                        //上传图片
                        uploadImage(path);
                    }

                    // Redraws the whole grid, including the add-photo tile after the last photo.
                    refreshImageViews();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        this.contentEdit = findViewById(R.id.content);
        this.imageList = this.findViewById(R.id.image_list);
        // Clears whatever the layout contained, so the grid holds only the add-photo tile until
        // photos are chosen.
        this.imageList.removeAllViews();
        //添加图片按钮
        this.addAddPicFooter();

        this.submitView = findViewById(R.id.submit);
        this.submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is rejected before the photo checks run.
                if (TextUtils.isEmpty(contentEdit.getText().toString())) {
                    Toast.makeText(FeedbackActivity.this,getString(R.string.input_feedback), Toast.LENGTH_SHORT).show();
                    return;
                }
                // While a photo failed to upload, nothing is sent.
                for (int i = 0; i < images.size(); i++) {
                    if (images.get(i).containsKey("failed") && !images.get(i).containsKey("photoid")) {
                        Toast.makeText(FeedbackActivity.this, getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // With no photos, allPhotosUploaded returns true and the post goes out with an
                // empty photoids string.
                if (allPhotosUploaded()) {
                    String photoIds = buildPhotoIds();
                    submitFeedback(photoIds);
                } else {
                    // Sending is deferred: handleUploadResult posts the feedback once the last
                    // photo gets its id while this flag is 1.
                    submitPending = 1;
                }
            }
        });

        //注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("POST_PHOTO_MULTI_SELECTED");
        // The receiver is registered here and unregistered in onDestroy; both calls go through the
        // same LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(photoReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //取消广播注册
        LocalBroadcastManager.getInstance(this).unregisterReceiver(photoReceiver);
        //清空相册选择
        BitmapUtils.albumItems.clear();
        BitmapUtils.selectedCount = 0;
    }

    /**
     * Posts the uid, the text and the photoids to the feedback endpoint. The reply returns on what
     * 2 and is handled by handleFeedbackResult.
     */
    private void submitFeedback(String photoIds) {
        //请求参数
        Map<String, String> params = new HashMap<>();
        params.put("uid", userPrefs.getUid());
        params.put("content", contentEdit.getText().toString());
        params.put("photoids", photoIds);

        // Submit stays disabled until handleFeedbackResult re-enables it on the what 2 response, which
        // blocks a double post.
        this.showUploadDialog();
        this.submitView.setEnabled(false);
        this.submitView.setClickable(false);

        String url = ApiUrls.buildApiUrl("/setting/feedback.php", "");
        RequestManager.getInstance().postForm(url, 2, this.handler, params);
    }

    /**
     * Any ret other than 0 counts as success and closes the screen. ret 0 with reason "content
     * empty" shows the input hint, and other reasons show nothing. A reply that does not parse as
     * JSON is only logged, after the button and the dialog have already been restored.
     */
    private void handleFeedbackResult(String response) {
        this.submitView.setEnabled(true);
        this.submitView.setClickable(true);

        this.dismissUploadDialog();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.optInt("ret") != 0) {
                Toast.makeText(this, this.getString(R.string.feedback_success), Toast.LENGTH_SHORT).show();
                this.finish();
            } else {
                String reason = jsonObject.getString("reason");
                if (reason.equals("content empty")) {
                    Toast.makeText(this, this.getString(R.string.input_feedback), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by showUploadDialog and cleared by dismissUploadDialog, so a null value means no dialog
     * is showing.
     */
    private UploadProgressDialog uploadDialog;

    /**
     * The bitmap is sampled to fit 1080x1920 before upload, and the local path is also sent,
     * URL-encoded, in the query string. handleUploadResult later matches the reply's path field
     * against the entries. If loading or encoding throws, only the entry for this path is marked
     * failed, and that happens right away.
     */
    private void uploadImage(String path) {
        try {
            Bitmap bitmap = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
            String url = ApiUrls.buildApiUrl("/forum/img_upload.php", "path=" + URLEncoder.encode(path, "UTF-8"));
            RequestManager.getInstance().uploadImage(url, 1, this.handler, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, this.getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
            markUploadFailed(path);
        }
    }

    /**
     * On success, the photoid goes into every entry whose path equals the reply's path, so two
     * entries with the same path both get it. A parse error or ret 0 names no photo, so it falls
     * back to markUploadFailed(null).
     */
    private void handleUploadResult(String response) {
        String errInfo = this.getString(R.string.upload_img_fail);

        try {
            JSONObject jsonObject = new JSONObject(response);
            int ret = jsonObject.getInt("ret");
            // ret 0 is a failed upload; the entry keeps no photoid and is marked failed.
            if (ret == 0) {
                Toast.makeText(this, errInfo, Toast.LENGTH_SHORT).show();
                markUploadFailed(null);
            } else {
                //更新图像参数
                String path = jsonObject.getString("path");
                String photoid = jsonObject.getString("photoid");

                for (int i = 0; i < images.size(); i++) {
                    HashMap<String, Object> image = images.get(i);
                    if (path.equals(image.get("path"))) {
                        image.put("photoid", photoid);
                        images.set(i, image);
                    }
                }

                //图片全部上传完成且等待提交时，提交反馈
                if (this.allPhotosUploaded() && submitPending == 1) {
                    String photoIds = this.buildPhotoIds();
                    this.submitFeedback(photoIds);
                    submitPending = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, errInfo, Toast.LENGTH_SHORT).show();
            markUploadFailed(null);
        }
    }

    /**
     * Marks the photo with this path failed, or with a null path (a failed reply may name no
     * photo) every photo still without a photoid, and drops a waiting submit.
     */
    private void markUploadFailed(String path) {
        for (int i = 0; i < images.size(); i++) {
            HashMap<String, Object> image = images.get(i);
            if (path == null ? !image.containsKey("photoid") : path.equals(image.get("path"))) {
                image.put("failed", true);
            }
        }
        submitPending = 0;
    }

    /**
     * Returns true for an empty list, and false as soon as one entry lacks a photoid, including an
     * entry marked failed.
     */
    private boolean allPhotosUploaded() {
        for (int i = 0; i < images.size(); i++) {
            HashMap<String, Object> image = images.get(i);
            if (!image.containsKey("photoid")) return false;
        }

        return true;
    }

    /**
     * Comma-joined ids in list order: ids 12, 15 and 20 give "12,15,20", and no photos give "".
     * Both callers check allPhotosUploaded() first, so every entry has an id.
     */
    private String buildPhotoIds() {
        StringBuilder photoids = new StringBuilder();
        for (int i = 0; i < images.size(); i++) {
            HashMap<String, Object> image = images.get(i);
            if (photoids.length() > 0) {
                photoids.append(",");
            }
            photoids.append(image.get("photoid"));
        }

        return photoids.toString();
    }

    private void showUploadDialog() {
        uploadDialog = new UploadProgressDialog(this,this.getString(R.string.uploading), R.drawable.upload_anim, R.style.dialog);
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
     * Lays out thumbnails in a grid of four columns; each cell is 80dp square with an 85dp pitch,
     * converted to pixels with the display density. For example, at density 2 the sixth photo
     * (index 5) falls in row 1, column 1, so both of its margins are 170px. The add-photo tile is
     * appended last.
     */
    private void refreshImageViews() {
        float scale = this.getResources().getDisplayMetrics().density;
        this.imageList.removeAllViews();
        for (int i = 0; i < images.size(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.item_img_add, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(80 * scale), (int)(80 * scale));
            int row = i / 4;
            int column = i % 4;
            params.topMargin = (int)(row * (85 * scale));
            params.leftMargin = (int)(column * (85 * scale));
            view.setLayoutParams(params);

            ImageView imageView = view.findViewById(R.id.img);
            ImageView deleteView = view.findViewById(R.id.delete);

            // Copied to a final local so the delete listener removes the entry at this cell's
            // position.
            final int index = i;
            HashMap<String, Object> image = images.get(i);
            try {
                // If a thumbnail fails to load, the cell is left without an image and the entry
                // stays in the list.
                Bitmap bitmap = BitmapUtils.loadSampledBitmap((String)image.get("path"), 300, 300);
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same index is removed from images and from the shared albumItems so the
                    // two lists stay aligned; a photo taken with the camera also lowers
                    // selectedCount.
                    images.remove(index);
                    if (BitmapUtils.albumItems.get(index) != null) {
                        if (BitmapUtils.albumItems.get(index).isCamera()) {
                            BitmapUtils.selectedCount--;
                        }
                        BitmapUtils.albumItems.remove(index);
                    }
                    refreshImageViews();
                }
            });

            this.imageList.addView(view);
        }

        this.addAddPicFooter();
    }

    /**
     * Places the add-photo tile in the cell after the last photo. With 4 photos, images.size()
     * gives row 1, column 0, so the tile starts a new row. Tapping it opens AlbumActivity, whose
     * selection comes back through photoReceiver.
     */
    private void addAddPicFooter() {
        View view = LayoutInflater.from(this).inflate(R.layout.footer_add_pic, null);
        float scale = this.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(80 * scale), (int)(80 * scale));
        int row = images.size() / 4;
        int column = images.size() % 4;
        params.topMargin = (int)(row * (scale * 85));
        params.leftMargin = (int)(column * (scale * 85));
        view.setLayoutParams(params);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedbackActivity.this, AlbumActivity.class);
                startActivity(intent);
            }
        });

        this.imageList.addView(view);
    }

}
