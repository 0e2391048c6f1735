/*
 * Lets the user add a description and photos to a question, uploads each photo as soon as it is
 * picked, and then posts the question with the returned photo ids. The album screen reports a new
 * selection by local broadcast. The receiver rebuilds photoList from the static
 * BitmapUtils.albumItems and starts one upload per entry. Upload replies and the publish reply
 * come back through ActivityHandler and update the entries' maps. A publish pressed while uploads
 * are still running is held in pendingSubmit until the last photo id arrives or an upload fails.
 */
package com.vallelin.work.activity.ask;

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
import com.vallelin.work.custom.LoginCheckClickListener;
import com.vallelin.work.custom.UploadProgressDialog;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 提问：填写描述、上传图片并发布
 */
public class AskQuestionNextActivity extends BaseActivity {
    /**
     * Set only when the launching intent carries "companyid". When non-empty it is sent with the
     * question and copied into the success broadcast.
     */
    private String companyId;
    private TextView questionView;
    private EditText descriptionEdit;
    private TextView publishButton;
    private RelativeLayout imageContainer;
    /**
     * Holds one map per picked photo, in album order. Each map has "path", then "photoid" after a
     * successful upload or "failed" after an error. Index i is assumed to match
     * BitmapUtils.albumItems index i, which the delete handler relies on.
     */
    private ArrayList<HashMap<String, Object>> photoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_question_next);
        if (getIntent().hasExtra("companyid")) {
            companyId = getIntent().getStringExtra("companyid");
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("POST_PHOTO_MULTI_SELECTED");
        // The receiver is registered here and removed in onDestroy, so selections only arrive
        // while this screen exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, filter);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        // The album selection lives in static fields that outlive this activity, so it is reset
        // here.
        BitmapUtils.albumItems.clear();
        BitmapUtils.selectedCount = 0;
    }

    private void initViews() {
        questionView = (TextView)findViewById(R.id.question);
        questionView.setText(getIntent().getStringExtra("question"));
        descriptionEdit = (EditText)findViewById(R.id.description);
        imageContainer = (RelativeLayout)findViewById(R.id.image_list);
        // At start the grid holds only the add tile.
        imageContainer.removeAllViews();
        addFooterView();

        publishButton = (TextView)findViewById(R.id.publish);
        publishButton.setOnClickListener(new LoginCheckClickListener() {

            @Override
            public void click(View v) {
                // An entry that failed and never got an id blocks publishing with a toast until it
                // is deleted. A later success for the same path clears the block.
                if (hasFailedUpload()) {
                    Toast.makeText(AskQuestionNextActivity.this,
                            AskQuestionNextActivity.this.getString(R.string.upload_img_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The button is disabled to block a second submit. It is re-enabled when the
                // publish reply arrives or a pending upload fails.
                publishButton.setEnabled(false);
                publishButton.setClickable(false);
                showUploadDialog();
                // With no photos this is true, so the question goes out at once with an empty
                // photoids value.
                if (allPhotosUploaded()) {
                    String photoIds = joinPhotoIds();
                    submitQuestion(photoIds);
                } else {
                    // Deferred publish: onUploadResult submits when the last id arrives, and
                    // markUploadFailed cancels it and restores the button.
                    pendingSubmit = 1;
                }
            }
        });
    }

    /**
     * Sends the form with what 0, so the reply reaches handleAskResult. photoIds is comma-joined,
     * for example "12,15".
     */
    private void submitQuestion(String photoIds) {
        Map<String, String> params = new HashMap<>();
        params.put("question", questionView.getText().toString());
        params.put("description", descriptionEdit.getText().toString());
        params.put("photoids", photoIds);
        if (!TextUtils.isEmpty(companyId)) {
            params.put("companyid", companyId);
        }
        String url = ApiUrls.buildApiUrl("/ask/ask.php", "");
        RequestManager.getInstance().postForm(url, 0, handler, params);
    }

    /**
     * The dialog is closed and the button re-enabled before parsing. A ret other than 1, or a
     * parse error, leaves the screen open with no message.
     */
    private void handleAskResult(String response) {
        dismissUploadDialog();
        publishButton.setEnabled(true);
        publishButton.setClickable(true);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ret = jsonObject.getInt("ret");
            if (ret == 1) {
                // The ASK_QUESTION broadcast makes QuestionActicity reload its tabs.
                Intent intent = new Intent();
                intent.setAction("ASK_QUESTION");
                intent.putExtra("question", jsonObject.optString("question"));
                if (!TextUtils.isEmpty(companyId)) {
                    intent.putExtra("companyid", companyId);
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                Toast.makeText(this, getString(R.string.ask_question_success), Toast.LENGTH_SHORT).show();
                // finish runs 200 ms after the toast is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 200);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                switch (action) {
                    case "POST_PHOTO_MULTI_SELECTED":
                        // The list is cleared first, so every album item then goes through the
                        // append branch and starts out as a map holding only a path. Every
                        // selected photo is uploaded again, including ones uploaded earlier.
                        photoList.clear();
                        for (int i = 0; i < BitmapUtils.albumItems.size(); i++) {
                            String path = BitmapUtils.albumItems.get(i).getPath();
                            if (i < photoList.size()) {
                                HashMap<String, Object> p = photoList.get(i);
                                String pathInList = (String)p.get("path");
                                if (path != null && !path.equals(pathInList)) {
                                    p.put("path", path);
                                    photoList.set(i, p);
                                }
                            } else {
                                HashMap<String, Object> p = new HashMap<>();
                                p.put("path", path);
                                photoList.add(p);
                            }
                            // Replies can arrive in any order. onUploadResult matches them back to
                            // entries by path.
                            uploadImage(path);
                        }
                        refreshImageViews();
                        break;
                }
            }
        }
    };

    /**
     * The image is decoded scaled against 1080x1920, and its path travels URL-encoded in the
     * query. The reply comes back as what 1. If decoding or encoding throws, no request is sent
     * and the entry is marked failed.
     */
    private void uploadImage(String path) {
        try {
            Bitmap bitmap = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
            String params = "path=" + URLEncoder.encode(path, "UTF-8");
            String url = ApiUrls.buildApiUrl("/forum/img_upload.php", params);
            RequestManager.getInstance().uploadImage(url, 1, handler, bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            markUploadFailed(path);
        }
    }

    // 1 表示已点击发布，等待图片全部上传完成后再提交
    private int pendingSubmit = 0;
    /**
     * On ret 0 a toast is shown. On ret 0 or an unreadable reply, which may name no photo, every
     * entry still without a photoid is marked failed, and a deferred publish is released. On
     * success, every entry whose path equals the reply's path gets the photoid, so duplicate paths
     * share one id.
     */
    private void onUploadResult(String response) {
        String failMsg = getString(R.string.upload_img_fail);
        try {
            JSONObject jsonObject = new JSONObject(response);
            int ret = jsonObject.getInt("ret");
            if (ret == 0) {
                Toast.makeText(this, failMsg, Toast.LENGTH_SHORT).show();
                markUploadFailed(null);
                return;
            }
            // A success reply must carry both path and photoid. If either is missing, the catch
            // fails every entry still without an id.
            String path = jsonObject.getString("path");
            String photoid = jsonObject.getString("photoid");
            // With photos at paths A, A and B, a reply for A sets the same photoid on both A
            // entries.
            for (int i = 0; i < photoList.size(); i++) {
                HashMap<String,Object> p = photoList.get(i);
                if (path.equals(p.get("path"))) {
                    p.put("photoid", photoid);
                    photoList.set(i, p);
                }
            }
            // pendingSubmit is cleared only after the submit is sent. When no publish is waiting,
            // the id is just stored for later.
            if (allPhotosUploaded() && pendingSubmit == 1) {
                String photoIds = joinPhotoIds();
                submitQuestion(photoIds);
                pendingSubmit = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            markUploadFailed(null);
        }
    }

    /**
     * An empty list counts as all uploaded.
     */
    private boolean allPhotosUploaded() {
        boolean success = true;
        for (int i = 0; i < photoList.size(); i++) {
            HashMap<String, Object> p = photoList.get(i);
            if (!p.containsKey("photoid")) {
                success = false;
                break;
            }
        }
        return success;
    }

    /**
     * Only entries that are marked failed and still have no photoid count as blocking.
     */
    private boolean hasFailedUpload() {
        for (HashMap<String, Object> p : photoList) {
            if (p.containsKey("failed") && !p.containsKey("photoid")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the entry with this path failed, or with a null path every entry still without a
     * photoid, and releases a deferred publish.
     */
    private void markUploadFailed(String path) {
        for (HashMap<String, Object> p : photoList) {
            // A null path matches every entry without a photoid. Otherwise every entry with an
            // equal path is marked.
            if (path == null ? !p.containsKey("photoid") : path.equals(p.get("path"))) {
                p.put("failed", true);
            }
        }
        // The dialog and button are restored only when a publish was waiting. Otherwise the mark
        // is left for hasFailedUpload on the next tap.
        if (pendingSubmit == 1) {
            pendingSubmit = 0;
            dismissUploadDialog();
            publishButton.setEnabled(true);
            publishButton.setClickable(true);
        }
    }

    /**
     * Callers check allPhotosUploaded first, so every entry has an id. Ids 7 and 9 join to "7,9".
     */
    private String joinPhotoIds() {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < photoList.size(); i++) {
            HashMap<String, Object> p = photoList.get(i);
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(p.get("photoid"));
        }
        return ids.toString();
    }

    private UploadProgressDialog uploadDialog;
    private void showUploadDialog() {
        // Each publish creates a new dialog. dismissUploadDialog nulls it, so a second dismiss
        // does nothing.
        uploadDialog =
                new UploadProgressDialog(this, getString(R.string.uploading), R.drawable.upload_anim, R.style.dialog);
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
     * Tiles are 80dp square on an 85dp pitch, four per row. At density 2, i = 5 gives row 1,
     * column 1, with top and left margins of 170 px.
     */
    private void refreshImageViews() {
        float density = getResources().getDisplayMetrics().density;
        int rowIndex = 0;
        int colIndex = 0;
        int dH = (int)(80.0F * density);
        float dMarginY = 85.0F * density;
        float dMarginX = dMarginY;

        imageContainer.removeAllViews();
        for (int i = 0; i < photoList.size(); i++) {
            // The view is inflated with no parent, so its layout params are set explicitly below.
            View itemView = LayoutInflater.from(AskQuestionNextActivity.this).inflate(R.layout.item_img_add, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dH, dH);
            rowIndex = i / 4;
            colIndex = i % 4;
            params.topMargin = ((int)(dMarginY * rowIndex));
            params.leftMargin = ((int)(dMarginX * colIndex));
            itemView.setLayoutParams(params);
            final ImageView imgView = (ImageView) itemView.findViewById(R.id.img);
            ImageView imgDelete = (ImageView) itemView.findViewById(R.id.delete);
            HashMap<String, Object> p = photoList.get(i);
            try {
                // Each thumbnail is decoded scaled against 300x300. If decoding throws, the tile
                // stays blank.
                imgView
                        .setImageBitmap(BitmapUtils.loadSampledBitmap((String) p.get("path"), 300, 300));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // position is captured when the tile is built. Every delete rebuilds all tiles, so the
            // captured indexes stay in step with photoList.
            final int position = i;
            imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    photoList.remove(position);
                    // The matching album item is removed as well, keeping albumItems aligned with
                    // photoList. Camera shots also lower BitmapUtils.selectedCount.
                    if (BitmapUtils.albumItems.get(position) != null) {
                        if (BitmapUtils.albumItems.get(position).isCamera())
                            BitmapUtils.selectedCount--;
                        BitmapUtils.albumItems.remove(position);
                    }
                    refreshImageViews();
                }
            });
            imageContainer.addView(itemView);
        }
        addFooterView();
    }

    /**
     * The add tile goes in the slot after the last photo. With 3 photos it sits at row 0, column
     * 3; with 4 it sits at row 1, column 0.
     */
    private void addFooterView() {
        View footerView = LayoutInflater.from(AskQuestionNextActivity.this).inflate(R.layout.footer_add_pic, null);
        float density = getResources().getDisplayMetrics().density;
        int dH = (int)(80.0F * density);
        float dMarginY = 85.0F * density;
        float dMarginX = dMarginY;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dH, dH);
        int rowIndex = photoList.size() / 4;
        int colIndex = photoList.size() % 4;
        params.topMargin = ((int)(dMarginY * rowIndex));
        params.leftMargin = ((int)(dMarginX * colIndex));
        footerView.setLayoutParams(params);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AskQuestionNextActivity.this, AlbumActivity.class);
                // The picker is told to allow at most 3 photos.
                int maxNum = 3;
                intent.putExtra("maxNum", maxNum);
                startActivity(intent);
            }
        });
        imageContainer.addView(footerView);
    }

    /**
     * Holds the activity weakly, so a reply that arrives after the activity has been collected is
     * dropped.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<AskQuestionNextActivity> activityRef;

        public ActivityHandler(AskQuestionNextActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            // Messages with what 0 carry publish replies and what 1 carries upload replies. Other
            // codes are ignored.
            switch (msg.what) {
                case 0:
                    activityRef.get().handleAskResult((String)msg.obj);
                    break;
                case 1:
                    activityRef.get().onUploadResult((String)msg.obj);
                    break;
            }
        }
    }

    private ActivityHandler handler = new ActivityHandler(this);
}
