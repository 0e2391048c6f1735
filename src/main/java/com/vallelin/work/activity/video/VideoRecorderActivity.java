/*
 * A full-screen camera screen where a short tap saves the latest preview frame as a photo and a
 * hold of more than 300 ms records an MP4 video of up to 15 seconds. The SurfaceHolder callbacks
 * open the chosen camera and start a preview sized for the selected 4:3 or 1:1 ratio, and each
 * preview frame is turned into a rotated bitmap kept for the photo path. On touch down a delayed
 * RecordStartRunnable prepares and starts the MediaRecorder on a worker thread, and on release the
 * recorder is released or a photo is captured. The recording and readyToRecord flags, together
 * with locks on the activity, order recorder start and release across threads. The check button
 * hands the photo or video path, plus the company and topic extras, to a preview screen, and album
 * picks arriving as local broadcasts do the same.
 */
package com.vallelin.work.activity.video;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.custom.CircleProgressBar;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.PermissionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives raw preview frames through Camera.PreviewCallback and surface lifecycle events through
 * SurfaceHolder.Callback.
 */
public class VideoRecorderActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Both IDs are filled by findCameras and stay 0 if no camera with that facing is found.
     * Because they are static, every instance of this activity shares them.
     */
    private static int frontCameraId;
    private static int backCameraId;

    // Views
    private SurfaceView previewSurface;
    private TextView tipText;
    private LinearLayout menuLayout, deleteLayout, albumLayout;
    private TextView recordButton;
    private ImageView checkButton, ratioButton;
    /**
     * Filled by updateProgress as seconds * 360 / 15, so half of a 15 s take gives 180.
     */
    private CircleProgressBar recordProgress;

    // Camera
    private Camera camera;
    /**
     * Volatile because the UI thread writes it and the recorder start thread reads it. It is set
     * once a hold passes 300 ms and cleared on release, on pause, and when prepareRecorder fails.
     */
    private volatile boolean recording = false;
    /**
     * Non-null only between a successful prepareRecorder and the next releaseRecorder. A failed
     * prepare leaves it null, and the start thread checks for that.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Preview and video sizes are reset to 0 and chosen again on each startPreview call. Width is
     * the long side in the sensor's landscape orientation.
     */
    private int screenWidth, previewWidth, previewHeight, videoWidth, videoHeight;
    /**
     * Holds the most recent preview frame, rotated to portrait and mirrored for the front camera.
     * It is replaced on every frame, and capturePhoto saves whatever is held at that moment.
     */
    private Bitmap frameBitmap;
    /**
     * When the check button is pressed, a non-empty photoPath takes precedence over videoPath in
     * deciding which preview screen opens.
     */
    private String videoPath, photoPath;

    // Intent Data
    private boolean videoEnabled, imageEnabled;
    /**
     * These are not read here; they are forwarded unchanged to whichever preview screen is opened.
     */
    private String companyId, companyName, topicId, topicName;

    // Record Progress
    private Timer recordTimer;
    private long recordStartTime;
    /**
     * The Handler binds to the looper of the thread that constructs the activity, which is the
     * main thread. Its progress updates and the delayed recordStarter therefore run on the UI
     * thread.
     */
    private RecordProgressHandler progressHandler = new RecordProgressHandler(this);

    // State
    private volatile boolean readyToRecord = true;
    /**
     * Toggled only between "4:3" and "1:1" by the ratio button, and compared by value in
     * startPreview.
     */
    private String aspectRatio = "4:3";
    private boolean useBackCamera = true;

    // Permission
    PermissionHelper permissionHelper = new PermissionHelper(this);
    /**
     * Posted 300 ms after touch down and removed on release, so a tap released within 300 ms
     * cancels it before it runs.
     */
    private RecordStartRunnable recordStarter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);

        // Keeps the screen awake so a hold-to-record gesture is not interrupted by the display
        // timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Without a camera feature, the activity closes and the rest of setup is skipped.
        if (!isCameraSupported(this)) {
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Setup continues without waiting for the answer. If any of the three permissions is
            // refused, onRequestPermissionsResult closes the activity.
            checkAndRequestPermissions();
        }

        // Both modes default to enabled when the caller passes no extra. "recorder" gates
        // hold-to-record and "capture" gates tap-to-photo.
        videoEnabled = getIntent().getBooleanExtra("recorder", true);
        imageEnabled = getIntent().getBooleanExtra("capture", true);

        companyId = getIntent().getStringExtra("companyid");
        companyName = getIntent().getStringExtra("companyname");
        topicId = getIntent().getStringExtra("topicid");
        topicName = getIntent().getStringExtra("topicname");
        // Screen width in pixels sizes the preview surface and is the upper bound on the height of
        // the preview and video sizes.
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Must run before any surface callback reaches startPreview, which opens the camera by
        // these IDs.
        findCameras();

        initViews();

        // 开始录制
        recordStarter = new RecordStartRunnable();

        // 注册广播
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, getIntentFilter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and removing in onPause ties the camera to the foreground. Surface
        // creation or change then opens the camera through startPreview.
        previewSurface.getHolder().addCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        previewSurface.getHolder().removeCallback(this);
        // The recorder is released before the camera because releaseRecorder relocks the camera
        // when one is still open. Clearing recording makes a start thread that has not yet entered
        // its lock return without preparing.
        releaseRecorder();
        releaseCamera();

        recording = false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both release methods do nothing when their fields are already null, so repeating them
        // after onPause has no effect.
        releaseRecorder();
        releaseCamera();

        if (recordTimer != null) {
            // Stops the 40 ms ticks so no more progress messages are queued for a destroyed
            // activity.
            recordTimer.cancel();
            recordTimer = null;
        }

        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }

        // 注销广播
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Removes the last recorded video file before leaving, so an unsent take is not kept.
            deleteTempVideo();
            finish();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Bundle bundle = new Bundle();
        // PERMISSION_DENIED is the default, so any of the three permissions missing from this
        // result counts as not granted and closes the activity.
        bundle.putInt(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        bundle.putInt(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        bundle.putInt(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);

        // Each result overwrites the default for its permission name. A permission absent from the
        // arrays keeps PERMISSION_DENIED.
        for (int i = 0; i < permissions.length; i++) {
            bundle.putInt(permissions[i], grantResults[i]);
        }

        // The three checks run in order, and the first refused permission shows a toast and closes
        // the screen.
        if (bundle.getInt(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (bundle.getInt(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (bundle.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    /**
     * 从相册选中视频或照片后跳转到预览界面
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts without an action, since the switch below cannot match them.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case "VIDEO_SELECTED":
                    // 跳转到预览界面
                    Intent videoIntent = new Intent(VideoRecorderActivity.this, VideoPreviewActivity.class);
                    // The chosen file arrives in the "path" extra, and "album" tells the preview
                    // screen the video came from the album rather than the camera.
                    videoIntent.putExtra("videoPath", intent.getStringExtra("path"));
                    videoIntent.putExtra("album", true);

                    videoIntent.putExtra("companyid", companyId);
                    videoIntent.putExtra("companyname", companyName);
                    videoIntent.putExtra("topicid", topicId);
                    videoIntent.putExtra("topicname", topicName);

                    startActivity(videoIntent);
                    finish();
                    break;
                case "POST_PHOTO_MULTI_SELECTED":
                    // 跳转到预览界面
                    Intent photoIntent = new Intent(VideoRecorderActivity.this, VPhotoPreviewActivity.class);

                    photoIntent.putExtra("companyid", companyId);
                    photoIntent.putExtra("companyname", companyName);
                    photoIntent.putExtra("topicid", topicId);
                    photoIntent.putExtra("topicname", topicName);
                    startActivity(photoIntent);
                    finish();
                    break;
            }
        }
    };

    private IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // These action strings must match the case labels in broadcastReceiver.onReceive, or
        // selections are ignored.
        intentFilter.addAction("VIDEO_SELECTED");
        intentFilter.addAction("POST_PHOTO_MULTI_SELECTED");
        return intentFilter;
    }

    // 检查并请求相机、录音和存储权限
    private void checkAndRequestPermissions() {
        List<String> deniedList = new ArrayList<>();

        deniedList.clear();
        if (!permissionHelper.hasPermission(Manifest.permission.CAMERA)) {
            deniedList.add(Manifest.permission.CAMERA);
        }

        if (!permissionHelper.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            deniedList.add(Manifest.permission.RECORD_AUDIO);
        }

        if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            deniedList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Asks only for the permissions that are missing; nothing is requested when all three are
        // already held.
        if (deniedList.size() > 0) {
            ActivityCompat.requestPermissions(
                    this, deniedList.toArray(new String[0]), 12);
        }
    }

    private void initViews() {
        previewSurface = findViewById(R.id.preview);
        // Starts in the default 4:3 shape: a 1080-pixel-wide screen gives a 1080 x 1440 surface.
        previewSurface.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenWidth * 4 / 3));

        menuLayout = findViewById(R.id.layout_menu);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteTempVideo();
                finish();
            }
        });

        ratioButton = findViewById(R.id.ratio);
        ratioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is released and the callback removed before the relayout. Re-adding
                // the callback afterwards lets startPreview reopen the camera with sizes chosen
                // for the new ratio.
                releaseCamera();
                previewSurface.getHolder().removeCallback(VideoRecorderActivity.this);
                previewSurface.setVisibility(View.INVISIBLE);

                switch (aspectRatio) {
                    case "4:3":
                        ratioButton.setImageResource(R.drawable.video_ratio_1_1);
                        aspectRatio = "1:1";
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenWidth);
                        // Centers the square inside the 4:3 area. For width 1080 the 4:3 area is
                        // 1440 tall, and (1440 - 1080) / 2 = 180 = 1080 / 6.
                        layoutParams.topMargin = screenWidth / 6;

                        previewSurface.setLayoutParams(layoutParams);
                        break;
                    case "1:1":
                        ratioButton.setImageResource(R.drawable.video_ratio_4_3);
                        aspectRatio = "4:3";
                        layoutParams = new RelativeLayout.LayoutParams(screenWidth, screenWidth * 4 / 3);
                        layoutParams.topMargin = 0;

                        previewSurface.setLayoutParams(layoutParams);
                        break;
                }

                previewSurface.setVisibility(View.VISIBLE);
                previewSurface.getHolder().addCallback(VideoRecorderActivity.this);
            }
        });

        ImageView sideButton = findViewById(R.id.side);
        sideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        tipText = findViewById(R.id.tip);
        // When photos are off the tip asks for a tap, when video is off it asks for a
        // press-and-hold, and otherwise it describes both.
        if (!videoEnabled) {
            tipText.setText(getString(R.string.click_photo));
        } else if (!imageEnabled) {
            tipText.setText(getString(R.string.press_video));
        } else {
            tipText.setText(getString(R.string.click_photo_press_video));
        }

        recordProgress = findViewById(R.id.recordProgress);
        recordProgress.setVisibility(View.INVISIBLE);

        recordButton = findViewById(R.id.record);
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the gesture so ACTION_UP and ACTION_CANCEL reach this
                // listener. The listener runs only while the button is enabled, so disabling it
                // after a take blocks new presses until the delete dialog re-enables it.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        deleteLayout.setVisibility(View.GONE);
                        checkButton.setVisibility(View.INVISIBLE);
                        // Cleared on every press, and set again once a hold passes 300 ms.
                        recording = false;

                        if (videoEnabled) {
                            // With video off no starter is posted, so releasing the button always
                            // takes the photo branch when photos are allowed.
                            progressHandler.postDelayed(recordStarter, 300);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        onRecordButtonReleased();
                        break;
                }
                return true;
            }
        });

        deleteLayout = findViewById(R.id.layout_delete);
        deleteLayout.setVisibility(View.GONE);

        albumLayout = findViewById(R.id.layout_album);
        albumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoRecorderActivity.this, VideoAlbumActivity.class);
                // Tells the album which media kinds to offer. A selection returns through the
                // VIDEO_SELECTED or POST_PHOTO_MULTI_SELECTED broadcast.
                intent.putExtra("showVideo", videoEnabled);
                intent.putExtra("showImage", imageEnabled);
                startActivity(intent);
            }
        });

        // 相册预览
        ImageView albumPreview = findViewById(R.id.album_preview);
        // Shows the most recently modified image by sorting on DATE_MODIFIED descending and
        // decoding the first row's file at full size. Nothing is shown if there are no images or
        // the query returns null.
        String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc");
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                albumPreview.setImageBitmap(BitmapFactory.decodeFile(cursor.getString(columnIndex)));
            }
            cursor.close();
        }

        // 录制完成
        checkButton = findViewById(R.id.check);
        // Hidden until a photo or video exists; capturePhoto and the record release make it
        // visible.
        checkButton.setVisibility(View.INVISIBLE);

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // A photo is added to the shared BitmapUtils.albumItems list as a camera item
                // before opening the photo preview with capture=true. Otherwise the recorded
                // videoPath goes to the video preview.
                if (!TextUtils.isEmpty(photoPath)) {
                    IAlbumItem item = new IAlbumItem();
                    item.setPath(photoPath);
                    item.setIsCamera(true);
                    BitmapUtils.albumItems.add(item);

                    intent = new Intent(VideoRecorderActivity.this, VPhotoPreviewActivity.class);
                    intent.putExtra("capture", true);

                    intent.putExtra("companyid", companyId);
                    intent.putExtra("companyname", companyName);
                    intent.putExtra("topicid", topicId);
                    intent.putExtra("topicname", topicName);

                } else {
                    intent = new Intent(VideoRecorderActivity.this, VideoPreviewActivity.class);
                    intent.putExtra("videoPath", videoPath);

                    intent.putExtra("companyid", companyId);
                    intent.putExtra("companyname", companyName);
                    intent.putExtra("topicid", topicId);
                    intent.putExtra("topicname", topicName);
                }

                startActivity(intent);
                finish();
            }
        });
    }

    private void startPreview(SurfaceHolder holder) {
        // Returns early on a null holder and when the camera cannot be opened, leaving no preview
        // running.
        if (holder == null) {
            return;
        }

        // The camera is opened only when none is held, so switching cameras or ratios must release
        // it first for a new ID or size to apply. Orientation 90 shows the landscape sensor
        // upright in portrait.
        if (camera == null) {
            camera = openCamera(useBackCamera ? backCameraId : frontCameraId);
            if (camera == null) {
                return;
            }
            camera.setDisplayOrientation(90);
            camera.setPreviewCallbackWithBuffer(this);
        }

        try {
            videoWidth = videoHeight = previewWidth = previewHeight = 0;
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();

            // Takes the first reported size no taller than the screen width whose ratio matches,
            // using integer cross-multiplication. For 4:3, 1280 x 960 passes because 1280 * 3 =
            // 3840 = 960 * 4. List order decides the winner, not size.
            for (Camera.Size size : supportedSizes) {
                if (size.height <= screenWidth) {
                    if ((size.width * 3 == size.height * 4 && "4:3".equals(aspectRatio)) || (size.width == size.height && "1:1".equals(aspectRatio))) {
                        previewWidth = size.width;
                        previewHeight = size.height;
                        break;
                    }
                }
            }
            // No match keeps the camera's current preview size.
            if (previewWidth == 0) {
                previewWidth = parameters.getPreviewSize().width;
                previewHeight = parameters.getPreviewSize().height;
            }
            parameters.setPreviewSize(previewWidth, previewHeight);

            // Null when the camera has no separate video output; video then takes the preview sizes.
            if (parameters.getSupportedVideoSizes() != null) {
                supportedSizes = parameters.getSupportedVideoSizes();
            }

            // Repeats the same rule for the recording size. If nothing matches, the camera's
            // preferred preview size for video is used.
            for (Camera.Size size : supportedSizes) {
                if (size.height <= screenWidth) {
                    if ((size.width * 3 == size.height * 4 && "4:3".equals(aspectRatio)) || (size.width == size.height && "1:1".equals(aspectRatio))) {
                        videoWidth = size.width;
                        videoHeight = size.height;
                        break;
                    }
                }
            }
            if (videoWidth == 0) {
                videoWidth = parameters.getPreferredPreviewSizeForVideo().width;
                videoHeight = parameters.getPreferredPreviewSizeForVideo().height;
            }

            // Continuous video focus is set only where the camera lists it; otherwise the default
            // focus mode stays.
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            camera.setParameters(parameters);


            // NV21 uses 12 bits per pixel, so 1280 x 960 needs 1280 * 960 * 12 / 8 = 1,843,200
            // bytes. The single buffer is handed back in onPreviewFrame so frames keep arriving.
            int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            byte[] buffer = new byte[bufferSize];
            camera.addCallbackBuffer(buffer);

            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void switchCamera() {
        // Release must come first, since startPreview opens a camera only when the field is null.
        // The flag flip then picks the other ID.
        releaseCamera();
        useBackCamera = !useBackCamera;
        startPreview(previewSurface.getHolder());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder == null) {
            return;
        }
        // Runs startPreview again on every size change, reapplying the sizes for the current
        // ratio.
        startPreview(holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            return;
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Frees the camera as soon as the surface it draws to is gone; a new surface reopens it
        // through the callbacks.
        releaseCamera();
    }


    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The buffer is returned to the camera first so the next frame can be written while this
        // one is converted.
        if (data == null) {
            return;
        }

        if (this.camera != null) {
            this.camera.addCallbackBuffer(data);
        }

        // Converts the NV21 frame to a full-frame JPEG at quality 100, then decodes it as RGB_565
        // and rotates it by 90 to match the portrait display.
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 100, baos);
        byte[] rawImage = baos.toByteArray();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        frameBitmap = BitmapUtils.rotateBitmap(BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options), 90);

        if (!useBackCamera) {
            // Front camera frames are flipped by scaling y by -1 after the rotation.
            Matrix matrix = new Matrix();
            matrix.postScale(1.0f, -1.0f);
            frameBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight(), matrix, true);
        }
    }

    /**
     * 松开拍摄键时结束录制或拍照
     */
    private void onRecordButtonReleased() {
        // Cancels a pending start, so a tap shorter than 300 ms never starts recording.
        progressHandler.removeCallbacks(recordStarter);

        // recording is set when the hold passes 300 ms, before the recorder starts.
        if (recording) {
            shrinkRecordButton();
            recordButton.setBackgroundResource(R.drawable.shape_white_circle_border);

            recordProgress.setProgress(0);
            recordProgress.setVisibility(View.INVISIBLE);

            menuLayout.setVisibility(View.VISIBLE);
            deleteLayout.setVisibility(View.VISIBLE);
            checkButton.setVisibility(View.VISIBLE);
            // Stays disabled until the delete dialog is confirmed, so a second take cannot start
            // over the current one.
            recordButton.setEnabled(false);

            if (recordTimer != null) {
                recordTimer.cancel();
                recordTimer = null;
            }

            // Released off the UI thread under the activity lock, so it waits for a start thread
            // that is inside prepare or start. Setting readyToRecord afterwards lets the next take
            // begin.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (VideoRecorderActivity.this) {
                        releaseRecorder();
                        readyToRecord = true;
                    }
                }
            }).start();
            recording = false;
        } else if (imageEnabled) {
            // A tap without recording becomes a photo only when photos are enabled; otherwise the
            // release does nothing more.
            capturePhoto();
        }
    }

    private void deleteTempVideo() {
        try {
            // Deletes only the file at videoPath and ignores the result of delete; a saved photo
            // file stays.
            if (!TextUtils.isEmpty(videoPath)) {
                File file = new File(videoPath);
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirmDelete() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, getString(R.string.confirm_delete));
        confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // Restores the idle layout, restarts the preview stopped by capturePhoto, and
                // clears both paths so the check button has nothing to forward.
                deleteTempVideo();
                albumLayout.setVisibility(View.VISIBLE);
                deleteLayout.setVisibility(View.GONE);
                checkButton.setVisibility(View.INVISIBLE);
                tipText.setVisibility(View.VISIBLE);
                recordButton.setEnabled(true);
                camera.startPreview();

                videoPath = "";
                photoPath = "";
            }
        });

        confirmDialog.show();
    }

    /*
     * 拍摄照片
     */
    private void capturePhoto() {
        if (camera == null) {
            return;
        }
        // Stopping the preview freezes the displayed image on the captured moment. If no frame has
        // arrived yet, photoPath keeps its old value.
        camera.stopPreview();
        if (frameBitmap != null) {
            photoPath = BitmapUtils.savePhotoToAppDir(this, frameBitmap, null, null);
        }

        albumLayout.setVisibility(View.GONE);
        deleteLayout.setVisibility(View.VISIBLE);
        checkButton.setVisibility(View.VISIBLE);
        recordButton.setEnabled(false);
    }

    public void startRecordTimer() {
        // Elapsed time uses the monotonic boot clock, so wall-clock changes do not affect the
        // progress.
        recordStartTime = SystemClock.elapsedRealtime();
        recordTimer = new Timer();
        // Runs on the Timer's own thread every 40 ms, about 25 times a second. The Double boxed in
        // msg.obj reaches handleMessage, which unboxes it and calls updateProgress on the main
        // thread.
        recordTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                double seconds = (SystemClock.elapsedRealtime() - recordStartTime) / 1000.0f;

                Message msg = new Message();
                msg.what = 0;
                msg.obj = seconds;
                progressHandler.sendMessage(msg);
            }
        }, 0, 40);

    }

    public void updateProgress(double seconds) {
        // The ticks continue until the whole-second count passes 15, that is from 16 s on, and
        // then the timer cancels itself.
        if ((int) Math.floor(seconds) > 15) {
            if (recordTimer != null) {
                recordTimer.cancel();
                recordTimer = null;
            }
            return;
        }
        // Maps 15 s onto 360, so 7.5 s gives 7.5 * 360 / 15 = 180.
        recordProgress.setProgress((int) (seconds * 360 / 15.0));
    }

    public void enlargeRecordButton() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Grows both axes together to 1.333334 in 100 ms. shrinkRecordButton starts from that same
        // value, so the two must change together.
        ObjectAnimator objectAnimatorEnlargeX = ObjectAnimator.ofFloat(recordButton, "scaleX", 1.0f, 1.333334f);
        ObjectAnimator objectAnimatorEnlargeY = ObjectAnimator.ofFloat(recordButton, "scaleY", 1.0f, 1.333334f);

        animatorSet.setDuration(100);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(objectAnimatorEnlargeX).with(objectAnimatorEnlargeY);
        animatorSet.start();
    }

    public void shrinkRecordButton() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimatorShrinkX = ObjectAnimator.ofFloat(recordButton, "scaleX", 1.333334f, 1.0f);
        ObjectAnimator objectAnimatorShrinkY = ObjectAnimator.ofFloat(recordButton, "scaleY", 1.333334f, 1.0f);

        animatorSet.setDuration(100);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.play(objectAnimatorShrinkX).with(objectAnimatorShrinkY);
        animatorSet.start();
    }

    private void releaseRecorder() {
        if (mediaRecorder != null) {
            // reset comes before release. Relocking is needed because prepareRecorder unlocked the
            // camera for the recorder, and the app cannot use it again until it is locked.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;

            if (camera != null) {
                camera.lock();
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Setting the field to null makes the next startPreview open a fresh camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    private void prepareRecorder() {
        try {
            mediaRecorder = new MediaRecorder();

            // The camera must be unlocked before MediaRecorder can take it. Sources are set before
            // the output format, and encoders and sizes after it, as MediaRecorder requires.
            camera.unlock();
            mediaRecorder.setCamera(camera);

            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            mediaRecorder.setAudioSamplingRate(44100);
            // Audio runs at 131,072 bps and video at 3,145,728 bps, 30 fps, with the size chosen
            // in startPreview.
            mediaRecorder.setAudioEncodingBitRate(128 * 1024);
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoEncodingBitRate(3 * 1024 * 1024);

            // Tags the file with 90 for the back camera and 270 for the front so players show it
            // upright in portrait. Recording stops itself after 15,000 ms.
            mediaRecorder.setOrientationHint(useBackCamera ? 90 : 270);
            mediaRecorder.setMaxDuration(15 * 1000);
            mediaRecorder.setPreviewDisplay(previewSurface.getHolder().getSurface());

            // 删除上次的临时录制文件
            deleteTempVideo();
            // Any earlier take is deleted first, so only the newest recording file is kept.
            videoPath = createVideoFilePath();
            mediaRecorder.setOutputFile(videoPath);
            mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
        }
    }

    /**
     * 生成新的文件名
     */
    private String createVideoFilePath() {
        Date date = new Date();
        // Names the file from the current time to the second, as VID_<yyyyMMdd>_<HHmmss>.mp4.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        String filename = simpleDateFormat.format(date.getTime());

        File resultPath = new File(Environment.getExternalStorageDirectory(), "xiaobao/video");
        // Returns null if the folder under the external storage root cannot be created.
        if (!resultPath.exists()) {
            if (!resultPath.mkdirs()) {
                return null;
            }
        }

        return resultPath.getPath() + File.separator + "VID_" + filename + ".mp4";
    }

    /**
     * Runs on the main thread after a 300 ms hold. It switches the UI to recording mode and sets
     * recording, then starts the recorder from a worker thread.
     */
    private class RecordStartRunnable implements Runnable {
        @Override
        public void run() {
            enlargeRecordButton();

            recordButton.setBackgroundResource(R.drawable.shape_white_circle_border2);
            recordProgress.setProgress(0);
            recordProgress.setVisibility(View.VISIBLE);
            menuLayout.setVisibility(View.INVISIBLE);
            tipText.setVisibility(View.INVISIBLE);
            albumLayout.setVisibility(View.GONE);
            recording = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 100 ms until the previous recorder's release thread has
                    // finished.
                    while (!readyToRecord) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (VideoRecorderActivity.this) {
                        // Checked again under the lock because the button may have been released
                        // while waiting; in that case nothing is started.
                        if (!recording) {
                            return;
                        }
                        prepareRecorder();
                        if (mediaRecorder == null) {
                            recording = false;
                            return;
                        }
                        mediaRecorder.start();
                        readyToRecord = false;
                    }
                    // The timer starts on the main thread, and only if the take was not released
                    // during startup.
                    progressHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (recording) {
                                startRecordTimer();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    protected void findCameras() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();


        // Walks every camera. If several share a facing, the last one seen wins, and an absent
        // facing keeps ID 0.
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i;
            } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i;
            }
        }
    }

    public static Camera openCamera(int id) {
        Camera result = null;
        try {
            // Camera.open throws when the camera is in use or unavailable. The exception is
            // printed, and null is returned so callers can skip the preview.
            result = Camera.open(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 判断设备是否支持相机
     */
    private boolean isCameraSupported(Context context) {
        // Checks the system feature flag for a camera.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }


    /**
     * Static with a weak reference, so queued progress messages do not keep a closed activity
     * alive. Messages arriving after it is collected are dropped.
     */
    private static class RecordProgressHandler extends Handler {
        private final WeakReference<VideoRecorderActivity> activityRef;

        public RecordProgressHandler(VideoRecorderActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }

            // Only what == 0 is handled, and its obj must be a Double holding elapsed seconds.
            if (msg.what == 0) {
                activityRef.get().updateProgress((double) msg.obj);
            }
        }
    }
}
