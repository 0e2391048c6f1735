/*
 * Pages through the photos held in the static BitmapUtils.albumItems list, one full-screen image
 * per ViewPager page, with an "n/total" counter. The company and topic extras from the caller are
 * only stored here. When the next button is tapped, they are handed on unchanged to
 * VideoPublishActivity, and then this screen closes.
 */
package com.vallelin.work.activity.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.custom.MyViewPager;
import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.util.BitmapUtils;

import java.util.ArrayList;

public class VPhotoPreviewActivity extends BaseActivity {
    private TextView orderText;
    private ArrayList<IAlbumItem> photos;
    private String companyId;
    private String companyName;
    private String topicId;
    private String topicName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        photos = new ArrayList<>();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vphoto_preview);
        companyId=getIntent().getStringExtra("companyid");
        companyName=getIntent().getStringExtra("companyname");
        topicId=getIntent().getStringExtra("topicid");
        topicName=getIntent().getStringExtra("topicname");
        // The pager shows the shared static list object itself, not a copy, so it pages whatever
        // the caller left there. The empty list created above is replaced.
        photos = BitmapUtils.albumItems;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        orderText = (TextView) findViewById(R.id.order);
        MyViewPager viewPager = (MyViewPager) findViewById(R.id.photoViewPager);
        PhotoPagerAdapter adapter = new PhotoPagerAdapter(photos);
        viewPager.setAdapter(adapter);
        // pos is the one-based number shown in the counter. Without "capture", the pager stays on
        // page 0 and shows "1/N". With "capture", it jumps to the last page; for example, 4 photos
        // give index 3 and the text "4/4".
        int pos = 0;
        viewPager.setCurrentItem(pos);
        if (getIntent().hasExtra("capture")) {
            viewPager.setCurrentItem(photos.size() - 1);
            pos = photos.size();
        } else {
            pos += 1;
        }
        String currentPageStr = pos + "/" + photos.size();
        orderText.setText(currentPageStr);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page indices start at zero, so one is added for the counter; index 2 of 5 reads
                // "3/5".
                String currentPageStr = (position + 1) + "/" + photos.size();
                orderText.setText(currentPageStr);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        TextView completeButton = (TextView) findViewById(R.id.next);
        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(VPhotoPreviewActivity.this,VideoPublishActivity.class);
                intent.putExtra("companyid",companyId);
                intent.putExtra("companyname",companyName);
                intent.putExtra("topicid",topicId);
                intent.putExtra("topicname",topicName);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Builds each page on demand and returns the page View itself as the key object. That is why
     * isViewFromObject compares by identity and destroyItem can cast the key back to a View.
     */
    static class PhotoPagerAdapter extends PagerAdapter {
        private ArrayList<IAlbumItem> items;

        public PhotoPagerAdapter(ArrayList<IAlbumItem> items) {
            this.items = items;
        }

        @SuppressLint("InflateParams")
        public View createPhotoView(ViewGroup container, int position) {
            View v = LayoutInflater.from(container.getContext()).inflate(R.layout.item_photo3, null);
            ImageView imageView = (ImageView) v.findViewById(R.id.photo);
            try {
                // Each page decodes its file with 1080 and 1920 as the requested size. If loading
                // throws, the page is still added, just without an image.
                Bitmap bitmap = BitmapUtils.loadSampledBitmap(items.get(position).getPath(), 1080, 1920);
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @SuppressLint("InflateParams")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            return createPhotoView(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed pages are rebuilt by instantiateItem when the pager needs them again.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }
    }
}
