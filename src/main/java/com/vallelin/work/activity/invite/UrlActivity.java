/*
 * Shows the logged-in user's invite link under the same profile block as the QR screen, built from
 * userPrefs. The link is the share invite URL plus an inviteruid query for the user's uid. A copy
 * button puts the displayed text on the clipboard. A share button opens a SharePopup with that
 * same text. The popup is created on the first share tap, reused after that, and dismissed and
 * released in onDestroy.
 */
package com.vallelin.work.activity.invite;

import android.content.ClipboardManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.api.ShareUrls;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.SharePopup;
import com.vallelin.work.util.RequestManager2;

public class UrlActivity extends BaseActivity {

    private SharePopup shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url);

        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        CircleImageView avatar = (CircleImageView) findViewById(R.id.icon);
        String iconUrl = userPrefs.getIconurl();
        avatar.setDefaultImageResId(R.drawable.user_default);
        avatar.setErrorImageResId(R.drawable.user_default);
        avatar.setImageUrl(iconUrl, imageLoader);

        TextView nick = (TextView) findViewById(R.id.name);
        nick.setText(userPrefs.getNick());

        TextView gender = (TextView) findViewById(R.id.gender);
        // Exactly "1" gives the male icon in blue; anything else, including null, gives the female
        // icon.
        if (TextUtils.equals("1", userPrefs.getGender())) {
            gender.setText(R.string.ico_male);
            gender.setTextColor(ContextCompat.getColor(this, R.color.blue));
        } else {
            gender.setText(R.string.ico_female);
            gender.setTextColor(ContextCompat.getColor(this, R.color.red_coffer));
        }

        TextView intro = (TextView) findViewById(R.id.intro);
        String introStr = userPrefs.getIntro();
        // Falls back to the no_intro resource when the intro is null or empty.
        if (!TextUtils.isEmpty(introStr)) {
            intro.setText(introStr);
        } else {
            intro.setText(R.string.no_intro);
        }

        final TextView urlView = (TextView) findViewById(R.id.url);
        String uid = userPrefs.getUid();
        // For example, uid 42 displays inviteUrl?inviteruid=42. Copy and share both read this text
        // back from the view rather than rebuilding it.
        urlView.setText(ShareUrls.inviteUrl + "?inviteruid=" + uid);

        TextView copyButton = (TextView) findViewById(R.id.copy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Uses the plain-text setText of android.content.ClipboardManager, then confirms
                // with a short toast.
                cmb.setText(urlView.getText().toString());
                Toast.makeText(UrlActivity.this, getString(R.string.primary_clip), Toast.LENGTH_SHORT).show();
            }
        });

        TextView shareButton = (TextView) findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String iconUrl = ApiUrls.staticHost() + "/imgm/app_logo.png";

                if (shareDialog == null) {
                    // The popup gets the URL view as its second argument and the link text as read
                    // on the first tap. Later taps reuse it unchanged.
                    shareDialog = new SharePopup(UrlActivity.this,
                            urlView,
                            urlView.getText().toString(),
                            getString(R.string.share_app_title),
                            getString(R.string.share_app_summary),
                            iconUrl);
                }
                // Nothing is shown until the popup reports it is ready.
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
