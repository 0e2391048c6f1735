/*
 * Shows one FAQ entry, whose id comes from the faqid intent extra, and lets the user share it.
 * loadDetail shows a spinner and requests the entry. The reply comes back through DetailHandler as
 * message 1, and showFaqInfo stores it in faq, sets the title and renders the body HTML. The share
 * button does nothing until faq is set. After that it builds the share link, picks an image and
 * captures a snapshot for SharePopup, which onDestroy dismisses.
 */
package com.vallelin.work.activity.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseListActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.model.FAQ;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.HtmlImageLoader;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class FAQDetailActivity extends BaseListActivity {

    private FAQ faq;
    private String faqId;
    private TextView titleView;
    private TextView bodyView;
    private SharePopup shareDialog;

    private DetailHandler handler = new DetailHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_detail);

        faqId = getIntent().getStringExtra("faqid");

        titleView = findViewById(R.id.faq_title);
        bodyView = findViewById(R.id.faq_body);

        IconTextView ivShare = findViewById(R.id.tv_share);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on share before the detail has loaded is ignored, because the title, share
                // text and body all come from faq.
                if (faq == null) {
                    return;
                }

                String url = ApiUrls.webHost() + "/faq/detail.php?faqid=" + faqId;
                String title = faq.getTitle();
                String desc = faq.getShare();
                // Use the first image in the body as the share image
                Pattern pat = Pattern.compile("<img src=\"(.+?)\".*?>");
                Matcher mat = pat.matcher(faq.getBody());
                String imgUrl = "";
                while (mat.find()) {
                    imgUrl = mat.group(1);
                    break;
                }

                if (TextUtils.isEmpty(imgUrl)) {
                    imgUrl = ApiUrls.staticHost() + "/imgm/app_logo.png";
                }

                Bitmap snapshot = BitmapUtils.captureActivityTop(FAQDetailActivity.this);

                String wxUrl = "/pages/faq/detail/detail?faqid=" + faqId;

                // The popup is built on the first tap and then reused, so later taps show the
                // link, image and snapshot captured on that first tap.
                if (shareDialog == null) {
                    shareDialog = new SharePopup(FAQDetailActivity.this, findViewById(R.id.tv_share), url, title, desc, imgUrl, snapshot, wxUrl);
                }
                if (shareDialog.isReady()) {
                    shareDialog.show();
                }
            }
        });

        loadDetail();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the popup and asks it to recycle its bitmaps, then drops the reference, so the
        // captured snapshot is not kept past the activity.
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }
    }

    private void loadDetail() {
        showLoading();
        String targetUrl = ApiUrls.buildApiUrl("/setting/faq_info.php", "faqid=" + faqId);
        RequestManager.getInstance().get(targetUrl, 1, handler);
    }

    private void showFaqInfo(String strResult) {
        // Called before any check, so the spinner also goes away on error and on replies whose ret
        // is not 1, which leave the title and body empty.
        hideLoading();
        if ("error".equals(strResult)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(strResult);
            if (jsonObject.optInt("ret") == 1) {
                String temp = jsonObject.optString("faqInfo");
                faq = new Gson().fromJson(temp, FAQ.class);

                titleView.setText(faq.getTitle());

                String body = faq.getBody();
                // Turns paragraphs into line breaks: each <p> is dropped, and each </p>, together
                // with any <br> right before it, becomes one <br>. So <p>a</p><p>b<br></p> becomes
                // a<br>b<br>.
                body = body.replace("<p>", "");
                body = body.replaceAll("(<br>)*?</p>", "<br>");
                HtmlImageLoader.setHtmlText(this, bodyView, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity only weakly, so a reply that arrives after the screen closes is dropped;
     * message code 1 matches the request code passed in loadDetail.
     */
    private static class DetailHandler extends Handler {

        private final WeakReference<FAQDetailActivity> activityRef;

        public DetailHandler(FAQDetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FAQDetailActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (msg.what == 1) {
                String strResult = (String) msg.obj;
                activity.showFaqInfo(strResult);
            }
        }
    }
}
