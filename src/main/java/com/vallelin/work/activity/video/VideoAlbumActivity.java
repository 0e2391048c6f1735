/*
 * Shows the device's media in a three-column grid. MediaAlbumLoader loads it as buckets, whose
 * items are merged and sorted newest first. Tapping the bucket bar opens a BucketPopupWindow, and
 * the choice comes back as a BUCKET_SELECT local broadcast that refills the grid. Selection state
 * lives in BitmapUtils.albumItems and BitmapUtils.selectedCount: PHOTO_MULTI_SELECT_CHANGE
 * broadcasts update the grid's flags, and updateButtons turns that state into button counts. On
 * Android M and later, loading waits for write storage permission; VIDEO_SELECTED or
 * POST_PHOTO_MULTI_SELECTED closes the screen.
 */
package com.vallelin.work.activity.video;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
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
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.MediaAlbumLoader;
import com.vallelin.work.util.PermissionHelper;
import com.vallelin.work.util.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoAlbumActivity extends BaseActivity{
    private TextView bucketText;
    private TextView okButton;
    private TextView previewButton;
    /**
     * Buckets as returned by the loader. Popup position 0 stands for all of them together.
     */
    public List<IBucket> buckets = new ArrayList<>();
    private ArrayList<IAlbumItem> items = new ArrayList<>();
    /**
     * Copy of buckets made each time the popup opens and emptied after a choice. BUCKET_SELECT
     * reads it at position minus one.
     */
    private ArrayList<IBucket> bucketList = new ArrayList<>();
    private HeaderFooterAdapter adapter;
    /**
     * Non-null while the popup is treated as open; the bucket bar click uses it as a toggle.
     */
    private BucketPopupWindow bucketPopup = null;
    /**
     * The last chosen popup position, passed to the next popup that is built.
     */
    private int bucketPosition = 0;
    /**
     * Public and static, and decoded again from the no_pictures drawable on every onCreate.
     */
    public static Bitmap placeholderBitmap;
    private boolean showVideo;
    private boolean showImage;
    /**
     * Default limit of 9, replaced only when the intent has "maxNum". It is passed to AlbumAdapter
     * inside initViews, so it is read before that call.
     */
    private int maxCount = 9;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        placeholderBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.no_pictures);
        showVideo=getIntent().getBooleanExtra("showVideo",true);
        showImage=getIntent().getBooleanExtra("showImage",true);
        if(getIntent().hasExtra("maxNum")){
            maxCount=getIntent().getIntExtra("maxNum",9);
        }
        initViews();
        // updateButtons uses okButton and previewButton, which initViews assigns.
        updateButtons();
        if(!showImage){
            okButton.setVisibility(View.GONE);
            previewButton.setVisibility(View.GONE);
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("BUCKET_SELECT");
        filter.addAction("VIDEO_SELECTED");
        filter.addAction("POST_PHOTO_MULTI_SELECTED");
        filter.addAction("PHOTO_MULTI_SELECT_CHANGE");
        localBroadcastManager.registerReceiver(actionReceiver, filter);
    }

    @Override
    protected void onRestart() {
        // Recomputes the counts on return to this screen, because the shared BitmapUtils selection
        // may have changed in between.
        updateButtons();
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
    }

    private void initViews() {
        okButton = (TextView) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(BitmapUtils.albumItems.size()==0){
                    return;
                }
                // Once disabled, a second tap cannot send another broadcast. This broadcast also
                // reaches this activity's own receiver, which calls finish for it too.
                okButton.setEnabled(false);
                Intent intent = new Intent();
                intent.setAction("POST_PHOTO_MULTI_SELECTED");
                LocalBroadcastManager.getInstance(VideoAlbumActivity.this).sendBroadcast(intent);
                VideoAlbumActivity.this.finish();
            }
        });
        LinearLayout allPictures = (LinearLayout) findViewById(R.id.all_pictures);
        bucketText = (TextView) findViewById(R.id.all_pictures_text);
        allPictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null popup field opens a new popup; otherwise the current one is dismissed and
                // the field cleared.
                if (bucketPopup == null)
                    showBucketPopup();
                else{
                    bucketPopup.dismiss();
                    bucketPopup = null;
                }
            }
        });
        previewButton = (TextView) findViewById(R.id.preview);
        previewButton.setVisibility(View.GONE);
        MyRecyclerView itemListView = (MyRecyclerView) findViewById(R.id.rv_album);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        itemListView.setLayoutManager(gridLayoutManager);
        AlbumAdapter albumAdapter = new AlbumAdapter(this, items,maxCount);
        adapter = new HeaderFooterAdapter(this, albumAdapter);
        itemListView.setAdapter(adapter);
        int spaceInPixels = DensityUtil.dpToPx(this, 3.0F);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(spaceInPixels);
        itemListView.addItemDecoration(spaceItemDecoration);
        // Below Android M, no runtime check is made and the albums load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            loadAlbums();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Bundle bundle = new Bundle();
        // Defaults to PERMISSION_DENIED. A result that lacks this permission,
        // such as a cancelled request, therefore counts as denied.
        bundle.putInt(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        // Each returned permission overwrites the default with its real result. permissions and
        // grantResults are read in step by index.
        for (int i = 0; i < permissions.length; i++) {
            bundle.putInt(permissions[i], grantResults[i]);
        }
        if (bundle.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadAlbums();
        } else {
            Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
            this.finish();
        }
    }

    private void checkPermissions() {
        PermissionHelper permissionHelper = new PermissionHelper(this);
        List<String> permissions = new ArrayList<>();
        // There are three outcomes. If the permission is held, albums load at once. If it can be
        // requested, it is asked for with code 12 and loading happens in
        // onRequestPermissionsResult. Otherwise the screen shows a toast and closes.
        if (!permissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the permission is missing and shouldRequest is false, the screen is handled
            // as denied.
            if (permissionHelper.shouldRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionHelper.recordPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                Toast.makeText(this, getString(R.string.permission_denied), Toast.LENGTH_SHORT).show();
                this.finish();
            }
        } else {
            loadAlbums();
        }
        if (permissions.size() > 0) {
            ActivityCompat.requestPermissions(
                    this, permissions.toArray(new String[0]),
                    12);
        }
    }

    private void loadAlbums() {
        MediaAlbumLoader albumLoader = MediaAlbumLoader.getInstance(this);
        albumLoader.setLoadVideos(showVideo);
        albumLoader.setLoadImages(showImage);
        buckets = albumLoader.getBuckets(true);
        // The grid list is cleared and refilled in place because AlbumAdapter holds this same list
        // object.
        items.clear();
        for (int i = 0; i < buckets.size(); i++) {
            // The items of all buckets, joined together, form the "all pictures" view.
            items.addAll(buckets.get(i).getItemList());
        }
        sortItems();
        adapter.notifyDataSetChanged();
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;
            // Defaults to -1 when the extra is missing; only BUCKET_SELECT uses it.
            int position = intent.getIntExtra("position", -1);
            switch (intent.getAction()) {
                case "BUCKET_SELECT":
                    items.clear();
                    adapter.notifyDataSetChanged();
                    // Position 0 is the all-pictures entry. Any other position maps to bucketList
                    // one lower; for example, position 3 reads index 2.
                    if (position == 0) {
                        bucketText.setText(getString(R.string.all_pictures));
                        for (int i = 0; i < buckets.size(); i++) {
                            items.addAll(buckets.get(i).getItemList());
                        }
                    } else {
                        IBucket bucket = bucketList.get(position - 1);
                        bucketText.setText(bucket.getBucketName());
                        items.addAll(bucket.getItemList());
                    }
                    sortItems();
                    adapter.notifyDataSetChanged();
                    bucketPosition = position;
                    // Because the list is cleared here, a later BUCKET_SELECT above 0 relies on
                    // showBucketPopup refilling it first.
                    bucketList.clear();
                    if (bucketPopup != null) {
                        bucketPopup.dismiss();
                        bucketPopup = null;
                    }
                    break;
                case "VIDEO_SELECTED":
                case "POST_PHOTO_MULTI_SELECTED":
                    finish();
                    break;
                case "PHOTO_MULTI_SELECT_CHANGE":
                    boolean isSelect = intent.getBooleanExtra("isSelect", false);
                    String path = intent.getStringExtra("path");
                    for(int i = 0; i < items.size();i++){
                        // Items are matched by path, and every item with that path gets the new
                        // flag. The sort and the refresh then redraw the grid.
                        if(TextUtils.equals(path,items.get(i).path)){
                            items.get(i).setIsSelect(isSelect);
                        }
                    }
                    sortItems();
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    private void showBucketPopup() {
        bucketList.clear();
        bucketList.addAll(buckets);
        RelativeLayout layoutBottom = (RelativeLayout) findViewById(R.id.layout_bottom);
        bucketPopup = new BucketPopupWindow(this, bucketList,
                bucketPosition, layoutBottom);
    }

    private void sortItems() {
        // Sorts newest first by getTime. Collections.sort is stable, so items with equal times
        // keep their current order.
        Collections.sort(items, new Comparator() {

            @Override
            public int compare(Object a, Object b) {
                return compareByTimeDesc((IAlbumItem) a, (IAlbumItem) b);
            }

            public int compareByTimeDesc(IAlbumItem a, IAlbumItem b) {
                // Comparing b to a reverses the natural order; for example, times 100 and 200 put
                // the 200 item first.
                return Long.valueOf(b.getTime()).compareTo(
                        (Long.valueOf(a.getTime())));
            }
        });
    }

    public void updateButtons(){
        String completeButText;
        String preText;
        // The selection count shown here is the shared list size minus BitmapUtils.selectedCount.
        int selectCount=BitmapUtils.albumItems.size()-BitmapUtils.selectedCount;
        if(selectCount==0){
            completeButText=getString(R.string.complete);
            preText=getString(R.string.preview);
        }else{
            // The label reads "(count/limit)". For example, with 3 shared items, selectedCount 1,
            // maxCount 9 and BitmapUtils.maxCount 0, it shows "(2/8)".
            completeButText=getString(R.string.complete)+"("+selectCount+"/"+(maxCount-BitmapUtils.selectedCount-BitmapUtils.maxCount)+")";
            preText=getString(R.string.preview)+"("+selectCount+")";
        }
        okButton.setText(completeButText);
        previewButton.setText(preText);
        // Both buttons follow the shared list size, not selectCount. With 1 item and selectedCount
        // 1, selectCount is 0, yet both buttons stay enabled.
        if(BitmapUtils.albumItems.size()>0){
            previewButton.setEnabled(true);
            okButton.setEnabled(true);
        }else{
            previewButton.setEnabled(false);
            okButton.setEnabled(false);
        }
    }
}
