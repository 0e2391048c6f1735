/*
 * Previews local photos from the "photoList" extra and lets the user pick them into the shared
 * static selection list Bimp.tempSelectBitmap. The number of picks is capped by maxSelectNum,
 * which comes from the "maxNum" extra and defaults to 9. Each toggle updates the checkbox icon and
 * the "complete" button, then sends a local "POST_PHOTO_MULTI_SELECT_CHANGE" broadcast with the
 * image path. The OK button sends "POST_PHOTO_MULTI_SELECTED" and finishes. In camera mode the
 * first photo is added and counted in Bimp.cameraSize instead, and the bottom bar stays hidden. A
 * single tap on a photo toggles the head and bottom bars and full-screen mode.
 */
package com.vallelin.work.activity.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MatrixImageView;
import com.vallelin.work.custom.MyViewPager;
import com.vallelin.work.model.ImageItem;
import com.vallelin.work.util.Bimp;

import java.util.ArrayList;

public class PhotoPreviewActivity extends Activity{

    private MyViewPager mViewPager;
    private RelativeLayout mHead;
    private RelativeLayout mBottom;
    private TextView mOrder;
    private TextView mOkButton;
    private View decorView;
    /**
     * Index of the page being shown. It is updated in onPageSelected and read by the select
     * toggle, so the toggle always acts on the visible photo.
     */
    private int mPosition = 0;

    /**
     * 是否点击进来的是 相机
     */
    private boolean isCamera = false;
    /**
     * Background view whose alpha follows the bars: 0 when they are hidden, 1 when they are shown.
     */
    private View mBg;
    private int maxSelectNum = 9;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend over the whole screen, including the system bar areas.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        if (getIntent().hasExtra("maxNum")) {
            maxSelectNum = getIntent().getIntExtra("maxNum",9);
        }

        setContentView(R.layout.activity_photo_preview);

        // initView must run before setOkBt, because setOkBt uses mOkButton, which initView
        // assigns.
        initView();
        setOkBt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化视图控件
     */
    private void initView() {
        decorView = getWindow().getDecorView();
        mBg = findViewById(R.id.bg);
        mHead =  (RelativeLayout) findViewById(R.id.head);
        mBottom = (RelativeLayout) findViewById(R.id.bottom_layout);

        final Intent intent = getIntent();
        if (intent.hasExtra("position")) {
            mPosition = intent.getIntExtra("position", 0);
        }
        if(intent.hasExtra("camera")) {
            isCamera = intent.getBooleanExtra("camera",false);
        }
        // "photoList" is required: total and every page lookup use it, and a missing extra makes
        // size() throw on null.
        final ArrayList<ImageItem> photoList = intent.getParcelableArrayListExtra("photoList");
        final int total = photoList.size();
        mOrder = (TextView) findViewById(R.id.order);

        int order = mPosition + 1;
        String orderLabel = order + "/" + total;
        mOrder.setText(orderLabel);

        mOkButton = (TextView) findViewById(R.id.ok_button);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once, so further taps before finish() cannot add the camera photo or
                // broadcast again.
                mOkButton.setEnabled(false);
                if(isCamera) {
                    // In camera mode the first photo is added to the selection, and cameraSize
                    // counts it so setOkBt can leave it out of the picked total.
                    Bimp.cameraSize++;
                    Bimp.tempSelectBitmap.add(photoList.get(0));
                }
                Intent intent = new Intent();
                intent.setAction("POST_PHOTO_MULTI_SELECTED");
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PhotoPreviewActivity.this);
                localBroadcastManager.sendBroadcast(intent);
                PhotoPreviewActivity.this.finish();
            }
        });

        if(isCamera) {
            //如果点击进来的是拍照，就隐藏底部
            mBottom.setVisibility(View.INVISIBLE);
        }else{
            mBottom.setVisibility(View.VISIBLE);
        }

        LinearLayout select = (LinearLayout) findViewById(R.id.select);
        final IconTextView icon = (IconTextView) findViewById(R.id.icon);
        // The checkbox starts from whether the opening photo is already in the shared selection.
        if (Bimp.tempSelectBitmap.contains(photoList.get(mPosition))) {
            icon.setText(getString(R.string.ico_selected_box));
        }else {
            icon.setText(getString(R.string.ico_select_box));
        }

        select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (Bimp.tempSelectBitmap.contains(photoList.get(mPosition))) {
                    icon.setText(v.getContext().getString(R.string.ico_select_box));
                    Bimp.tempSelectBitmap.remove(photoList.get(mPosition));
                    intent.putExtra("isSelected",false);
                }else {
                    // The cap applies to the whole shared list, camera entries included. With
                    // maxSelectNum 9 and 9 entries, a toast replaces {num} with 9 and returns
                    // before anything changes or is broadcast.
                    if(Bimp.tempSelectBitmap.size() >= maxSelectNum ) {
                        String num = getString(R.string.post_img_num).replace("{num}", String.valueOf(maxSelectNum));
                        Toast.makeText(PhotoPreviewActivity.this, num, Toast.LENGTH_SHORT).show();
                        return;
                    }else{
                        icon.setText(v.getContext().getString(R.string.ico_selected_box));
                        Bimp.tempSelectBitmap.add(photoList.get(mPosition));
                        intent.putExtra("isSelected",true);
                    }
                }
                // The button label and enabled state are refreshed after every accepted toggle.
                setOkBt();
                intent.setAction("POST_PHOTO_MULTI_SELECT_CHANGE");
                // The image path of the toggled photo is put in the broadcast, together with the
                // isSelected flag set above.
                intent.putExtra("imagePath", photoList.get(mPosition).getImagePath());
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(PhotoPreviewActivity.this);
                localBroadcastManager.sendBroadcast(intent);
            }
        });

        mViewPager = (MyViewPager) findViewById(R.id.photoViewPager);
        mViewPager.setAdapter(new SamplePagerAdapter(photoList));
        mViewPager.setCurrentItem(mPosition);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                int order = mPosition + 1;
                String orderLabel = order + "/" + total;
                mOrder.setText(orderLabel);
                if (Bimp.tempSelectBitmap.contains(photoList.get(mPosition))) {
                    icon.setText(getString(R.string.ico_selected_box));
                }else {
                    icon.setText(getString(R.string.ico_select_box));
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * 更新完成选择图片大小
     */
    public void setOkBt() {
        String okStr = "";
        // Camera photos are left out of the picked count. Example: 4 entries with cameraSize 1
        // give 3.
        int selectNum =  Bimp.tempSelectBitmap.size() - Bimp.cameraSize;
        if(selectNum == 0 || isCamera) {
            okStr = getString(R.string.complete);
        }else{
            // The limit shown excludes camera and net entries. With maxSelectNum 9, cameraSize 1,
            // netSize 2 and 4 entries, the label is the complete text followed by "(3/6)".
            okStr = getString(R.string.complete) + "(" + selectNum + "/" + (maxSelectNum - Bimp.cameraSize -Bimp.netSize) + ")";
        }
        mOkButton.setText(okStr);
        // Enabled when the shared list has any entry or in camera mode, so camera entries alone
        // are enough to enable it.
        if(Bimp.tempSelectBitmap.size() <= 0 && !isCamera){
            mOkButton.setEnabled(false);
        }else{
            mOkButton.setEnabled(true);
        }
    }

    class SamplePagerAdapter extends PagerAdapter {

        private ArrayList<ImageItem> mPhotoList;

        public SamplePagerAdapter(ArrayList<ImageItem> photoList) {
            mPhotoList = photoList;
        }

        @Override
        public int getCount() {
            return mPhotoList.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            View v = LayoutInflater.from(container.getContext()).inflate(R.layout.item_photo2, null);
            MatrixImageView photoView = (MatrixImageView) v.findViewById(R.id.photo);
            try {
                // Decoding errors are only logged, and the page is still added without a bitmap.
                photoView.setImageBitmap(Bimp.revisionImageSize(mPhotoList.get(position).getImagePath(), 1080, 1920));
            } catch (Exception e) {
                e.printStackTrace();
            }
            photoView.setOnSingleTapListener(new MatrixImageView.OnSingleTapListener() {
                @Override
                public void onSingleTap() {
                    // Uses the non-short-circuit "|", so both visibilities are read. The bars
                    // count as shown if either one is visible.
                    boolean isClose = mHead.getVisibility() == View.VISIBLE | mBottom.getVisibility() == View.VISIBLE;
                    if(isClose) {
                        mHead.setVisibility(View.INVISIBLE);
                        mBottom.setVisibility(View.INVISIBLE);
                        // setSystemUiVisibility with these flags needs API 16, so older devices
                        // only toggle the bars.
                        if(Build.VERSION.SDK_INT >= 16) {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                        }
                        // The background fades out 200 ms after the bars are hidden, and the bars
                        // return 200 ms after the background is restored.
                        mBg.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mBg.setAlpha(0f);
                            }
                        }, 200);
                    }else{
                        mBg.setAlpha(1f);
                        if(Build.VERSION.SDK_INT >= 16){
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        }
                        mHead.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mHead.setVisibility(View.VISIBLE);
                                // The bottom bar stays hidden in camera mode, matching the
                                // INVISIBLE set in initView.
                                if(!isCamera) {
                                    mBottom.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 200);
                    }
                }
            });

            photoView.setOnMovingListener(new MatrixImageView.OnMovingListener() {
                @Override
                public void onMovingStart() {
                    // Paging stays off while the photo is being moved, so the gesture pans it
                    // rather than turning the page.
                    mViewPager.disablePaging();
                }

                @Override
                public void onMovingEnd() {
                    mViewPager.enablePaging();
                }
            });

            container.addView(v, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }
}
