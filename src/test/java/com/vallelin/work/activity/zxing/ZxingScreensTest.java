/*
 * Covers the scanner and the web page it opens. A decoded code handed to CaptureActivity is
 * forwarded as text to WebActivity, which escapes it before display, while a URL extra is loaded
 * as a page. The decoding thread is bypassed by posting the success message straight to the
 * screen's handler. A picture pick that yields no code is checked to report the error and bring
 * the camera preview back.
 */
package com.vallelin.work.activity.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.vallelin.work.Backend;
import com.vallelin.work.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ZxingScreensTest {

    @Rule
    public Backend backend = new Backend();

    /** Hands the screen a decoded code the way its decoding thread does. */
    private static void decoded(CaptureActivity capture, String text) throws Exception {
        // decodeHandler is private, so reflection reads it from the screen instance.
        Field field = CaptureActivity.class.getDeclaredField("decodeHandler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(capture);
        // Only text and format are set; the result has no raw bytes and an empty point array.
        Result result = new Result(text, null, new ResultPoint[0], BarcodeFormat.QR_CODE);
        Message.obtain(handler, R.id.decode_succeeded, result).sendToTarget();
        // sendToTarget only queues the message; idling the main looper runs the handler before the
        // caller checks for started intents.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aScannedTextIsShownOnTheWebPageAndTheScannerCloses() throws Exception {
        backend.login("42");
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent()).setup().get();
        decoded(capture, "工号<123>");
        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // The extra carries the decoded text unchanged, angle brackets included.
        assertEquals("工号<123>", next.getStringExtra("content"));
        assertTrue(capture.isFinishing());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        WebView view = (WebView) web.findViewById(R.id.web);
        // WebActivity turns < and > into HTML entities before loading the text as page data, so
        // the code shows as text instead of markup.
        assertEquals("工号&lt;123&gt;", shadowOf(view).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void aPageAddressOpensInTheWebView() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:8686/help.html")).setup().get();
        WebView view = (WebView) web.findViewById(R.id.web);
        assertEquals("http://127.0.0.1:8686/help.html", shadowOf(view).getLastLoadedUrl());
        // JavaScript is on for loaded pages, while mixed content is refused.
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        // A link to a local file is left to the WebView, which refuses it from a remote page.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "file:///sdcard/notes.html"));
        // Returning false leaves the load to the WebView, and the last loaded URL is still the
        // help page.
        assertEquals("http://127.0.0.1:8686/help.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aPictureWithNoCodeIsReportedAndTheScannerWaitsForItsPreviewAgain() throws Exception {
        final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent()).setup().get();
        final ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // Picking a picture detaches the screen from the preview surface callbacks.
        capture.findViewById(R.id.iv_pic).performClick();
        assertFalse(holder.getCallbacks().contains(capture));
        // The result carries a URI behind which the test stores no picture, so no code can be
        // read.
        capture.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The screen re-registers as a surface callback once the attempt is over, and reports
        // parse_qrcode_error as a toast.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return holder.getCallbacks().contains(capture);
            }
        });
        assertEquals(capture.getString(R.string.parse_qrcode_error), ShadowToast.getTextOfLatestToast());
    }
}
