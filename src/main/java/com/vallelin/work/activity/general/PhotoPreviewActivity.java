/*
 * Previews local album photos full screen and lets the user toggle each one in the shared
 * selection BitmapUtils.albumItems, capped at maxNum. photoList comes from the "photoList" extra,
 * with non-video items from all album buckets appended when "album" is set. Each toggle broadcasts
 * "PHOTO_MULTI_SELECT_CHANGE" with the photo's path and new state. The OK button broadcasts
 * "POST_PHOTO_MULTI_SELECTED" and finishes. Camera mode hides the bottom bar and the count, and
 * makes OK add the first photo to the selection.
 */
package com.vallelin.work.activity.general;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.MatrixImageView;
import com.vallelin.work.custom.MyViewPager;
import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.model.IBucket;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.MediaAlbumLoader;
import com.vallelin.work.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoPreviewActivity extends BaseActivity {

    private TextView orderText;
    private TextView okButton;
    private MyViewPager viewPager;
    private LinearLayout headLayout;
    private RelativeLayout bottomLayout;
    private IconTextView selectIcon;

    private ArrayList<IAlbumItem> photoList = new ArrayList<>();
    private IAlbumItem currentItem;
    private boolean cameraMode = false;
    /**
     * Used when no "maxNum" extra is given.
     */
    private int maxNum = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setLightStatusBar(this, false);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarVisible(this, false);
        Intent intent = getIntent();
        if (intent.hasExtra("maxNum")) {
            maxNum = getIntent().getIntExtra("maxNum", 9);
        }
        if (intent.hasExtra("item")) {
            currentItem = intent.getParcelableExtra("item");
        }
        if (intent.hasExtra("camera")) {
            cameraMode = intent.getBooleanExtra("camera", false);
        }
        if (intent.hasExtra("photoList")) {
            // Replaces the default list; album photos, when requested, are appended after these.
            photoList = intent.getParcelableArrayListExtra("photoList");
        }
        if (intent.hasExtra("album")) {
            loadAlbumPhotos();
        }
        // Extras are read before the layout because initViews needs photoList and currentItem.
        setContentView(R.layout.activity_photo_preview);
        initViews();
        // Must follow initViews, which assigns okButton.
        setOkBt();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Walks every bucket and keeps only non-video items, in bucket order.
     */
    private void loadAlbumPhotos() {
        List<IBucket> list = MediaAlbumLoader.getInstance(this).getBuckets(false);
        for (int i = 0; i < list.size(); i++) {
            for (IAlbumItem item : list.get(i).getItemList()) {
                if (!item.isVideo) {
                    photoList.add(item);
                }
            }
        }
    }

    private void initViews() {
        headLayout = (LinearLayout) this.findViewById(R.id.layout_head);
        bottomLayout = (RelativeLayout) this.findViewById(R.id.layout_bottom);
        int statusBarHeight = StatusBarUtil.getStatusBarHeight(this);
        // Grows the header by the status bar height and pads its top, so its content sits below
        // the translucent status bar.
        headLayout.getLayoutParams().height += statusBarHeight;
        headLayout.setPadding(0, statusBarHeight, 0, 0);

        // A missing or absent item gives -1 and falls back to the first photo. An empty photoList
        // makes the get below throw.
        int position = photoList.indexOf(currentItem);
        position = position < 0 ? 0 : position;
        currentItem = photoList.get(position);
        orderText = (TextView) this.findViewById(R.id.order);
        orderText.setText((position + 1) + "/" + photoList.size());

        okButton = (TextView) this.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled at once so a second tap cannot send the broadcast twice before finish
                // takes effect.
                okButton.setEnabled(false);
                if (cameraMode) {
                    // In camera mode the single captured photo is counted and added to the shared
                    // selection before the broadcast.
                    BitmapUtils.selectedCount++;
                    BitmapUtils.albumItems.add(photoList.get(0));
                }
                Intent intent = new Intent();
                intent.setAction("POST_PHOTO_MULTI_SELECTED");
                LocalBroadcastManager.getInstance(PhotoPreviewActivity.this).sendBroadcast(intent);
                PhotoPreviewActivity.this.finish();
            }
        });

        if (cameraMode) {
            bottomLayout.setVisibility(View.INVISIBLE);
        } else {
            bottomLayout.setVisibility(View.VISIBLE);
        }
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.select);
        selectIcon = (IconTextView) this.findViewById(R.id.icon);
        if (BitmapUtils.albumItems.contains(currentItem)) {
            selectIcon.setText(getString(R.string.ico_selected_box));
        } else {
            selectIcon.setText(getString(R.string.ico_select_box));
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Removing is always allowed; adding is refused once the cap is reached. With
                // maxNum 9 and 9 items selected, a toast shows the message with "{num}" replaced
                // by 9, and nothing is sent.
                if (BitmapUtils.albumItems.contains(currentItem)) {
                    selectIcon.setText(v.getContext().getString(R.string.ico_select_box));
                    BitmapUtils.albumItems.remove(currentItem);
                    intent.putExtra("isSelected", false);
                } else {
                    if (BitmapUtils.albumItems.size() >= maxNum) {
                        String msg = getString(R.string.post_img_num).replace("{num}", String.valueOf(maxNum));
                        Toast.makeText(PhotoPreviewActivity.this, msg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    selectIcon.setText(v.getContext().getString(R.string.ico_selected_box));
                    BitmapUtils.albumItems.add(currentItem);
                    intent.putExtra("isSelected", true);
                }
                // Refreshes the count and enabled state of the OK button after every change.
                setOkBt();
                intent.setAction("PHOTO_MULTI_SELECT_CHANGE");
                intent.putExtra("path", currentItem.getPath());
                LocalBroadcastManager.getInstance(PhotoPreviewActivity.this).sendBroadcast(intent);
            }
        });

        viewPager = (MyViewPager) this.findViewById(R.id.photoViewPager);
        PreviewPagerAdapter adapter = new PreviewPagerAdapter(photoList);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                // Keeps currentItem on the visible page, so the select toggle acts on the photo
                // being shown.
                currentItem = photoList.get(pos);
                orderText.setText((pos + 1) + "/" + photoList.size());
                if (BitmapUtils.albumItems.contains(photoList.get(pos))) {
                    selectIcon.setText(getString(R.string.ico_selected_box));
                } else {
                    selectIcon.setText(getString(R.string.ico_select_box));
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
     * The count is the items in albumItems beyond BitmapUtils.selectedCount, out of maxNum minus
     * selectedCount and maxCount. With 5 items, selectedCount 2, maxCount 1 and maxNum 9, the
     * label reads "(3/6)". With nothing selected, the button is disabled unless in camera mode.
     */
    public void setOkBt() {

        int unselectedCount = BitmapUtils.albumItems.size() - BitmapUtils.selectedCount;
        String btnText = getString(R.string.complete);
        if (unselectedCount != 0 && !cameraMode) {
            btnText += "(" + unselectedCount + "/" + (maxNum - BitmapUtils.selectedCount - BitmapUtils.maxCount) + ")";
        }
        okButton.setText(btnText);
        if (BitmapUtils.albumItems.size() <= 0 && !cameraMode) {
            okButton.setEnabled(false);
        } else {
            okButton.setEnabled(true);
        }
    }

    /**
     * Pages decode their local files directly; each page view is its own key object.
     */
    class PreviewPagerAdapter extends PagerAdapter {
        private ArrayList<IAlbumItem> photos;

        public PreviewPagerAdapter(ArrayList<IAlbumItem> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_photo2, null);
            MatrixImageView image = (MatrixImageView) view.findViewById(R.id.photo);
            try {
                // Decodes a sampled bitmap sized for 1080x1920; any failure is logged and the page
                // stays blank.
                Bitmap bm = BitmapUtils.loadSampledBitmap(photos.get(position).getPath(), 1080, 1920);
                image.setImageBitmap(bm);
            } catch (Exception e) {
                e.printStackTrace();
            }
            image.setOnSingleTapListener(new MatrixImageView.ImageSingleTapListener() {
                @Override
                public void onSingleTap() {
                    // The bars count as visible if either one is shown. A tap hides both; the next
                    // tap shows the header, and the bottom bar only outside camera mode.
                    boolean barsVisible = headLayout.getVisibility() == View.VISIBLE
                            | bottomLayout.getVisibility() == View.VISIBLE;
                    if (barsVisible) {
                        headLayout.setVisibility(View.INVISIBLE);
                        bottomLayout.setVisibility(View.INVISIBLE);
                    } else {
                        headLayout.setVisibility(View.VISIBLE);
                        if (!cameraMode) {
                            bottomLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            // While an image is being panned, paging is switched off so the drag does not flip
            // pages.
            image.setOnMovingListener(new MatrixImageView.ImageMovingListener() {
                @Override
                public void onMovingStart() {
                    viewPager.disablePaging();
                }

                @Override
                public void onMovingEnd() {
                    viewPager.enablePaging();
                }
            });

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }
    }

}
