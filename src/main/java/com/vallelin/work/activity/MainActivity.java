/*
 * Entry screen that decides where the app starts. A launcher start into an existing task just
 * closes this screen. On the user's birthday it shows a greeting sized from the screen width, with
 * the avatar, nickname and an age number. Until the terms have been accepted a dialog blocks the
 * way, and otherwise the app moves on to IndexActivity, after a tap when the greeting is shown.
 */
package com.vallelin.work.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.TermsDialog;
import com.vallelin.work.util.RequestManager2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends BaseActivity {

    private CircleImageView avatarView;
    private TextView nickView;
    private TextView birthdayAgeView;
    private DisplayMetrics displayMetrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // When the app already has a task and is opened again from the launcher, this copy
        // finishes, so the existing task comes forward instead of a second start screen.
        if (!isTaskRoot()) {
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        displayMetrics = this.getResources().getDisplayMetrics();

        String birthday = userPrefs.getBirthday();
        boolean today = false;
        if (!TextUtils.isEmpty(birthday)) {
            Calendar now = Calendar.getInstance();
            Date date = now.getTime();
            SimpleDateFormat format = new SimpleDateFormat("MM-dd", Locale.CHINA);
            String current = format.format(date);
            // The birthday is read as yyyy-MM-dd, so characters 5 to 10 give month and day; for
            // example, "1995-03-14" gives "03-14", which is compared with today in MM-dd.
            if (birthday.length() >= 10) {
                String monthDay = birthday.substring(5, 10);
                if (monthDay.equals(current)) {
                    today = true;
                    // The theme is set before setContentView so that it applies to the greeting
                    // layout.
                    setTheme(R.style.AppTheme);
                }
            }
        }

        if (today) {
            setContentView(R.layout.activity_main);
            avatarView = (CircleImageView) findViewById(R.id.icon);
            nickView = (TextView) findViewById(R.id.nick);
            birthdayAgeView = (TextView) findViewById(R.id.num);
            initBirthdayView();
        }
        if (!userPrefs.isMainTerm()) {
            showPrivacyDialog();
        } else if (today) {
            // The greeting stays on screen until it is tapped.
            findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoIndex();
                }
            });
        } else {
            gotoIndex();
        }
    }

    private void initBirthdayView() {
        ImageView bg = (ImageView) findViewById(R.id.bg_birthday);
        ViewGroup.LayoutParams bgParams = bg.getLayoutParams();
        float whRatio = (float) displayMetrics.heightPixels / (float) displayMetrics.widthPixels;
        // Screens taller than 16:9, e.g. 2340 by 1080 (ratio 2.17), use the second background at a
        // height of width*1674/1080; other screens get the 1080 by 1920 asset scaled to the screen
        // width, e.g. 720 px wide becomes 720 by 1280.
        if (whRatio > (float) 16 / 9) {
            bg.setImageResource(R.drawable.bg_birthday2);
            bgParams.height = displayMetrics.widthPixels * 1674 / 1080;
            bg.setLayoutParams(bgParams);
        } else {
            bg.setScaleType(ImageView.ScaleType.MATRIX);
            Bitmap resizeBmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_birthday);
            int rawWidth = 1080;
            int rawHeight = 1920;
            int destWidth = displayMetrics.widthPixels;
            int destHeight = destWidth * rawHeight / rawWidth;
            Bitmap bmp = Bitmap.createScaledBitmap(resizeBmp, destWidth, destHeight, true);
            bg.setImageBitmap(bmp);
        }

        // Every position and size is scaled from a 1080-px-wide design; at 720 px the avatar is
        // 300*720/1080 = 200 px square with a 281 px top margin.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) avatarView.getLayoutParams();
        int avatarWidth = displayMetrics.widthPixels * 300 / 1080;
        params.width = avatarWidth;
        params.height = avatarWidth;
        params.topMargin = displayMetrics.widthPixels * 422 / 1080;
        avatarView.setLayoutParams(params);
        ImageLoader imageLoader = RequestManager2.getInstance().getImageLoader();
        String avatarState = userPrefs.getIcon();
        String avatar = userPrefs.getIconurl();
        // An icon state of "0" blanks the URL, leaving the default and error resources set next as
        // the image sources.
        if (avatarState.equals("0")) {
            avatar = "";
        }
        avatarView.setDefaultImageResId(R.drawable.user_default);
        avatarView.setErrorImageResId(R.drawable.user_default);
        avatarView.setImageUrl(avatar, imageLoader);
        RelativeLayout.LayoutParams nickParams = (RelativeLayout.LayoutParams) nickView.getLayoutParams();
        nickParams.topMargin = displayMetrics.widthPixels * 1200 / 1080;
        nickView.setLayoutParams(nickParams);
        // The float arithmetic keeps the fraction: at 720 px the nickname is 84*720/1080 = 56 px
        // and the age text is 44 px.
        float textSize = displayMetrics.widthPixels * 84;
        textSize /= 1080;
        nickView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        String nick = userPrefs.getNick();
        nickView.setText(nick);

        RelativeLayout.LayoutParams numParams = (RelativeLayout.LayoutParams) birthdayAgeView.getLayoutParams();
        numParams.topMargin = displayMetrics.widthPixels * 1350 / 1080;
        numParams.leftMargin = displayMetrics.widthPixels * 712 / 1080;
        numParams.width = displayMetrics.widthPixels * 84 / 1080;
        birthdayAgeView.setLayoutParams(numParams);
        float numTextSize = displayMetrics.widthPixels * 66;
        numTextSize /= 1080;
        birthdayAgeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, numTextSize);
        int yearCompare = 1;
        try {
            Calendar calendar = Calendar.getInstance();
            int thisYear = calendar.get(Calendar.YEAR);
            int thisMonth = calendar.get(Calendar.MONTH) + 1;
            int today = calendar.get(Calendar.DAY_OF_MONTH);
            String birthdayStr = userPrefs.getBirthday();
            int birthday_year = Integer.parseInt(birthdayStr.substring(0, 4));
            int birthday_month = Integer.parseInt(birthdayStr.substring(5, 7));
            int birthday_day = Integer.parseInt(birthdayStr.substring(8, 10));
            // 1 once this year's date has been reached
            int dayAppend = 0;
            if (birthday_month < thisMonth || (birthday_month == thisMonth && birthday_day <= today)) {
                dayAppend = 1;
            }
            // Only birth years after 2010 get a computed age, which is the year difference plus
            // one once this year's birthday has passed; a difference of 3 with the birthday passed
            // gives 4, and earlier years give 1.
            if (birthday_year > 2010) {
                yearCompare = thisYear - birthday_year + dayAppend;
            } else {
                yearCompare = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            yearCompare = 1;
        } finally {
            // Runs even after a parse failure, so the view always shows an age of at least 1.
            if (yearCompare < 1) {
                yearCompare = 1;
            }
            birthdayAgeView.setText(String.valueOf(yearCompare));
        }
    }

    private void gotoIndex() {
        startActivity(new Intent(MainActivity.this, IndexActivity.class));
        finish();
    }

    /**
     * Accepting stores the flag so the dialog is not shown again and continues to the index
     * screen; cancelling finishes, so the app does not continue past this screen.
     */
    private void showPrivacyDialog() {
        TermsDialog dialog = new TermsDialog(this);
        dialog.setEnsureListener(new TermsDialog.OnEnsureClickListener() {

            @Override
            public void onEnsureClick() {
                userPrefs.setMainTerm(true);
                gotoIndex();
            }

        });
        dialog.setCancelListener(new TermsDialog.OnCancelClickListener() {

            @Override
            public void onCancelClick() {
                finish();
            }

        });
        dialog.show();
    }
}
