/*
 * Shows either a web page from the "url" extra or, when that extra is absent, the "content" extra
 * as HTML-escaped text. The title bar's back icon and the hardware back key both step back through
 * WebView history before closing the screen. In URL mode, the page title is copied into the title
 * view and links load inside the same WebView.
 */
package com.vallelin.work.activity.zxing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.custom.IconTextView;

public class WebActivity extends Activity {

    private TextView titleView;
    private WebView webView;
    private WebSettings webSettings;

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        titleView = (TextView) findViewById(R.id.title);
        webView = (WebView) findViewById(R.id.web);
        ((IconTextView)findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        webSettings = webView.getSettings();

        // Settings are configured before loadUrl so the first load already uses them.
        if (getIntent().hasExtra("url")) {
            url = getIntent().getStringExtra("url");
            configureWebSettings();

            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets this WebView load the link itself instead of handing it
                    // to another app.
                    return false;
                }
            });
            webView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    titleView.setText(title);
                }
                @Override
                public void onProgressChanged(WebView view, int progress) {
                }
            });
        } else {
            String content = getIntent().getStringExtra("content");
            if (content != null) {
                // Escaping makes the scanned text display literally. For example, "<b>" shows as
                // the characters rather than bold markup.
                content = TextUtils.htmlEncode(content);
            }
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }

    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Blanks the page and detaches the view from its parent before destroy, so the view is
            // out of the hierarchy when released.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key only while there is history to go back to. Otherwise the activity
        // handles it normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        if (!TextUtils.isEmpty(url) && url.startsWith("file://")) {
            webSettings.setJavaScriptEnabled(false);
        } else {
            webSettings.setJavaScriptEnabled(true);
        }
        // The mixed-content setting exists only from API level 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(false);
        // Uses cached resources when available, even if stale, and goes to the network otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
    }
}
