/*
 * Lets the user pick photos from the device's image buckets in a three-column grid, with a camera
 * tile as the header. The selection lives in the static BitmapUtils.albumItems, which drives the
 * button labels and the preview. onCreate reads maxNum, builds the views, requests storage and
 * camera permissions on Android M and later (or loads at once), and registers a local receiver for
 * three actions: bucket chosen, selection finished, and one photo toggled. A camera shot is
 * written to a timestamped file whose path survives recreation through saved state, then opened in
 * PhotoPreviewActivity.
 */
package com.vallelin.work.activity.general;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.custom.BucketPopupWindow;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.custom.MyRecyclerView;
import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.model.IBucket;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.MediaAlbumLoader;
import com.vallelin.work.util.SpaceItemDecoration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class AlbumActivity extends BaseActivity {
    /**
     * Replaced on each loadAlbums call. popupBuckets is the snapshot handed to the popup, and
     * BUCKET_SELECT positions index into it shifted by one.
     */
    public List<IBucket> bucketList = new ArrayList<>();
    private ArrayList<IAlbumItem> albumItems = new ArrayList<>();
    private ArrayList<IBucket> popupBuckets = new ArrayList<>();

    private HeaderFooterAdapter adapter;

    /**
     * Saved in onSaveInstanceState so the capture target is still known if the activity is
     * recreated while the camera app is in front.
     */
    private String cameraImagePath;

    /**
     * Null means the popup is closed; the all_pictures click toggles it on that basis.
     */
    private BucketPopupWindow bucketPopup = null;
    private TextView allPicturesText;

    private TextView okButton;
    private TextView previewButton;
    private View cameraItem;

    /**
     * 0 stands for the all-pictures entry; passed to the popup to mark the current choice.
     */
    private int selectedBucketIndex = 0;
    private int maxCount = 9;

    /**
     * Static, so it is shared by all instances and decoded again on each onCreate.
     */
    public static Bitmap placeholder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        if (savedInstanceState != null) {
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }
        placeholder = BitmapFactory.decodeResource(getResources(),
                R.drawable.no_pictures);
        // Both the hasExtra check and the getIntExtra default keep 9 when maxNum is absent.
        if (getIntent().hasExtra("maxNum")) {
            maxCount = getIntent().getIntExtra("maxNum", 9);
        }
        // Must run before setOkAndPreviewBt, which uses okButton and previewButton assigned here.
        initViews();

        setOkAndPreviewBt();

        //注册广播
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BUCKET_SELECT");
        intentFilter.addAction("POST_PHOTO_MULTI_SELECTED");
        intentFilter.addAction("PHOTO_MULTI_SELECT_CHANGE");
        // Paired with the unregister in onDestroy.
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onRestart() {
        // Labels are refreshed on return, since the preview screen may have changed the shared
        // selection.
        setOkAndPreviewBt();
        super.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cameraImagePath", cameraImagePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //注销接收器
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        //选完毕
        okButton = (TextView) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot broadcast again. This activity's own receiver
                // also gets the broadcast and calls finish, as do any other registered receivers.
                okButton.setEnabled(false);

                Intent intent = new Intent();
                intent.setAction("POST_PHOTO_MULTI_SELECTED");
                LocalBroadcastManager.getInstance(AlbumActivity.this).sendBroadcast(intent);
                finish();
            }
        });
        //所有图片 bucket_selector
        LinearLayout allPictures = (LinearLayout) findViewById(R.id.all_pictures);
        allPicturesText = (TextView) findViewById(R.id.all_pictures_text);
        allPictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bucketPopup == null) {
                    showBucketPopup();
                } else {
                    bucketPopup.dismiss();
                    bucketPopup = null;
                }
            }
        });
        //预览
        previewButton = (TextView) findViewById(R.id.preview);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AlbumActivity.this,
                        PhotoPreviewActivity.class);
                // Passes the shared selection, not the grid's albumItems.
                intent.putExtra("photoList", BitmapUtils.albumItems);
                intent.putExtra("maxNum", maxCount);
                startActivity(intent);
            }
        });

        MyRecyclerView rv_album = (MyRecyclerView) findViewById(R.id.rv_album);
        rv_album.setLayoutManager(new GridLayoutManager(this, 3));//每行3张照片
        // The wrapper shares albumItems with AlbumAdapter, so the receiver mutates that list and
        // then notifies the wrapper.
        adapter = new HeaderFooterAdapter(this, new AlbumAdapter(this, albumItems,maxCount));
        rv_album.setAdapter(adapter);

        //头部照相
        cameraItem = LayoutInflater.from(this).inflate(R.layout.item_album_camera, null);
        LinearLayout.LayoutParams headerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cameraItem.setLayoutParams(headerParam);
        cameraItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With maxCount 9 and nine photos already selected, this shows post_img_num with
                // {num} replaced by 9 and does not open the camera.
                if (BitmapUtils.albumItems.size() >= maxCount) {
                    String toast = getString(R.string.post_img_num).replace("{num}", String.valueOf(maxCount));
                    Toast.makeText(AlbumActivity.this, toast, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Storage is needed too, because the shot is written to external storage.
                if (helper.hasPermission(Manifest.permission.CAMERA) && helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    openCamera();
                } else {
                    Toast.makeText(AlbumActivity.this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                }
            }
        });
        adapter.addHeaderView(cameraItem);
        //设置相册格的间距
        int space = DensityUtil.dpToPx(this, 3);
        rv_album.addItemDecoration(new SpaceItemDecoration(space));

        // Runtime permissions exist only from M; on older versions they are granted at install, so
        // albums load directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestNeededPermissions();
        } else {
            loadAlbums();
        }
    }

    //取出摄像头得到的图片
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-enables the tile disabled in openCamera for every result, including a cancelled
        // capture.
        cameraItem.setClickable(true);
        cameraItem.setEnabled(true);
        if (resultCode == Activity.RESULT_OK) {
            // 1 is the request code openCamera uses.
            if (requestCode == 1) {
                if (!TextUtils.isEmpty(cameraImagePath)) {
                    ArrayList<IAlbumItem> list = new ArrayList<>();
                    IAlbumItem item = new IAlbumItem();
                    item.setPath(cameraImagePath);
                    item.setIsCamera(true);
                    list.add(item);
                    Intent intent = new Intent(this, PhotoPreviewActivity.class);
                    intent.putExtra("photoList", list);
                    intent.putExtra("camera", true);
                    intent.putExtra("maxNum", maxCount);
                    startActivity(intent);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Storage defaults to its current state and camera to denied, for permissions missing from
        // the result arrays.
        Bundle bundle = new Bundle();
        bundle.putInt(Manifest.permission.WRITE_EXTERNAL_STORAGE, helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        bundle.putInt(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        // Entries in the result override the defaults. If only CAMERA was requested, storage keeps
        // its current state, so an already granted storage permission still loads albums.
        for (int i = 0; i < permissions.length; i++) {
            bundle.putInt(permissions[i], grantResults[i]);
        }
        // Only storage decides; without it the screen closes. A camera denial shows up later, when
        // the tile is tapped.
        if (bundle.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadAlbums();
        } else {
            Toast.makeText(AlbumActivity.this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void requestNeededPermissions() {
        List<String> permissions = new ArrayList<>();
        // With storage already granted, albums load at once. Otherwise storage is requested only
        // when helper.shouldRequestPermission allows it, and the request is recorded.
        if (!helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (helper.shouldRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                helper.recordPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            loadAlbums();
        }
        if (!helper.hasPermission(Manifest.permission.CAMERA) && helper
                .shouldRequestPermission(Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
            helper.recordPermissionRequest(Manifest.permission.CAMERA);
        }
        if (permissions.size() > 0) {
            // onRequestPermissionsResult does not check request code 12.
            ActivityCompat.requestPermissions(AlbumActivity.this, permissions.toArray(new String[0]), 12);
        }
    }

    private void loadAlbums() {
        MediaAlbumLoader loader = MediaAlbumLoader.getInstance(this);

        loader.setLoadImages(true);
        loader.setLoadVideos(false);

        bucketList = loader.getBuckets(true);

        // Clearing first matters because loadAlbums can run twice: once here when storage is
        // already granted, and again from the permission result after a camera-only request.
        albumItems.clear();
        for (int i = 0; i < bucketList.size(); i++) {
            for (IAlbumItem item : bucketList.get(i).getItemList()) {
                if (!item.isVideo) {
                    albumItems.add(item);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    //open camera button is connected to this method
    private void openCamera() {
        // Disabled so repeated taps cannot launch the camera twice while it is opening;
        // onActivityResult restores it.
        cameraItem.setClickable(false);
        cameraItem.setEnabled(false);
        final Intent intent = new Intent(
                "android.media.action.IMAGE_CAPTURE");
        // Without an SD card the intent carries no output path and cameraImagePath is left
        // unchanged.
        if (AppUpdater.isSdCardAvailable()) {
            //Save image to sd card with the time stamp
            String cameraDir = Environment.getExternalStorageDirectory() + "/xiaobao/";
            File file = new File(cameraDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            String fileName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
            Random rand = new Random();
            // nextInt(999) adds 0 to 998 after the yyyyMMddHHmmss stamp, so shots within the same
            // second rarely collide.
            fileName += "_" + (rand.nextInt(999)) + ".jpg";
            cameraImagePath = cameraDir + fileName;

            file = new File(cameraImagePath);
            // Any existing file with the same name is deleted first.
            if (file.exists()) {
                file.delete();
            }

            intent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    CommonUtils.getFileUri(AlbumActivity.this, new File(
                            cameraImagePath)));
        }

        startActivityForResult(intent, 1);
    }

    /**
     * 显示文件夹选择组件
     */
    private void showBucketPopup() {
        // Snapshots bucketList; the receiver clears the snapshot after a bucket is chosen.
        popupBuckets.clear();
        popupBuckets.addAll(bucketList);
        RelativeLayout bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
        bucketPopup = new BucketPopupWindow(this, popupBuckets, selectedBucketIndex, bottomLayout);
    }

    public void setOkAndPreviewBt() {
        // Counts selections beyond BitmapUtils.selectedCount. With 5 selected, selectedCount 2,
        // maxCount 9 and BitmapUtils.maxCount 1, the labels read complete(3/6) and preview(3).
        int selectedNumber = BitmapUtils.albumItems.size() - BitmapUtils.selectedCount;
        String tempS;
        String tempP;
        if (selectedNumber == 0) {
            tempS = getString(R.string.complete);
            tempP = getString(R.string.preview);
        } else {
            tempS = getString(R.string.complete) + "(" + selectedNumber + "/" + (maxCount - BitmapUtils.selectedCount-BitmapUtils.maxCount) + ")";
            tempP = getString(R.string.preview) + "(" + selectedNumber + ")";
        }

        okButton.setText(tempS);
        previewButton.setText(tempP);
        // Enabling depends on the total selection size, not on selectedNumber.
        if (BitmapUtils.albumItems.size() > 0) {
            previewButton.setEnabled(true);
            okButton.setEnabled(true);
        } else {
            previewButton.setEnabled(false);
            okButton.setEnabled(false);
        }
    }

    /**
     * 广播接收器
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards the string switch below, which would throw on a null action.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // -1 when absent; only BUCKET_SELECT reads it.
            int position = intent.getIntExtra("position", -1);
            switch (intent.getAction()) {
                case "BUCKET_SELECT":
                    //刷新图片列表
                    albumItems.clear();
                    adapter.notifyDataSetChanged();

                    if (position == 0) { //选中了所有图片
                        allPicturesText.setText(getString(R.string.all_pictures));
                        //读取全部的附件
                        for (int i = 0; i < bucketList.size(); i++) {
                            for (IAlbumItem item : bucketList.get(i).getItemList()) {
                                // The all-pictures view keeps only items whose size is over 10240
                                // and under 10 * 1024 * 1024 = 10,485,760. A single bucket adds
                                // its items without this filter.
                                if (item.size > 10240 && item.size < 10 * 1024 * 1024) {
                                    albumItems.add(item);
                                }
                            }
                        }
                    } else { //选中单个相册
                        // Subtracts one because popup index 0 is the all-pictures entry. This
                        // depends on popupBuckets still holding the snapshot, which is cleared
                        // just below.
                        IBucket bucket = popupBuckets.get(position - 1);
                        allPicturesText.setText(bucket.getBucketName());
                        albumItems.addAll(bucket.getItemList());
                    }
                    adapter.notifyDataSetChanged();
                    //更新选中位置
                    selectedBucketIndex = position;
                    popupBuckets.clear();

                    if (bucketPopup != null) {
                        bucketPopup.dismiss();
                        bucketPopup = null;
                    }
                    break;
                case "POST_PHOTO_MULTI_SELECTED":
                    //点击完成按钮
                    finish();
                    break;
                case "PHOTO_MULTI_SELECT_CHANGE":
                    boolean isSelect = intent.getBooleanExtra("isSelected", false);
                    String path = intent.getStringExtra("path");
                    // Matches by path, and every matching entry is updated.
                    for (int i = 0; i < albumItems.size(); i++) {
                        if (TextUtils.equals(path, albumItems.get(i).path)) {
                            albumItems.get(i).setIsSelect(isSelect);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };
}
