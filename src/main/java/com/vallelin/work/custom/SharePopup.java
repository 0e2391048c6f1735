/*
 * Bottom share sheet that sends a link, title and summary to QQ, Qzone, a WeChat chat or WeChat
 * Moments, copies the link, or shows it as a QR code, and can offer one extra report, delete or
 * follow action. Each constructor stores the share data and calls initView. initView inflates the
 * layout, routes the seven share and cancel buttons to one click listener, and starts a thread
 * that preloads thumbnail bitmaps into fields the WeChat senders read later. show() attaches a
 * dimming mask to the activity's decor view and clears ready. onDismiss fades the mask out,
 * removes it and sets ready again.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.vallelin.work.R;
import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.UserPrefs;
import com.vallelin.work.util.WxApiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SharePopup extends PopupWindow implements PopupWindow.OnDismissListener {

    /**
     * Static, and replaced by a fresh instance on every QQ or Qzone share, so it always holds the
     * one from the most recent QQ share.
     */
    public static Tencent tencent = null;

    private Context context;
    private View anchorView;
    private View maskView;
    private ViewGroup decorView;

    private String targetUrl;
    private String title;
    private String summary;
    private String imageUrl;
    private boolean showReport = false;
    private boolean showDelete = false;
    private boolean showFollow = false;
    private boolean ready = true;
    private boolean miniProgramMode = false;
    private boolean showShareText = true;
    private String miniImageUrl;
    private String miniPath;
    /**
     * Written by the preload thread in initView and read by sendWebpage. It stays null while the
     * download is running or after it fails, and in that case sendWebpage puts the bundled logo
     * here.
     */
    private Bitmap thumbBitmap = null;
    /**
     * In the bitmap constructor this starts as the caller's image. Otherwise the preload thread
     * downloads it in mini-program mode. sendMiniProgram substitutes a bundled drawable when it is
     * still null.
     */
    private Bitmap miniBitmap = null;

    public SharePopup(Context context, View anchorView, String targetUrl,
                      String title, String summary, String imageUrl) {
        super(context);
        this.context = context;
        this.anchorView = anchorView;
        this.targetUrl = targetUrl;
        this.title = title;
        // Summaries longer than 140 characters are cut to their first 140, so a 200-character
        // summary keeps characters 0 to 139. A null summary throws here.
        this.summary = summary.length() > 140 ? summary.substring(0, 140) : summary;
        this.imageUrl = imageUrl;
        initView();
    }

    /**
     * Mini-program variant with a ready-made card image. miniImageUrl stays null, so the preload
     * thread skips the download and only rescales the given bitmap.
     */
    public SharePopup(Context context, View anchorView, String targetUrl,
                      String title, String summary, String imageUrl, Bitmap miniImage, String miniPath) {
        super(context);
        this.context = context;
        this.anchorView = anchorView;
        this.targetUrl = targetUrl;
        this.title = title;
        this.summary = summary.length() > 140 ? summary.substring(0, 140) : summary;
        this.imageUrl = imageUrl;
        this.miniBitmap = miniImage;
        this.miniPath = miniPath;
        this.miniProgramMode = true;
        initView();
    }

    /**
     * Mini-program variant that downloads the card image. A null or empty miniImageUrl falls back
     * to imageUrl, so the card reuses the page thumbnail's source.
     */
    public SharePopup(Context context, View anchorView, String targetUrl,
                      String title, String summary, String imageUrl,
                      String miniImageUrl, String miniPath) {
        super(context);
        this.context = context;
        this.anchorView = anchorView;
        this.targetUrl = targetUrl;
        this.title = title;
        this.summary = summary.length() > 140 ? summary.substring(0, 140) : summary;
        this.imageUrl = imageUrl;
        this.miniImageUrl = TextUtils.isEmpty(miniImageUrl) ? imageUrl : miniImageUrl;
        this.miniPath = miniPath;
        this.miniProgramMode = true;
        initView();
    }

    /**
     * Sets which single action the option slot offers and refreshes it at once.
     */
    public void setActionOptions(boolean showReport, boolean showDelete,
                                 boolean showFollow) {
        this.showReport = showReport;
        this.showDelete = showDelete;
        this.showFollow = showFollow;
        updateOptionView();
    }

    /**
     * Only one action is shown: report takes precedence over delete, and delete over follow, so
     * (false, true, true) shows delete. With all three false the option becomes INVISIBLE, which
     * keeps its layout space instead of collapsing it.
     */
    private void updateOptionView() {
        if (getContentView() == null) return;
        LinearLayout option = (LinearLayout) getContentView().findViewById(R.id.share_option);
        IconTextView icon = (IconTextView) getContentView().findViewById(R.id.option_icon);
        TextView text = (TextView) getContentView().findViewById(R.id.option_text);

        if (showReport) {
            icon.setText(context.getString(R.string.ico_report));
            text.setText(context.getString(R.string.report));
        } else if (showDelete) {
            icon.setText(context.getString(R.string.ico_can));
            text.setText(context.getString(R.string.delete));
        } else if (showFollow) {
            icon.setText(context.getString(R.string.ico_follow));
            text.setText(context.getString(R.string.follow));
        }
        if (!showReport && !showDelete && !showFollow) {
            option.setVisibility(View.INVISIBLE);
        } else {
            option.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the option's tap handling. If the "user" prefs hold no uid, the tap opens
     * LoginActivity instead of calling the listener. In both cases the popup is dismissed
     * afterwards.
     */
    public void setOnOptionClickListener(final OnOptionClickListener listener) {
        if (getContentView() == null) return;
        LinearLayout option = (LinearLayout) getContentView().findViewById(R.id.share_option);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(UserPrefs.getInstance(context, "user").getUid())) {
                    Intent intent = new Intent(v.getContext(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                } else {
                    if (listener != null) {
                        listener.onOptionClick();
                    }
                }
                SharePopup.this.dismiss();
            }
        });
    }

    /**
     * Has an effect only while the follow action is enabled. When followed, the icon takes the
     * main color and the text shows cancel-follow; otherwise the icon is gray and the text shows
     * follow.
     */
    public void setFollowState(boolean followed) {
        if (getContentView() == null) return;
        IconTextView icon = (IconTextView) getContentView().findViewById(R.id.option_icon);
        TextView text = (TextView) getContentView().findViewById(R.id.option_text);
        if (showFollow) {
            if (followed) {
                icon.setTextColor(ContextCompat.getColor(context, R.color.main));
                text.setText(context.getString(R.string.follow_cancel));
            } else {
                icon.setTextColor(ContextCompat.getColor(context, R.color.gray_999));
                text.setText(context.getString(R.string.follow));
            }
        }
    }

    /**
     * Stores the flag and, once the content view exists, shows the share-text row or removes it
     * entirely with GONE.
     */
    public void setShowShareText(boolean show) {
        this.showShareText = show;
        if (getContentView() != null) {
            getContentView().findViewById(R.id.layout_share_text)
                    .setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @SuppressLint("InflateParams")
    private void initView() {
        // 设置视图
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_share, null);
        // 复制链接
        LinearLayout shareUrl = (LinearLayout) contentView.findViewById(R.id.share_url);
        // 二维码
        LinearLayout shareQrcode = (LinearLayout) contentView.findViewById(R.id.share_qrcode);
        // QQ
        LinearLayout shareQq = (LinearLayout) contentView.findViewById(R.id.share_qq);
        // QQ空间
        LinearLayout shareQzone = (LinearLayout) contentView.findViewById(R.id.share_qzone);
        // 微信
        LinearLayout shareWeixin = (LinearLayout) contentView.findViewById(R.id.share_weixin);
        // 朋友圈
        LinearLayout shareMoments = (LinearLayout) contentView.findViewById(R.id.share_moments);
        // 取消
        LinearLayout shareCancel = (LinearLayout) contentView.findViewById(R.id.cancel);
        // 监听事件
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy link and QR code leave the popup open. Each share target and cancel dismiss
                // it after acting.
                switch (v.getId()) {
                    case R.id.share_url:
                        // 复制链接
                        copyUrl();
                        break;
                    case R.id.share_qrcode:
                        // 二维码
                        showQrCode();
                        break;
                    case R.id.share_qq:
                        // QQ
                        shareToQQ();
                        dismiss();
                        break;
                    case R.id.share_qzone:
                        // QQ空间
                        shareToQzone();
                        dismiss();
                        break;
                    case R.id.share_weixin:
                        // 微信
                        if (miniProgramMode) {
                            sendMiniProgram();
                        } else {
                            shareToWeixin();
                        }
                        dismiss();
                        break;
                    case R.id.share_moments:
                        // 朋友圈
                        shareToMoments();
                        dismiss();
                        break;
                    case R.id.cancel:
                        dismiss();
                        break;
                }
            }
        };

        shareUrl.setOnClickListener(l);
        shareQrcode.setOnClickListener(l);
        shareQq.setOnClickListener(l);
        shareQzone.setOnClickListener(l);
        shareWeixin.setOnClickListener(l);
        shareMoments.setOnClickListener(l);
        shareCancel.setOnClickListener(l);
        LinearLayout shareText = (LinearLayout) contentView.findViewById(R.id.layout_share_text);
        if (!showShareText) {
            shareText.setVisibility(View.GONE);
        }

        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(false);
        setTouchable(true);
        setAnimationStyle(R.style.popup_anim);
        // Every kind of dismissal ends up in onDismiss, which is what takes the mask down.
        setOnDismissListener(this);

        // The mask is built here but only attached in show and detached after the fade in
        // onDismiss.
        decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        // The context must be an Activity, because the decor view the mask is attached to comes
        // from its window. The mask fills that view with the black_tran70 color.
        maskView = new View(context);
        ViewGroup.LayoutParams viewLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        maskView.setLayoutParams(viewLayoutParams);
        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(context, R.color.black_tran70));
        maskView.setBackground(colorDrawable);

        // 预加载图片
        new Thread() {
            @Override
            public void run() {
                // This runs off the main thread because it does network I/O. If the download has
                // not finished or has failed, the WeChat senders fall back to bundled drawables.
                thumbBitmap = downloadBitmap(imageUrl);
                if (miniProgramMode) {
                    if (miniBitmap == null) {
                        // A card image is downloaded only when none was passed in, which is the
                        // URL constructor's case.
                        miniBitmap = BitmapUtils.downloadBitmap(miniImageUrl);
                    }
                }
                if (miniBitmap != null) {
                    // Any card image, whether passed in or downloaded, is handed to
                    // scaleCropBitmap with 520 by 416 before use.
                    miniBitmap = BitmapUtils.scaleCropBitmap(miniBitmap, 520, 416);
                }
            }
        }.start();
    }

    /**
     * False from show until the mask fade-out finishes. Showing again in that window would add
     * maskView to the decor view while it still has a parent, and that throws.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * Order of steps: the mask is attached and starts a 500 ms fade-in, ready is cleared, and then
     * the popup is shown at the bottom of anchorView's window.
     */
    public void show() {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(500);
        decorView.addView(maskView);
        maskView.startAnimation(animation);
        ready = false;
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 复制链接
     */
    private void copyUrl() {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Puts the raw targetUrl on the clipboard, then confirms with a short toast.
        clipboardManager.setText(targetUrl);
        Toast.makeText(context, context.getString(R.string.primary_clip), Toast.LENGTH_SHORT).show();
    }

    /**
     * 二维码
     */
    private void showQrCode() {
        // The QR code encodes targetUrl, with title as its caption.
        QrCodeDialog dialog = new QrCodeDialog(context, title, targetUrl);
        dialog.show();
    }

    /**
     * 分享到QQ
     */
    private void shareToQQ() {
        // The QQ bundle carries the title, summary, link, a single image URL and the app name.
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", summary);
        bundle.putString("targetUrl", targetUrl);
        bundle.putString("imageUrl", imageUrl);
        bundle.putString("appName", context.getString(R.string.app_name));
        // A new Tencent instance is created for every share and kept in the static field. The
        // share call needs the context to be an Activity.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        tencent.shareToQQ((Activity) context, bundle, new ShareResultListener());
    }

    /**
     * 分享到QQ空间
     */
    private void shareToQzone() {
        // Qzone takes image URLs as a list, so the single imageUrl is wrapped in one. Unlike the
        // QQ bundle, no app name is sent.
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(imageUrl);
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", summary);
        bundle.putString("targetUrl", targetUrl);
        bundle.putStringArrayList("imageUrl", imageUrls);
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        tencent.shareToQzone((Activity) context, bundle, new ShareResultListener());
    }

    /**
     * 分享到微信
     */
    private void shareToWeixin() {
        sendWebpage(0);
    }

    /**
     * 分享到朋友圈
     */
    private void shareToMoments() {
        sendWebpage(1);
    }

    /**
     * 发送到微信
     */
    private void sendWebpage(int scene) {
        // If WeChat is not installed, a toast is shown and nothing is sent.
        IWXAPI api = WxApiManager.getInstance().getWxApi();
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, context.getString(R.string.weixin_not_install),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = targetUrl;

        // 将 WXWebpageObject 对象传递到 WXMediaMessage 来封装成一个消息包
        WXMediaMessage mediaMessage = new WXMediaMessage(webpageObject);
        mediaMessage.title = title;
        mediaMessage.description = summary;
        // When preloading has produced no thumbnail, the bundled logo is used and kept in
        // thumbBitmap for later shares.
        if (thumbBitmap == null) {
            thumbBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
        }
        mediaMessage.setThumbImage(thumbBitmap);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = mediaMessage;
        // Scene 0, from shareToWeixin, goes to a chat. Any other value, such as the 1 from
        // shareToMoments, posts to Moments.
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }


    /**
     * 发送到微信
     */
    private void sendMiniProgram() {
        IWXAPI api = WxApiManager.getInstance().getWxApi();
        // Same installed check as sendWebpage: a toast is shown and nothing is sent.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, context.getString(R.string.weixin_not_install),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        WXMiniProgramObject miniProgramObject = new WXMiniProgramObject();
        miniProgramObject.webpageUrl = targetUrl;
        miniProgramObject.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        // 小程序原始id
        miniProgramObject.userName = "YOUR_MINI_PROGRAM_ID";
        // 跳转页面路径
        miniProgramObject.path = miniPath;

        // 将 WXMiniProgramObject 对象传递到 WXMediaMessage 来封装成一个消息包
        WXMediaMessage mediaMessage = new WXMediaMessage(miniProgramObject);
        mediaMessage.title = title;
        mediaMessage.description = summary;
        if (miniBitmap == null) {
            miniBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.xcx_share);
        }
        byte[] thumbBytes;
        // A mutable copy is encoded so that miniBitmap itself is left untouched. The copy is
        // recycled once its bytes have been taken.
        Bitmap sizeBitmap = miniBitmap.copy(miniBitmap.getConfig(), true);
        thumbBytes = BitmapUtils.bitmapToJpegBytes(sizeBitmap);
        // If the first JPEG encoding is larger than 131072 bytes (128 KB), the original is encoded
        // again at quality 70, and those bytes are used instead.
        if (thumbBytes.length > (1024 * 128)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            miniBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            thumbBytes = baos.toByteArray();
        }
        mediaMessage.thumbData = thumbBytes;
        sizeBitmap.recycle();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "miniProgram" + System.currentTimeMillis();
        req.message = mediaMessage;
        // Mini-program cards are only ever sent to a chat, never to Moments.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    // 清除图片资源
    public void recycleBitmaps() {
        if (thumbBitmap != null && !thumbBitmap.isRecycled()) {
            thumbBitmap.recycle();
        }
        if (miniBitmap != null && !miniBitmap.isRecycled()) {
            miniBitmap.recycle();
        }
    }

    @Override
    public void onDismiss() {
        // Runs on every dismissal. The parent check skips the fade when the mask is not attached.
        if (maskView != null && maskView.getParent() != null) {
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(400);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removing the mask and setting ready both wait for the end of the 400 ms
                    // fade-out, so isReady stays false while the fade runs.
                    decorView.removeView(maskView);
                    ready = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            maskView.startAnimation(animation);
        }
    }

    /**
     * Only success is acted on: it sends a local SHARE_COMPLETE broadcast to receivers registered
     * with LocalBroadcastManager. Errors and cancels are ignored.
     */
    private class ShareResultListener implements IUiListener {
        @Override
        public void onComplete(Object o) {
            Intent intent = new Intent();
            intent.setAction("SHARE_COMPLETE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onError(UiError uiError) {

        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Called for a tap on the action option, but only when a user id is stored.
     */
    public interface OnOptionClickListener {
        void onOptionClick();
    }

    /**
     * Downloads an image with a 5-second connect timeout and returns it downsampled by a power of
     * two. It returns null on any exception, on a status other than 200, or when the data cannot
     * be decoded. The stream and the connection are closed in finally.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            URL picUrl = new URL(url);
            conn = (HttpURLConnection) picUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.connect();
            if (conn.getResponseCode() == 200) {
                inputStream = conn.getInputStream();
                // The whole body is buffered so the same bytes can be decoded twice: once for
                // bounds only, then for pixels.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int len;
                while ((len = inputStream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, len);
                }
                byte[] data = buffer.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int scale = 0;
                //计算压缩比例
                while ((options.outWidth >> scale) > 200 || (options.outHeight >> scale) > 200) {
                    scale++;
                }
                options.inSampleSize = (int) Math.pow(2.0, scale);
                //设置为false,解析Bitmap对象加入到内存中
                options.inJustDecodeBounds = false;
                //读取图片
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bitmap;
    }
}
