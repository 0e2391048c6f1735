/*
 * Shows the user's job orders in three tabs and attaches a work-card photo to an order. A local
 * "ORDER_WORK_CARD" broadcast with an order id stores that id and opens a dialog to pick a gallery
 * image or take a camera photo. The result comes back in onActivityResult, is loaded into photo
 * and uploaded, and the reply on the handler shows a toast and sends "ORDER_WORK_CARD_COMPLETE".
 * Launching with action "selfhelp" and a store id asks for confirmation and sends a self-help
 * request whose reply message is shown. ordId and photoFile carry state between these steps and
 * are kept in saved state.
 */
package com.vallelin.work.activity.my;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseSupportActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ConfirmDialog;
import com.vallelin.work.custom.TabPagerAdapter;
import com.vallelin.work.util.AppUpdater;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.CommonUtils;
import com.vallelin.work.util.RequestManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyOrderActivity extends BaseSupportActivity {

    /**
     * Order the next upload belongs to. Each ORDER_WORK_CARD broadcast sets it, even to null or
     * empty, and uploadWorkCard puts it in the URL.
     */
    private String ordId;
    /**
     * Bitmap handed to the upload. It is replaced each time a pick or capture yields a non-empty
     * path.
     */
    private Bitmap photo;
    /**
     * takePhoto sets this file and request code 1 reads it back. It is kept in saved state.
     */
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_items);
        // Both values are restored only when a photo path was saved, matching onSaveInstanceState,
        // which writes them together. Without this, a camera result that arrives after recreation
        // would find photoFile null and be ignored.
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
            ordId = savedInstanceState.getString("ordId");
        }

        String storeId = getIntent().getStringExtra("storeid");
        // Confirmation is asked only when the action extra is exactly "selfhelp" and storeid is
        // non-empty. Because the same intent is read again, it is asked again whenever onCreate
        // runs with that intent.
        if (TextUtils.equals(getIntent().getStringExtra("action"), "selfhelp") && !TextUtils.isEmpty(storeId)) {
            confirmSelfHelp(storeId);
        }

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.my_job));

        String[] tabs = getResources().getStringArray(R.array.tabhost_my_job);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs_my_items);
        TabLayout.Tab tab1 = tabLayout.newTab();
        tabLayout.addTab(tab1.setText(tabs[0]));
        TabLayout.Tab tab2 = tabLayout.newTab();
        tabLayout.addTab(tab2.setText(tabs[1]));
        TabLayout.Tab tab3 = tabLayout.newTab();
        tabLayout.addTab(tab3.setText(tabs[2]));

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new OrderFragment());
        fragments.add(new InterviewFragment());
        fragments.add(new OrderRemarkFragment());

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager_my_items);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabs, fragments);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // "interview" wins when both extras are present; with neither, the first tab stays
        // selected.
        if (getIntent().hasExtra("interview")) {
            viewPager.setCurrentItem(1);
        } else if (getIntent().hasExtra("remark")) {
            viewPager.setCurrentItem(2);
        }

        // The receiver registered here is removed in onDestroy through the same
        // LocalBroadcastManager.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ORDER_WORK_CARD");
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ordId is saved only together with photoFile, so an order id from a broadcast before any
        // camera use is not kept.
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
            outState.putString("ordId", ordId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                case "ORDER_WORK_CARD":
                    // ordId is overwritten before the emptiness check, so an empty extra clears
                    // the previous id without opening the dialog.
                    ordId = intent.getStringExtra("ordid");
                    if (!TextUtils.isEmpty(ordId)) {
                        showPhotoDialog();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the gallery pick and 1 is the camera. They match the codes passed in
        // showPhotoDialog and takePhoto, and results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    try {
                        // The gallery's returned Uri is turned into a file path. An empty path
                        // skips the upload silently, and load failures are only printed.
                        String path = CommonUtils.getPathFromUri(this, data.getData());
                        if (!TextUtils.isEmpty(path)) {
                            // The bitmap is loaded with the 1080 and 1920 bounds and then uploaded
                            // for the current ordId.
                            photo = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
                            uploadWorkCard();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        // photoFile is null if takePhoto never ran in this instance and nothing
                        // was restored; the camera result is then dropped.
                        if (photoFile != null) {
                            String path = photoFile.getAbsolutePath();
                            if (!TextUtils.isEmpty(path)) {
                                photo = BitmapUtils.loadSampledBitmap(path, 1080, 1920);
                                uploadWorkCard();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("InflateParams")
    private void showPhotoDialog() {
        String[] cards = this.getResources().getStringArray(R.array.dialog_photo);
        String cancel = this.getString(R.string.cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.title_take_photo, null);
        builder.setCustomTitle(view);
        // Item 0 opens the gallery with request code 0 and item 1 starts the camera through
        // takePhoto; any other index does nothing.
        builder.setItems(cards, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When checkPermissions has to ask for a permission it returns false and the tap
                // is dropped, so the user has to choose again after answering.
                if (checkPermissions()) {
                    switch (which) {
                        case 0:
                            Intent intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            MyOrderActivity.this.startActivityForResult(intent, 0);
                            break;
                        case 1:
                            takePhoto();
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
        // The dialog closes on its cancel button, the back key or a touch outside. None of these
        // clears ordId.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Returns false whenever a request is sent with code 12, otherwise true. For example, if
     * storage is held and camera is missing and helper allows asking, only CAMERA is requested and
     * false is returned. If a permission is missing but helper.shouldRequestPermission returns
     * false, nothing is requested and true is returned.
     */
    private boolean checkPermissions() {
        List<String> permissions = new ArrayList<>();
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String camera = Manifest.permission.CAMERA;
        permissions.clear();
        if (!helper.hasPermission(write) && helper.shouldRequestPermission(write)) {
            permissions.add(write);
            // Each permission is recorded through helper before the system request is issued.
            helper.recordPermissionRequest(write);
        }
        if (!helper.hasPermission(camera) && helper.shouldRequestPermission(camera)) {
            permissions.add(camera);
            helper.recordPermissionRequest(camera);
        }
        if (permissions.size() > 0) {
            String[] permission = permissions.toArray(new String[0]);
            ActivityCompat.requestPermissions(this, permission, 12);
            return false;
        }
        return true;
    }

    private void takePhoto() {
        // Without external storage a toast is shown and photoFile keeps its previous value.
        if (!AppUpdater.isSdCardAvailable()) {
            Toast.makeText(this, getString(R.string.no_sd_card), Toast.LENGTH_SHORT).show();
            return;
        }
        // The same file name is used every time, so each capture overwrites the last one. The path
        // survives recreation through onSaveInstanceState.
        photoFile = new File(Environment.getExternalStorageDirectory(), "work_card.jpg");
        Uri fileUri = CommonUtils.getFileUri(this, photoFile);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the image to this Uri. The request code 1 branch reads it back from
        // photoFile and not from the returned intent.
        i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(i, 1);
    }

    private void uploadWorkCard() {
        // The value of ordId at call time decides which order the photo is sent for.
        String url = ApiUrls.buildApiUrl("/user/order_work_card.php", "ordid=" + ordId);
        // The reply returns on handler as what=1 and is passed to handleWorkCardUploadResult.
        RequestManager.getInstance().uploadImageKeepBitmap(url, 1, handler, photo);
    }

    private void handleWorkCardUploadResult(String response) {
        String success = getString(R.string.upload_work_card_success);
        String fail = getString(R.string.upload_work_card_fail);
        try {
            JSONObject result = new JSONObject(response);
            // getInt throws when "ret" is missing or not a number, and a non-JSON reply fails in
            // the constructor. Both go to the catch without any toast.
            int ret = result.getInt("ret");
            // Only ret 0 is treated as failure; any other value is shown as success.
            if (ret == 0) {
                Toast.makeText(this, fail, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, success, Toast.LENGTH_SHORT).show();
                // The completion broadcast is sent only with a non-empty ordId. photoid falls back
                // to 0 and photourl to an empty string when they are absent, as optInt and
                // optString do.
                if (!TextUtils.isEmpty(ordId)) {
                    Intent intent = new Intent();
                    intent.setAction("ORDER_WORK_CARD_COMPLETE");
                    intent.putExtra("ordid", ordId);
                    intent.putExtra("photoid", result.optInt("photoid"));
                    intent.putExtra("photourl", result.optString("photourl"));
                    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
                    broadcastManager.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with this during construction. The handler keeps only a weak reference, so queued
     * replies do not hold a finished activity.
     */
    private OrderHandler handler = new OrderHandler(this);

    private static class OrderHandler extends Handler {

        private final WeakReference<MyOrderActivity> activityRef;

        public OrderHandler(MyOrderActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after the activity has been collected are dropped.
            if (activityRef.get() == null) {
                return;
            }
            // 1 is the work-card upload, 2 the self-help answer.
            switch (msg.what) {
                case 1:
                    activityRef.get().handleWorkCardUploadResult((String) msg.obj);
                    break;
                case 2:
                    activityRef.get().handleSelfHelp((String) msg.obj);
                    break;
            }
        }
    }

    private void confirmSelfHelp(final String storeId) {
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.self_help_print));
        // Only confirming sends the request; dismissing the dialog does nothing.
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                requestSelfHelp(storeId);
            }
        });
        dialog.show();
    }

    private void requestSelfHelp(String storeId) {
        String query = "storeid=" + storeId;
        String url = ApiUrls.buildApiUrl("/user/selfhelp.php", query);
        // A GET carrying storeid, whose reply comes back on handler as what=2 and goes to
        // handleSelfHelp.
        RequestManager.getInstance().get(url, 2, handler);
    }

    /**
     * Shows the answer's msg, whatever its ret. "error" or bad JSON is only logged.
     */
    private void handleSelfHelp(String response) {
        try {
            String msg = new JSONObject(response).optString("msg");
            if (!TextUtils.isEmpty(msg)) {
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
