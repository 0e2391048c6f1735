/*
 * Shows up to three pay-bill photos for one job, plus a link to the full list. onCreate takes
 * either a serialized Job or only a job id, binds the views, then loadData requests the paybill
 * API. The reply reaches PaybillHandler and then handlePaybillResult, which fills in the job from
 * the same response when only the id was given, lays out the thumbnails and sets the count text.
 * The share button needs the job, so it does nothing until the job is known.
 */
package com.vallelin.work.activity.job;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.general.PhotoActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.Job;
import com.vallelin.work.model.JobDetailRet;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PaybillActivity extends BaseActivity {
    private String jobId;
    /**
     * Null until the response arrives when the activity was started with only a job id. jobId is
     * set in both cases.
     */
    private Job job;

    private RelativeLayout paybillLayout;
    private SharePopup sharePopup;
    private TextView noPaybillView;
    private TextView allPaybillView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paybill);

        // When a "job" extra is present, its id is used and any "jobid" extra is ignored.
        if (getIntent().hasExtra("job")) {
            job = (Job) getIntent().getSerializableExtra("job");
            jobId = job.getJobid();
        } else {
            jobId = getIntent().getStringExtra("jobid");
        }
        // initViews binds the views that handlePaybillResult writes to, so it must run before
        // loadData starts the request.
        initViews();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sharePopup != null) {
            sharePopup.dismiss();
            sharePopup.recycleBitmaps();
            sharePopup = null;
        }
    }

    private void initViews() {
        paybillLayout = (RelativeLayout) findViewById(R.id.layout_paybill);
        noPaybillView = (TextView) findViewById(R.id.no_paybill);
        allPaybillView = (TextView) findViewById(R.id.all_paybill);
        allPaybillView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PaybillActivity.this, PaybillDetailActivity.class);
                intent.putExtra("jobid", jobId);
                startActivity(intent);
            }
        });
        final IconTextView shareView = (IconTextView) findViewById(R.id.tv_share);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before handlePaybillResult has filled in the job, a share click does nothing.
                if (job == null) {
                    return;
                }
                String url = ApiUrls.webHost() + "/job/info.php?type=pay&jobid=" + jobId;
                String thumbnail;
                // The company icon is used only when icon is positive and iconflag is 0. Otherwise
                // the app logo on the static host is shared.
                if (job.getCompanyinfo().getIcon() > 0 && job.getCompanyinfo().getIconflag() == 0) {
                    thumbnail = job.getCompanyinfo().getIconurl();
                } else {
                    thumbnail = ApiUrls.staticHost() + "/imgm/app_logo.png";
                }
                String title = getString(R.string.paybill);
                String content = job.getCompanyinfo().getShortname() + "-" +
                        getString(R.string.paybill);
                // The popup is built on the first click and reused, so later clicks share the url,
                // title and thumbnail captured then.
                if (sharePopup == null) {
                    sharePopup = new SharePopup(PaybillActivity.this, findViewById(R.id.tv_share),
                            url, title, content, thumbnail);
                }
                // show is skipped while the popup reports it is not ready, so such a click has no
                // visible effect.
                if (sharePopup.isReady()) {
                    sharePopup.show();
                }
            }
        });
    }

    private void loadData() {
        showLoading();
        String apiUrl = ApiUrls.buildApiUrl("/job/paybill.php", "jobid=" + jobId);
        RequestManager.getInstance().get(apiUrl, 0, handler);
    }

    /**
     * Field initializers run before onCreate's body, so the handler exists by the time loadData
     * passes it to the request.
     */
    private PaybillHandler handler = new PaybillHandler(this);

    /**
     * Static with a weak reference, so a reply still queued after the activity is gone does not
     * keep it in memory.
     */
    private static class PaybillHandler extends Handler {
        private final WeakReference<PaybillActivity> activityRef;

        public PaybillHandler(PaybillActivity activity) {
            activityRef = new WeakReference<PaybillActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the activity has been collected, the reply is dropped.
            if (activityRef.get() == null) {
                return;
            }

            // Only messages with what 0 are handled; their obj is taken as the response string.
            switch (msg.what) {
                case 0:
                    activityRef.get().handlePaybillResult((String) msg.obj);
                    break;
            }
        }
    }

    @SuppressLint("InflateParams")
    private void handlePaybillResult(String response) {
        hideLoading();
        // The literal "error" marks a failed request and shows the failure view.
        if (TextUtils.equals("error", response)) {
            showFail();
            return;
        }
        // Any parse failure is logged and shows the failure view. paybillList is read before
        // removeAllViews, so a response without it leaves the previous thumbnails and texts
        // untouched.
        try {
            JSONObject jObject = new JSONObject(response);
            // When started with only an id, the job and its company are read from this same
            // response, which is what lets the share button work.
            if (job == null) {
                JobDetailRet detailRet = new Gson().fromJson(response, JobDetailRet.class);
                job = detailRet.getJobInfo();
                Company company = detailRet.getCompanyInfo();
                job.setCompanyinfo(company);
            }
            JSONArray jArray = jObject.getJSONArray("paybillList");
            int paybillNum;
            // At most three thumbnails are shown; a list of 7 still shows 3.
            if (jArray.length() < 3) {
                paybillNum = jArray.length();
            } else {
                paybillNum = 3;
            }
            // Old thumbnails are cleared before the new ones are added, so a repeated result does
            // not stack views.
            paybillLayout.removeAllViews();
            // An empty list shows only the no-paybill text and hides both the thumbnails and the
            // all-bills link.
            if (paybillNum == 0) {
                noPaybillView.setVisibility(View.VISIBLE);
                allPaybillView.setVisibility(View.GONE);
                paybillLayout.setVisibility(View.GONE);
            } else {
                noPaybillView.setVisibility(View.GONE);
                allPaybillView.setVisibility(View.VISIBLE);
                paybillLayout.setVisibility(View.VISIBLE);

                // thumbnails are laid out three per row, separated by a 5dp gap
                DisplayMetrics dm = getResources().getDisplayMetrics();
                float density = dm.density;
                int screenWidth = dm.widthPixels;
                int paddingLeft = paybillLayout.getPaddingLeft();
                int paddingRight = paybillLayout.getPaddingRight();
                // Width available inside the layout's horizontal padding.
                int maxWidth = screenWidth - paddingLeft - paddingRight;

                // dp are converted to pixels with rounding. At density 2 on a 1080-pixel-wide
                // screen with no padding, space is 10, imageWidth is (1080 - 20) / 3 = 353 and
                // imageHeight is 150.
                int space = (int) (5 * density + 0.5f);
                int imageWidth = (maxWidth - 2 * space) / 3;
                int imageHeight = (int) (75 * density + 0.5f);
                final ArrayList<String> imageUrls = new ArrayList<String>();
                final ArrayList<String> titleList = new ArrayList<String>();
                for (int i = 0; i < paybillNum; i++) {
                    JSONObject object = jArray.getJSONObject(i);
                    // Because paybillNum is at most 3, rowIndex stays 0 and colIndex runs from 0
                    // to 2.
                    int rowIndex = i / 3;
                    int colIndex = i % 3;

                    imageUrls.add(object.optString("url"));
                    titleList.add(object.optString("title"));
                    final View layout = LayoutInflater.from(this).inflate(R.layout.item_post_photo, null);
                    layout.measure(0, 0);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
                    // Continuing that example, column 2 starts at 2 * (353 + 10) = 726 pixels.
                    lp.leftMargin = colIndex * (imageWidth + space);
                    lp.topMargin = rowIndex * (imageHeight + space);
                    layout.setLayoutParams(lp);

                    NetworkImageView imageView = (NetworkImageView) layout.findViewById(R.id.post_photo_show);
                    // A gray color shows both while loading and when the image fails.
                    imageView.setDefaultImageResId(R.color.gray_eee);
                    imageView.setErrorImageResId(R.color.gray_eee);
                    ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
                    imageView.setImageUrl(object.optString("url"), imageLoader);

                    // Every listener shares the same two lists, which the loop has filled by the
                    // time anyone clicks. index tells PhotoActivity which photo to open first.
                    final int index = i;
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PaybillActivity.this, PhotoActivity.class);
                            intent.putStringArrayListExtra("imgList", imageUrls);
                            intent.putStringArrayListExtra("titleList", titleList);
                            intent.putExtra("position", index);
                            startActivity(intent);
                        }
                    });
                    paybillLayout.addView(layout);
                }

                // companyInfo is read only when there are bills. Its paybillnum replaces {num} in
                // the count text.
                JSONObject companyInfo = jObject.getJSONObject("companyInfo");
                String paybillNumStr = getString(R.string.paybill_num);
                paybillNumStr = paybillNumStr.replace("{num}", companyInfo.optString("paybillnum"));
                allPaybillView.setText(paybillNumStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showFail();
        }
    }
}
