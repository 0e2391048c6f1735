/*
 * Shows one article and lets the user share it. It requests the article by the id passed in the
 * intent. The reply comes back through a handler, which fills the title and the HTML body and
 * keeps the parsed article for sharing. The share button does nothing until that article exists;
 * on the first tap it builds a share popup, and later taps reuse it. In onDestroy the popup is
 * dismissed and its bitmaps are recycled.
 */
package com.vallelin.work.activity.article;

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
import com.vallelin.work.model.Article;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.HtmlImageLoader;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ArticleDetailActivity extends BaseListActivity {

    private String articleId;
    private Article article;
    private TextView titleView;
    private TextView bodyView;
    private SharePopup shareDialog;
    /**
     * Holds the activity only through a weak reference, so a reply that arrives after the activity
     * has been collected is dropped. Message code 1 is routed to handleArticleResponse.
     */
    private ArticleDetailHandler handler = new ArticleDetailHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_detail);

        // Read once here and used for the detail request, the share page URL and the mini-program
        // path.
        articleId = getIntent().getStringExtra("articleid");
        titleView = findViewById(R.id.faq_title);
        bodyView = findViewById(R.id.faq_body);

        // 点击分享按钮
        IconTextView share = findViewById(R.id.tv_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // article stays null until a reply with ret 1 has been parsed, so taps during
                // loading or after a failed load are ignored.
                if (article == null) {
                    return;
                }
                String url = ApiUrls.webHost() + "/article/detail.php?articleid=" + articleId;
                String title = article.getTitle();
                String description = article.getShare();

                // 正则表达式来获取文章中的第一张图片
                String pattern = "<img src=\"(.+?)\".*?>";
                // Captures the src of the first img tag whose attribute is double-quoted and comes
                // right after "<img ". The lazy group stops at the first closing quote: <img
                // src="a.png" width="9"> gives a.png.
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(article.getBody());
                String picUrl = "";
                if (m.find()) {
                    picUrl = m.group(1);
                }
                if (TextUtils.isEmpty(picUrl)) {
                    picUrl = ApiUrls.staticHost() + "/imgm/app_logo.png";
                }
                Bitmap thumb = BitmapUtils.captureActivityTop(ArticleDetailActivity.this);
                String miniProgramPath = "/pages/article/detail/detail?articleid=" + articleId;

                // Built only on the first tap, so later shares reuse the URL, texts, picture and
                // screen capture taken at that moment.
                if (shareDialog == null) {
                    shareDialog = new SharePopup(ArticleDetailActivity.this, findViewById(R.id.tv_share), url, title, description, picUrl, thumb, miniProgramPath);
                }
                if (shareDialog.isReady()) {
                    shareDialog.show();
                }
            }
        });

        loadArticle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (shareDialog != null) {
            shareDialog.dismiss();
            // Bitmaps are released after the popup is dismissed, and the field is cleared.
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }
    }

    // 查询文章内容
    private void loadArticle() {
        showLoading();
        String url = ApiUrls.buildApiUrl("/article/detail.php", "articleid=" + articleId);
        // Request code 1 must match the case in ArticleDetailHandler, which passes the reply to
        // handleArticleResponse.
        RequestManager.getInstance().get(url, 1, handler);
    }

    // 处理文章响应
    private void handleArticleResponse(String message) {
        hideLoading();
        // The loading indicator is hidden first in every case. A message equal to "error" then
        // leaves the views as they are.
        if ("error".equals(message)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(message);
            int ret = jsonObject.optInt("ret");
            // Only ret 1 fills the views. Any other value leaves article null, so sharing stays
            // inert.
            if (ret == 1) {
                String articleInfo = jsonObject.optString("articleInfo");
                article = new Gson().fromJson(articleInfo, Article.class);
                titleView.setText(article.getTitle());
                String articleBody = article.getBody();
                // Flattens paragraphs: opening tags are removed, and each closing tag, together
                // with any <br> tags right before it, becomes one <br>. For example,
                // "<p>a<br></p><p>b</p>" becomes "a<br>b<br>".
                articleBody = articleBody.replace("<p>", "");
                articleBody = articleBody.replaceAll("(<br>)*?</p>", "<br>");
                HtmlImageLoader.setHtmlText(ArticleDetailActivity.this, bodyView, articleBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class ArticleDetailHandler extends Handler {
        private final WeakReference<ArticleDetailActivity> activityReference;

        public ArticleDetailHandler(ArticleDetailActivity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityReference.get() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // msg.obj is cast to String, so code 1 messages must carry the response text.
                    activityReference.get().handleArticleResponse((String) msg.obj);
                    break;
            }
        }
    }
}
