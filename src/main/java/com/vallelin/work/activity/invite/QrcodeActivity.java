/*
 * Shows the logged-in user's invite card: avatar, nick, gender icon and intro read from userPrefs,
 * plus a QR image fetched from the invite QR endpoint with the user's uid as a query. A save
 * button hands the activity to BitmapUtils.takeScreenshot. A share button opens a SharePopup
 * carrying the invite link. The popup is built on the first share tap, reused after that, and
 * dismissed and released in onDestroy.
 */
package com.vallelin.work.activity.invite;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.api.ShareUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.RequestManager2;

public class QrcodeActivity extends BaseActivity {

    private SharePopup shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        CircleImageView avatar = (CircleImageView) findViewById(R.id.icon);
        String iconUrl = userPrefs.getIconurl();
        avatar.setDefaultImageResId(R.drawable.user_default);
        avatar.setErrorImageResId(R.drawable.user_default);
        avatar.setImageUrl(iconUrl, imageLoader);

        TextView nick = (TextView) findViewById(R.id.name);
        nick.setText(userPrefs.getNick());

        TextView gender = (TextView) findViewById(R.id.gender);
        // Only the exact string "1" picks the male icon and the main3 colour. Any other value,
        // null included, shows the female icon in red_coffer.
        if (TextUtils.equals(userPrefs.getGender(), "1")) {
            gender.setText(R.string.ico_male);
            gender.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.main3));
        } else {
            gender.setText(R.string.ico_female);
            gender.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.red_coffer));
        }

        TextView intro = (TextView) findViewById(R.id.intro);
        String introStr = userPrefs.getIntro();
        // A null or empty intro falls back to the no_intro string resource.
        if (!TextUtils.isEmpty(introStr)) {
            intro.setText(introStr);
        } else {
            intro.setText(R.string.no_intro);
        }

        NetworkImageView qrcode = (NetworkImageView) findViewById(R.id.qrcode);
        String uid = userPrefs.getUid();
        qrcode.setDefaultImageResId(R.drawable.logo_default);
        qrcode.setErrorImageResId(R.drawable.logo_default);
        // For example, uid 42 requests inviteQrcodeUrl?uid=42. The logo resource shows while the
        // image loads or if the request fails.
        qrcode.setImageUrl(ApiUrls.inviteQrcodeUrl + "?uid=" + uid, imageLoader);

        TextView save = (TextView) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BitmapUtils.takeScreenshot(QrcodeActivity.this);
            }
        });

        final TextView shareButton = (TextView) findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link uses the inviteruid parameter with the uid read in onCreate. It only
                // reaches the popup on the first tap, since later taps reuse the existing popup.
                String inviteUrl = ShareUrls.inviteUrl + "?inviteruid=" + uid;
                String iconUrl = ApiUrls.staticHost() + "/imgm/app_logo.png";

                if (shareDialog == null) {
                    shareDialog = new SharePopup(QrcodeActivity.this,
                            shareButton,
                            inviteUrl,
                            getString(R.string.share_app_title),
                            getString(R.string.share_app_summary),
                            iconUrl);
                }
                // show() is skipped while the popup reports it is not ready, so an early tap does
                // nothing. The same popup stays for later taps.
                if (shareDialog.isReady()) {
                    shareDialog.show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shareDialog is null if share was never tapped. Otherwise it is dismissed, its bitmaps
        // are recycled, and the field is cleared.
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog.recycleBitmaps();
            shareDialog = null;
        }
    }
}
