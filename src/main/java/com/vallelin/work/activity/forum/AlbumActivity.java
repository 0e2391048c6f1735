/*
 * Lets the user pick up to maxSelectNum images from device image buckets, or take a photo, in a
 * three-column grid with a camera header. Buckets come from AlbumHelper once storage permission is
 * held. The all-pictures view keeps only images between 10 KiB and 10 MiB. Local broadcasts
 * connect the bucket popup, selection changes and completion back to this activity. The shared
 * selection in Bimp sets the text and enabled state of the OK and preview buttons.
 */
package com.vallelin.work.activity.forum;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.custom.BucketPopup;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.custom.MyRecyclerViewAdapter;
import com.vallelin.work.model.ImageBucket;
import com.vallelin.work.model.ImageItem;
import com.vallelin.work.util.AlbumHelper;
import com.vallelin.work.util.Bimp;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.PermissionsChecker;
import com.vallelin.work.util.SpaceItemDecoration;
import com.vallelin.work.util.VersionManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class AlbumActivity extends Activity {

    /**
     * Replaced by initPhoto; stays empty until storage permission is granted, so the grid starts
     * empty in that case.
     */
    public List<ImageBucket> mContentList = new ArrayList<ImageBucket>();
    private MyRecyclerViewAdapter mAdapter;
    /**
     * Given to AlbumAdapter by reference, so each clear or add here followed by
     * notifyDataSetChanged redraws the grid.
     */
    private ArrayList<ImageItem> mDataList = new ArrayList<ImageItem>();
    /**
     * Filled only when the popup opens and emptied when a bucket is chosen; the receiver indexes
     * it with position - 1 because popup position 0 is all pictures.
     */
    private ArrayList<ImageBucket> mBucketList = new ArrayList<ImageBucket>();
    /**
     * Non-null exactly while the popup is open; the all-pictures bar uses it to toggle.
     */
    private BucketPopup mBucketPopup = null;
    public static Bitmap bitmap;
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int PERMISSIONS_REQUEST_CODE = 12;
    private TextView mAllText;
    private TextView mOkButton;
    private TextView mPreview;
    /**
     * Set by takePhoto before the camera starts and kept in instance state, because Android may
     * recreate this activity while the camera app is in front.
     */
    private String mPhotoPath;
    /**
     * Last popup choice, 0 being all pictures; handed to BucketPopup each time it opens.
     */
    private int mSelectPos = 0;
    private View mHeader;
    private int maxSelectNum = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        if (savedInstanceState != null) {
            mPhotoPath = savedInstanceState.getString("mPhotoPath");
        }
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_pictures);
        // Without the extra the default of 9 stays.
        if (getIntent().hasExtra("maxNum")) {
            maxSelectNum = getIntent().getIntExtra("maxNum", 9);
        }
        // init must come first: it assigns mOkButton and mPreview, which setOkAndPreviewBt writes
        // to.
        init();
        setOkAndPreviewBt();
        // Registered after init because the handlers use mAdapter and mAllText; onDestroy removes
        // it.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BUCKET_SELECT");
        intentFilter.addAction("POST_PHOTO_MULTI_SELECTED");
        intentFilter.addAction("POST_PHOTO_MULTI_SELECT_CHANGE");
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mPhotoPath", mPhotoPath);
    }

    @Override
    protected void onRestart() {
        // Refreshes the counts when the user returns from another activity, such as the preview
        // screen, that may have changed Bimp's selection.
        setOkAndPreviewBt();
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    private void init() {
        //列表全部完成按钮
        mOkButton = (TextView) findViewById(R.id.ok_button);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //防止重复点击完成按钮
                mOkButton.setEnabled(false);
                // This activity's own receiver also handles this action by finishing, and other
                // receivers registered for it get it too.
                Intent intent = new Intent();
                intent.setAction("POST_PHOTO_MULTI_SELECTED");
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AlbumActivity.this);
                localBroadcastManager.sendBroadcast(intent);
                finish();
            }
        });

        //选择图库
        LinearLayout allPic = (LinearLayout) findViewById(R.id.all_pictures);
        mAllText = (TextView) findViewById(R.id.all_pictures_text);
        allPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBucketPopup == null) {
                    showBucketPopup();
                } else {
                    mBucketPopup.dismiss();
                    mBucketPopup = null;
                }
            }
        });
        //底部预览按钮
        mPreview = (TextView) findViewById(R.id.preview);
        mPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlbumActivity.this, PhotoPreviewActivity.class);
                intent.putExtra("photoList", Bimp.tempSelectBitmap);
                intent.putExtra("maxNum", maxSelectNum);
                startActivity(intent);
            }
        });

        //检查动态权限
        if (Build.VERSION.SDK_INT >= 23) {
            permissionCheck();
        } else {
            initPhoto();
        }
        // Sizes must be strictly between 10240 and 10485760 bytes: a 2 MB image is kept, while a 5
        // KB one or one of exactly 10 KiB is dropped.
        mDataList.clear();
        for (int i = 0; i < mContentList.size(); i++) {
            for (ImageItem item : mContentList.get(i).getImageList()) {
                if (item.size > 10 * 1024 && item.size < 10 * 1024 * 1024) {
                    mDataList.add(item);
                }
            }
        }

        MyRecyclerView recyclerView = (MyRecyclerView) findViewById(R.id.rv_album);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // MyRecyclerViewAdapter wraps AlbumAdapter so the camera view can sit ahead of the image
        // cells.
        mAdapter = new MyRecyclerViewAdapter(this, new AlbumAdapter(this, mDataList, maxSelectNum));
        recyclerView.setAdapter(mAdapter);
        //添加相机header
        mHeader = LayoutInflater.from(this).inflate(R.layout.item_album_camera, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mHeader.setLayoutParams(layoutParams);
        mHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is offered only while the selection is below the limit, e.g. with a
                // limit of 9 and 9 chosen the toast shows 9 in place of {num}.
                if (Bimp.tempSelectBitmap.size() >= maxSelectNum) {
                    String numStr = getString(R.string.post_img_num).replace("{num}", String.valueOf(maxSelectNum));
                    Toast.makeText(AlbumActivity.this, numStr, Toast.LENGTH_SHORT).show();
                } else if (new PermissionsChecker(AlbumActivity.this).checkSelfPermission(Manifest.permission.CAMERA)) {
                    takePhoto();
                } else {
                    Toast.makeText(AlbumActivity.this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        mAdapter.addHeader(mHeader);
        //设置图片item的间隔
        int space = DisplayUtil.dip2px(this, 3);
        SpaceItemDecoration decoration = new SpaceItemDecoration(space);
        recyclerView.addItemDecoration(decoration);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-enables the header that takePhoto disabled, whatever the result, including a cancel.
        mHeader.setClickable(true);
        mHeader.setEnabled(true);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CAMERA_REQUEST_CODE:
                    // mPhotoPath is set only when takePhoto found storage available; otherwise
                    // nothing is previewed.
                    if (!TextUtils.isEmpty(mPhotoPath)) {
                        ArrayList<ImageItem> photoList = new ArrayList<>();
                        ImageItem photo = new ImageItem();
                        photo.setImagePath(mPhotoPath);
                        photo.setIsCamera(true);
                        photoList.add(photo);
                        Intent intent = new Intent(this, PhotoPreviewActivity.class);
                        intent.putExtra("photoList", photoList);
                        intent.putExtra("camera", true);
                        intent.putExtra("maxNum", maxSelectNum);
                        startActivity(intent);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permissions start at -1, the denied value, so one missing from the result arrays
        // reads as not granted.
        Map<String, Integer> perms = new HashMap<>();
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, -1);
        perms.put(Manifest.permission.CAMERA, -1);
        for (int i = 0; i < permissions.length; i++) {
            // grantResults runs parallel to permissions, index for index.
            perms.put(permissions[i], grantResults[i]);
        }
        // Only the storage grant triggers a reload with the same size filter; the camera grant
        // matters only when the header is tapped.
        if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initPhoto();
            mDataList.clear();
            for (int i = 0; i < mContentList.size(); i++) {
                for (ImageItem item : mContentList.get(i).getImageList()) {
                    if (item.size > 10 * 1024 && item.size < 10 * 1024 * 1024) {
                        mDataList.add(item);
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests only the permissions still missing, and loads photos at once when storage is
     * already granted.
     */
    private void permissionCheck() {
        PermissionsChecker checker = new PermissionsChecker(this);
        List<String> permissionsList = new ArrayList<>();
        if (!checker.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            initPhoto();
        }
        if (!checker.checkSelfPermission(Manifest.permission.CAMERA)) {
            permissionsList.add(Manifest.permission.CAMERA);
        }
        if (permissionsList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), PERMISSIONS_REQUEST_CODE);
        }
    }

    private void initPhoto() {
        // Initialised with the application context, and its bucket list replaces mContentList.
        AlbumHelper mHelper = AlbumHelper.getHelper();
        mHelper.init(MyApplication.getAppContext());
        mContentList = mHelper.getImagesBucketList(true);
    }

    private void takePhoto() {
        // Disabled until onActivityResult runs, so a second tap cannot launch the camera twice.
        mHeader.setClickable(false);
        mHeader.setEnabled(false);
        //调用系统的拍照功能
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //判断存储卡是否可用，存储照片文件
        if (VersionManager.isSDCardAvailable()) {
            // mkdir creates only this last folder level.
            String fileDir = Environment.getExternalStorageDirectory() + "/xiaobao/";
            File dirFile = new File(fileDir);
            if (!dirFile.exists()) {
                dirFile.mkdir();
            }
            SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
            String filename = timeStampFormat.format(new Date());
            Random rand = new Random();
            // nextInt(99) gives 0 to 98, so two shots within the same second usually get different
            // names.
            filename = filename + "_" + rand.nextInt(99) + ".jpg";
            mPhotoPath = fileDir + filename;
            File myCaptureFile = new File(mPhotoPath);
            // A file already at this path is removed before the camera writes the new photo there.
            if (myCaptureFile.exists()) {
                myCaptureFile.delete();
            }
            Uri uri = Uri.fromFile(new File(mPhotoPath));
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        // Started even without storage; then no output path is passed and onActivityResult
        // previews only when mPhotoPath is set.
        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
    }

    //显示图库下拉列表
    private void showBucketPopup() {
        // The popup list is filled from mContentList each time it opens. It is cleared before
        // each fill and when a folder is chosen.
        mBucketList.clear();
        for (int i = 0; i < mContentList.size(); i++) {
            mBucketList.add(mContentList.get(i));
        }
        RelativeLayout bottom = (RelativeLayout) findViewById(R.id.bottom_layout);
        // Receives the current selection and is placed using the bottom bar and its height.
        mBucketPopup = new BucketPopup(this, mBucketList, mSelectPos, bottom, 0, bottom.getHeight());
    }

    //接收图库选择及图片选择变化的广播
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //当前选择的文件夹位置
            int position = intent.getIntExtra("position", -1);
            // Unknown actions match no case below.
            switch (action) {
                case "BUCKET_SELECT":
                    // The grid is emptied and redrawn before refilling, and redrawn again after.
                    mDataList.clear();
                    mAdapter.notifyDataSetChanged();
                    // Position 0 rebuilds all pictures with the size filter; any other position
                    // shows one bucket unfiltered, e.g. position 3 shows the third entry of
                    // mBucketList.
                    if (position == 0) {
                        mAllText.setText(getString(R.string.all_pictures));
                        for (int j = 0; j < mContentList.size(); j++) {
                            for (ImageItem item : mContentList.get(j).getImageList()) {
                                if (item.size > 10 * 1024 && item.size < 10 * 1024 * 1024) {
                                    mDataList.add(item);
                                }
                            }
                        }
                    } else {
                        // mBucketList has entries only after showBucketPopup ran, so this index
                        // relies on the popup having been opened.
                        ImageBucket bucket = mBucketList.get(position - 1);
                        mAllText.setText(bucket.getBucketName());
                        for (ImageItem item : bucket.getImageList()) {
                            mDataList.add(item);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    mSelectPos = position;
                    mBucketList.clear();
                    if (mBucketPopup != null) {
                        mBucketPopup.dismiss();
                        mBucketPopup = null;
                    }
                    break;
                // Also sent by this activity's own OK button; finishing here closes the album from
                // either source.
                case "POST_PHOTO_MULTI_SELECTED":
                    finish();
                    break;
                case "POST_PHOTO_MULTI_SELECT_CHANGE":
                    boolean isSelect = intent.getBooleanExtra("isSelected", false);
                    String imagePath = intent.getStringExtra("imagePath");
                    // Every item with the matching path gets the new flag, so duplicate entries
                    // stay in step.
                    for (int j = 0; j < mDataList.size(); j++) {
                        ImageItem item = mDataList.get(j);
                        if (imagePath.equals(item.imagePath)) {
                            mDataList.get(j).setIsSelect(isSelect);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    //根据选择图片的数目，设置完成按钮和预览按钮的文字及可用状态
    public void setOkAndPreviewBt() {
        int size = Bimp.tempSelectBitmap.size() - Bimp.cameraSize;
        String okText, previewText;
        if (size == 0) {
            okText = getString(R.string.complete);
            previewText = getString(R.string.preview);
        } else {
            okText = getString(R.string.complete) + "(" + size + "/" + (maxSelectNum - Bimp.cameraSize - Bimp.netSize) + ")";
            previewText = getString(R.string.preview) + "(" + size + ")";
        }
        mOkButton.setText(okText);
        mPreview.setText(previewText);
        // Enabling uses the full selection including camera shots, so one camera photo alone gives
        // enabled buttons with no count in their text.
        if (Bimp.tempSelectBitmap.size() > 0) {
            mPreview.setEnabled(true);
            mOkButton.setEnabled(true);
        } else {
            mPreview.setEnabled(false);
            mOkButton.setEnabled(false);
        }
    }
}
