/*
 * Scans QR codes from live camera preview frames or from an image picked from the gallery, then
 * turns the decoded text into an Intent for an in-app screen or for WebActivity. Each preview
 * frame goes from CameraManager to DecodeHandler as a decode message. decodeFrame decodes it on a
 * worker thread and posts success or failure back to the handler, which either passes the result
 * to handleResult or asks for the next frame, so scanning loops while the camera stays open.
 * surfaceReady records whether the preview surface exists, so each path that starts the camera
 * either starts it now or registers for surfaceCreated. handleResult starts the chosen screen and
 * finishes this activity.
 */
package com.vallelin.work.activity.zxing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.ask.AnswerDetailActivity;
import com.vallelin.work.activity.ask.QuestionDetailActivity;
import com.vallelin.work.activity.forum.PostDetailActivity;
import com.vallelin.work.activity.job.JobDetailActivity;
import com.vallelin.work.activity.job.JobInfoActivity;
import com.vallelin.work.activity.job.JobTypeActivity;
import com.vallelin.work.activity.job.PaybillActivity;
import com.vallelin.work.activity.job.ReturnfeeDateActivity;
import com.vallelin.work.activity.my.MyOrderActivity;
import com.vallelin.work.activity.my.MyPackageActivity;
import com.vallelin.work.activity.oo.OODetailActivity;
import com.vallelin.work.activity.remark.CompanyRemarkActivity;
import com.vallelin.work.activity.remark.CompanyRemarkDetailActivity;
import com.vallelin.work.activity.store.StoreActivity;
import com.vallelin.work.activity.store.StoreDetailActivity;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.ViewfinderView;
import com.vallelin.work.custom.camera.CameraManager;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.PermissionHelper;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * Acts as its own SurfaceHolder callback, so it can learn when the preview surface appears or goes
 * away.
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * One reader is shared by the camera worker threads and the gallery thread. It is reset after
     * each camera decode attempt.
     */
    private QRCodeReader qrReader;
    /**
     * Filled in onCreate before any decode can run, and passed to every decode call.
     */
    private Hashtable<DecodeHintType, Object> decodeHints = new Hashtable<>();

    private CameraManager cameraManager;
    private ViewfinderView viewfinderView;

    /**
     * True only between surfaceCreated and surfaceDestroyed. It decides whether the preview can
     * open now or must wait for the surface callback.
     */
    private boolean surfaceReady;

    /**
     * Set on the main thread from the media store query and read by the gallery decode thread. If
     * the query returns no row, it keeps its previous value.
     */
    private String imagePath;

    /**
     * Created during activity construction, so it is bound to the main thread's Looper, and every
     * message it handles runs on the UI thread.
     */
    private DecodeHandler decodeHandler = new DecodeHandler(this);

    /**
     * Queued messages hold this handler. Because it holds the activity only weakly, pending decode
     * messages do not keep a finished activity alive.
     */
    private static class DecodeHandler extends Handler {

        private final WeakReference<CaptureActivity> activityRef;

        public DecodeHandler(CaptureActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            // The activity has been collected, so the message is dropped.
            if (activityRef.get() == null) return;

            switch (message.what) {
                case R.id.decode:
                    // obj carries the raw preview bytes and arg1/arg2 the frame width and height,
                    // matching decodeFrame's parameters.
                    activityRef.get().decodeFrame((byte[])message.obj, message.arg1, message.arg2);
                    break;
                case R.id.decode_succeeded:
                    Result result = (Result)message.obj;
                    // No new frame is requested here, so the scan loop ends once a code is found.
                    activityRef.get().handleResult(result);
                    break;
                case R.id.decode_failed:
                    // request the next preview frame while the camera is still open
                    if (activityRef.get().cameraManager.isOpen()) {
                        activityRef.get().cameraManager.requestPreviewFrame(activityRef.get().decodeHandler, R.id.decode);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_capture2);

        // Keeps the display on while the camera is aimed at a code.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        surfaceReady = false;

        cameraManager = new CameraManager(getApplication());

        // Limiting the formats to QR codes and fixing the character set applies to both the camera
        // and gallery decodes.
        decodeHints.put(DecodeHintType.CHARACTER_SET, "UTF8");
        decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);

        qrReader = new QRCodeReader();

        // 请求Camera权限
        PermissionHelper permissionHelper = new PermissionHelper(this);
        // Request code 12 is the one matched in onRequestPermissionsResult. There, once permission
        // is granted, the preview is started.
        if (!permissionHelper.hasPermission(android.Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 12);
        }

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        int width = getResources().getDisplayMetrics().widthPixels;
        // The square framing area is two thirds of the screen width. For example, a
        // 1080-pixel-wide screen gives a 720 by 720 rect.
        int side = width * 2 / 3;
        cameraManager.setFramingRect(side, side);
        SurfaceView surfaceView = (SurfaceView)findViewById(R.id.preview_view);
        SurfaceHolder holder = surfaceView.getHolder();
        // If the surface survived the pause, the camera can open at once. Otherwise the camera
        // waits for surfaceCreated.
        if (surfaceReady) {
            startPreview(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closing the camera makes isOpen false, so a late decode_failed message will not request
        // another frame.
        cameraManager.stopPreview();
        cameraManager.closeCamera();
        // If the surface never appeared, the callback added in onResume is detached, so a surface
        // created while paused cannot open the camera.
        if (!surfaceReady) {
            ((SurfaceView)findViewById(R.id.preview_view)).getHolder().removeCallback(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 12) {
            // On denial only a toast is shown, and no preview is started.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            } else {
                SurfaceView surfaceView = (SurfaceView)findViewById(R.id.preview_view);
                SurfaceHolder holder = surfaceView.getHolder();
                startPreview(holder);
                // Redraws the viewfinder overlay now that the camera has been opened.
                viewfinderView.invalidate();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void initViews() {
        ((IconTextView)findViewById(R.id.iv_pic)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releases the camera the same way onPause does before handing control to the
                // gallery picker.
                cameraManager.stopPreview();
                cameraManager.closeCamera();
                if (!surfaceReady) {
                    ((SurfaceView)findViewById(R.id.preview_view)).getHolder().removeCallback(CaptureActivity.this);
                }
                // Request code 0 is the value onActivityResult checks to recognise this pick.
                Intent picture = new Intent(Intent.ACTION_PICK, null);
                picture.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(picture, 0);
            }
        });
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        viewfinderView.setCameraManager(cameraManager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only successful results of the gallery pick are handled. Every result still reaches
            // super below.
            if (requestCode == 0) {
                if (data.getData() == null) {
                    return;
                }

                // Resolves the picked content URI to a file path through the "_data" column.
                Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        imagePath = cursor.getString(cursor.getColumnIndex("_data"));
                    }
                    cursor.close();
                }

                // Loading and decoding the image runs off the main thread. On success,
                // handleResult is called from this worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Requests a bitmap bounded by 1080 by 1920, so large photos are not
                            // decoded at full size.
                            Bitmap bmp = BitmapUtils.loadSampledBitmap(imagePath, 1080, 1920);
                            // One ARGB int per pixel in row order, with a stride equal to the
                            // width. For example, 720 by 1280 gives 921600 entries.
                            int[] pix = new int[bmp.getWidth() * bmp.getHeight()];
                            bmp.getPixels(pix, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
                            RGBLuminanceSource source = new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pix);
                            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                            Result result = qrReader.decode(binaryBitmap, decodeHints);

                            handleResult(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(CaptureActivity.this, getString(R.string.parse_qrcode_error), Toast.LENGTH_SHORT).show();

                                    SurfaceHolder holder = ((SurfaceView)findViewById(R.id.preview_view)).getHolder();
                                    // Makes the same choice as onResume: start now if the surface
                                    // exists, otherwise wait for surfaceCreated.
                                    if (surfaceReady) {
                                        startPreview(holder);
                                    } else {
                                        holder.addCallback(CaptureActivity.this);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The check on surfaceReady makes a repeated callback for an existing surface a no-op.
        if (holder == null) {
            return;
        }
        if (!surfaceReady) {
            surfaceReady = true;
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next onResume will register the callback and wait for a new surface instead of
        // opening the camera directly.
        surfaceReady = false;
    }

    /**
     * Starts one thread per frame. Only one frame is in flight at a time, because the next frame
     * is requested only after decode_failed arrives.
     */
    private void decodeFrame(final byte[] data, final int width, final int height) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Result rawResult = null;
                    PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
                    // A null source skips decoding and is reported as a failed frame.
                    if (source != null) {
                        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                        try {
                            rawResult = qrReader.decode(bitmap, decodeHints);
                        } catch (ReaderException re) {
                            // continue
                        } finally {
                            // Clears the shared reader's state after every attempt, whether it
                            // succeeded or not.
                            qrReader.reset();
                        }
                    }

                    if (rawResult != null) {
                        // Posting to decodeHandler moves the result back to the main thread.
                        Message message = Message.obtain(decodeHandler, R.id.decode_succeeded, rawResult);
                        message.sendToTarget();
                    } else {
                        Message message = Message.obtain(decodeHandler, R.id.decode_failed);
                        message.sendToTarget();
                    }
                } catch (Exception e) {
                    // Other exceptions are only logged. No message is sent, so no further frame is
                    // requested.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void startPreview(SurfaceHolder holder) {
        // Both guards let onResume, surfaceCreated and the permission callback call this freely: a
        // camera that is already open is not reopened.
        if (holder == null) return;

        if (cameraManager.isOpen()) return;

        try {
            cameraManager.openCamera(holder);
            cameraManager.startPreview();

            // Asks for only the first frame. Later frames are requested from the decode_failed
            // branch of DecodeHandler.
            cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the decoded text to an Intent. Recognised http or https links open matching in-app
     * screens, and anything unmatched falls back to WebActivity showing the raw text.
     */
    private void handleResult(Result rawResult) {
        String qrString = rawResult.getText();

        // Empty text is ignored and the activity stays open. For a camera result, no further frame
        // is requested.
        if (TextUtils.isEmpty(qrString)) return;

        Intent intent = null;

        // Only http and https text is parsed as a URL. Any other text goes straight to the
        // fallback below.
        if (qrString.startsWith("http://") || qrString.startsWith("https://")) {

            try {
                URL url = new URL(qrString);
                if (url.getHost().contains("")) {
                    if (TextUtils.equals("", url.getHost())) {
                        // Query values are looked up by name. A key that is absent gives null, and
                        // the empty check then skips that screen.
                        Map<String, String> params = CommonUtils.parseQuery(url.getQuery());
                        // Each path case builds an Intent only when its required parameter is
                        // present. For example, path "/store/detail.php" with query "storeid=5"
                        // opens StoreDetailActivity with storeid "5". An unmatched path leaves
                        // intent null.
                        switch (url.getPath()) {
                            case "":
                                String ooid = params.get("ooid");
                                if (!TextUtils.isEmpty(ooid)) {
                                    intent = new Intent(this, OODetailActivity.class);
                                    intent.putExtra("ooid", ooid);
                                }
                                break;
                            case "/store/list.php":
                                intent = new Intent(this, StoreActivity.class);
                                break;
                            case "/store/detail.php":
                                String storeid = params.get("storeid");
                                if (!TextUtils.isEmpty(storeid)) {
                                    intent = new Intent(this, StoreDetailActivity.class);
                                    intent.putExtra("storeid", storeid);
                                }
                                break;
                            case "/user/package.php":
                                String packageId = params.get("packageid");
                                if (!TextUtils.isEmpty(packageId)) {
                                    intent = new Intent(this, MyPackageActivity.class);
                                    intent.putExtra("packageid", packageId);
                                }
                                break;
                            case "/user/job.php":
                                String action = params.get("action");
                                String storeid2 = params.get("storeid");
                                // No parameter is required here, so action and storeid may be
                                // passed on as null extras.
                                intent = new Intent(this, MyOrderActivity.class);
                                intent.putExtra("action", action);
                                intent.putExtra("storeid", storeid2);
                                break;
                            case "/job/detail.php": {
                                String jobid = params.get("jobid");
                                if (!TextUtils.isEmpty(jobid)) {
                                    intent = new Intent(this, JobDetailActivity.class);
                                    intent.putExtra("jobid", jobid);
                                }
                                break;
                            }
                            case "/job/info.php": {
                                String jobid = params.get("jobid");
                                String type = params.get("type");
                                // Requires both jobid and type. Type "pay" opens PaybillActivity
                                // and every other type opens JobInfoActivity, and both receive
                                // jobid and type.
                                if (!TextUtils.isEmpty(jobid) && type != null && !TextUtils.isEmpty(type)) {
                                    intent = new Intent(this, JobInfoActivity.class);
                                    if (TextUtils.equals("pay", type)) {
                                        intent = new Intent(this, PaybillActivity.class);
                                    }
                                    intent.putExtra("jobid", jobid);
                                    intent.putExtra("type", type);
                                    String typeStr = null;
                                    // A label is added only for the six listed types. For example,
                                    // "room" adds the job_room string as typeStr, while an unknown
                                    // type adds no typeStr.
                                    switch (type) {
                                        case "entry":
                                            typeStr = getString(R.string.job_entry);
                                            break;
                                        case "intro":
                                            typeStr = getString(R.string.job_intro);
                                            break;
                                        case "room":
                                            typeStr = getString(R.string.job_room);
                                            break;
                                        case "eat":
                                            typeStr = getString(R.string.job_eat);
                                            break;
                                        case "welfare":
                                            typeStr = getString(R.string.job_welfare);
                                            break;
                                        case "leave":
                                            typeStr = getString(R.string.job_leave);
                                            break;
                                    }
                                    if (typeStr != null) {
                                        intent.putExtra("typeStr", typeStr);
                                    }
                                }
                                break;
                            }
                            case "/job/type.php": {
                                String type = params.get("type");
                                // Requires type. Only the four listed types add a typedesc extra.
                                if (type != null && !TextUtils.isEmpty(type)) {
                                    intent = new Intent(this, JobTypeActivity.class);
                                    intent.putExtra("type", type);
                                    String typedesc = null;
                                    switch (type) {
                                        case "highpay":
                                            typedesc = "";
                                            break;
                                        case "subsidy":
                                            typedesc = "";
                                            break;
                                        case "temp":
                                            typedesc = "";
                                            break;
                                        case "free":
                                            typedesc = "";
                                            break;
                                    }
                                    if (typedesc != null) {
                                        intent.putExtra("typedesc", typedesc);
                                    }
                                }
                                break;
                            }
                            case "/job/returnfee_date.php": {
                                // Opens without parameters, whatever query the URL carries.
                                intent = new Intent(this, ReturnfeeDateActivity.class);
                                break;
                            }
                            case "/job/remark.php": {
                                String companyId = params.get("companyid");
                                if (!TextUtils.isEmpty(companyId)) {
                                    intent = new Intent(this, CompanyRemarkActivity.class);
                                    intent.putExtra("companyid", companyId);
                                }
                                break;
                            }
                            case "/job/remark_detail.php": {
                                String remarkId = params.get("remarkid");
                                if (!TextUtils.isEmpty(remarkId)) {
                                    intent = new Intent(this, CompanyRemarkDetailActivity.class);
                                    intent.putExtra("remarkid", remarkId);
                                }
                                break;
                            }
                            case "/forum/detail.php": {
                                String postId = params.get("postid");
                                if (!TextUtils.isEmpty(postId)) {
                                    intent = new Intent(this, PostDetailActivity.class);
                                    intent.putExtra("postid", postId);
                                }
                                break;
                            }
                            case "/ask/question_detail.php": {
                                String questionId = params.get("questionid");
                                if (!TextUtils.isEmpty(questionId)) {
                                    intent = new Intent(this, QuestionDetailActivity.class);
                                    intent.putExtra("questionid", questionId);
                                }
                                break;
                            }
                            case "/ask/answer_detail.php": {
                                String answerId = params.get("answerid");
                                if (!TextUtils.isEmpty(answerId)) {
                                    intent = new Intent(this, AnswerDetailActivity.class);
                                    intent.putExtra("answerid", answerId);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    intent = new Intent(this, WebActivity.class);
                    intent.putExtra("url", qrString);
                }
            } catch (Exception e) {
                // A malformed URL is only logged. intent stays null, so the text fallback below is
                // used.
                e.printStackTrace();
            }
        }

        if (intent == null) {
            // Passing the text as "content" makes WebActivity show it escaped as plain text rather
            // than load it.
            intent = new Intent(this, WebActivity.class);
            intent.putExtra("content", qrString);
        }

        startActivity(intent);
        // Finishing means Back from the opened screen skips the scanner.
        finish();
    }
}
