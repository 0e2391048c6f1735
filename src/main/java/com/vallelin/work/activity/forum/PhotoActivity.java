/*
 * Full-screen pager for a list of image URLs passed in the "imgList" extra, opening at the
 * "position" extra. A page counter shows "n/total", and an optional caption comes from the
 * "titleList" extra. Each page loads its image through Volley. A single tap closes the activity,
 * and moving the image turns off paging until the move ends. When the intent has a "copy" extra, a
 * long press offers to save the shown bitmap into the external Download folder as a JPEG. The
 * saved file is named after the last segment of the URL, and the media scanner is told about it.
 */
package com.vallelin.work.activity.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.custom.MatrixNetworkImageView;
import com.vallelin.work.custom.MyViewPager;
import com.vallelin.work.custom.SaveDialog;
import com.vallelin.work.util.MyImageLoader;
import com.vallelin.work.util.VersionManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class PhotoActivity extends BaseActivity {

    private MyViewPager mViewPager;
    /**
     * Starts empty, so the caption checks hide the title when no "titleList" extra was given.
     */
    ArrayList<String> titleList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        // Has to be set before initView, because the pager adapter created there reads mIntent for
        // the "copy" extra in instantiateItem.
        mIntent = getIntent();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private Intent mIntent;
    private TextView mTvOrder;
    private TextView mTvTitle;

    private void initView() {
        Intent intent = getIntent();
        int position = intent.getIntExtra("position", 0);
        ArrayList<String> imgList = intent.getStringArrayListExtra("imgList");
        // "imgList" is required: without it getStringArrayListExtra returns null and size()
        // throws.
        final int total = imgList.size();
        if (intent.hasExtra("titleList")) {
            titleList = intent.getStringArrayListExtra("titleList");
        }

        mViewPager = (MyViewPager) findViewById(R.id.photoViewPager);
        mViewPager.setAdapter(new SamplePagerAdapter(imgList, this));
        // The page listener is added only after this, so no callback fires for the first page. The
        // counter and caption are therefore filled in by hand just below.
        mViewPager.setCurrentItem(position);
        mTvOrder = (TextView) findViewById(R.id.order);
        mTvTitle = (TextView) findViewById(R.id.title);

        int order = position + 1;
        String orderLabel = order + "/" + total;
        mTvOrder.setText(orderLabel);

        // A caption shows only if titleList reaches this index and the entry is non-empty. For
        // example, with 2 titles and position 3 the title view is hidden.
        if (titleList.size() > position && !TextUtils.isEmpty(titleList.get(position))) {
            mTvTitle.setText(titleList.get(position));
            mTvTitle.setVisibility(View.VISIBLE);
        } else {
            mTvTitle.setText(null);
            mTvTitle.setVisibility(View.GONE);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int order = position + 1;
                String orderLabel = order + "/" + total;
                mTvOrder.setText(orderLabel);

                if (titleList.size() > position && !TextUtils.isEmpty(titleList.get(position))) {
                    mTvTitle.setText(titleList.get(position));
                    mTvTitle.setVisibility(View.VISIBLE);
                } else {
                    mTvTitle.setText(null);
                    mTvTitle.setVisibility(View.GONE);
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
     * 显示保存对话框
     *
     * @param bitmap
     * @param fileName
     */
    private void showSaveDialog(final Bitmap bitmap, final String fileName) {
        // The bitmap and file name are captured by the save listener, so the file is written only
        // if the user confirms.
        final SaveDialog saveDialog = new SaveDialog(this);
        saveDialog.setOnSaveClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is dismissed before the write starts.
                saveDialog.dismiss();
                saveFile(bitmap, fileName);
            }
        });
        saveDialog.show();
    }

    private void saveFile(Bitmap bitmap, String fileName) {
        // If no sd card
        if (!VersionManager.isSDCardAvailable()) {
            // The SD-card check runs before any path is built. If no card is available, the error
            // dialog shows and nothing is written.
            VersionManager.showSDCardErrorDialog(this);
            return;
        }

        try {
            String savePath = Environment.getExternalStorageDirectory() + "/Download/";
            // 判断目录是否存在
            File file = new File(savePath);
            if (!file.exists()) {
                // mkdir creates only the last directory level. Its result is not checked, so a
                // failure shows up as the exception caught below.
                file.mkdir();
            }
            File myCaptureFile = new File(savePath + fileName);
            // FileOutputStream truncates any existing file of the same name, so saving the same
            // URL twice overwrites it.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
            try {
                // Always encoded as JPEG at quality 90, whatever the source format or the
                // file-name extension.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                bos.flush();
            } finally {
                // The stream is closed in finally, so it is released even when compress or flush
                // throws.
                bos.close();
            }

            Toast.makeText(this, getString(R.string.save_photo_success), Toast.LENGTH_SHORT).show();

            // 通知图库图片更新
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(myCaptureFile);
            scanIntent.setData(uri);
            // The scan broadcast makes the new file appear in media browsers. It is sent only
            // after the file has been written and closed.
            sendBroadcast(scanIntent);
        } catch (Exception e) {
            // Any failure while saving, including the directory or stream errors, ends up here
            // with the failure toast.
            Toast.makeText(this, getString(R.string.save_photo_fail), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Inner class so each page can reach mIntent, mViewPager and showSaveDialog of the enclosing
     * activity.
     */
    class SamplePagerAdapter extends PagerAdapter {

        private ArrayList<String> mImageList;
        private Context mContext;

        public SamplePagerAdapter(ArrayList<String> imageList, Context context) {
            mImageList = imageList;
            mContext = context;
        }

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            // Inflated without a parent. The layout params are given explicitly when the view is
            // added to the container below.
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_photo, null);

            MatrixNetworkImageView photoView = (MatrixNetworkImageView) v.findViewById(R.id.photo);
            ImageLoader mImageLoader = MyImageLoader.getInstance().getImageLoader();
            photoView.setImageUrl(mImageList.get(position), mImageLoader);

            // Only the presence of "copy" is checked, never its value. Without it, long press does
            // nothing.
            if (mIntent.hasExtra("copy")) {
                photoView.setLongPressListener(new MatrixNetworkImageView.OnLongPressListener() {
                    @Override
                    public void onLongPress(View v) {
                        NetworkImageView imageView = ((NetworkImageView) v);
                        // Returns when the drawable isn't a BitmapDrawable, so no bitmap is taken
                        // from the view in that case.
                        if (!(imageView.getDrawable() instanceof BitmapDrawable)) {
                            return;
                        }
                        Bitmap cBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                        // The file name is the text after the last "/", so ".../a/b.jpg" gives
                        // "b.jpg". The limit of -1 keeps a trailing empty segment, so a URL ending
                        // in "/" yields an empty name.
                        String[] strs = mImageList.get(position).split("/", -1);
                        showSaveDialog(cBitmap, strs[strs.length - 1]);
                    }
                });
            }

            photoView.setOnSingleTapListener(new MatrixNetworkImageView.OnSingleTapListener() {
                @Override
                public void onSingleTap() {
                    finish();
                }
            });

            photoView.setOnMovingListener(new MatrixNetworkImageView.OnMovingListener() {
                @Override
                public void onMovingStart() {
                    // Paging stays off while the image is being moved, so the drag pans or zooms
                    // the image instead of switching pages. onMovingEnd turns it back on.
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
            // Identity check, since instantiateItem returns the page view itself as the key
            // object.
            return arg0 == arg1;
        }

    }

}
