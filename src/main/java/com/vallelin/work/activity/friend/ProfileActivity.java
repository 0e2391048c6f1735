/*
 * Shows another user's profile, loaded by the uid passed in the starting intent, and offers friend
 * actions on it. onCreate shows a loading state and queues a GET whose reply comes back through
 * MyHandler. MyHandler routes each reply by its what code: 0 goes to initComplete, 2 to
 * reportComplete and 3 to deleteFriendComplete, and it has no case for the friend-request code 1.
 * initComplete fills every view and wires the buttons; the friend menu leads to editing a note,
 * reporting or deleting, each posting its own tagged request. A local broadcast receiver,
 * registered in onCreate and removed in onDestroy, keeps the shown note current and closes the
 * screen when this friend is deleted.
 */
package com.vallelin.work.activity.friend;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.notice.DialogueActivity;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.custom.CircleImageView;
import com.vallelin.work.custom.CustomDialog;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.LoginOnClickListener;
import com.vallelin.work.custom.ProfileMenuDialog;
import com.vallelin.work.util.ActivityApiRequest;
import com.vallelin.work.util.DisplayUtil;
import com.vallelin.work.util.ImageBlur;
import com.vallelin.work.util.MyImageLoader;
import com.vallelin.work.util.SharePreferenceUtil;
import com.vallelin.work.util.StrUtil;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    /**
     * Uid of the profile being shown, read from the intent extra "uid" in init; it is the
     * profileuid query value, the id matched against FRIEND_DEL broadcasts, and the target of
     * messaging, notes, reports and deletion.
     */
    private String mProfileUid;
    /**
     * Nickname from the last profile reply; it stays empty until initComplete runs, so a
     * NOTE_UPDATE arriving earlier shows an empty nick.
     */
    private String mNick = "";
    /**
     * Report type code, one of "0" to "4", set by the report dialog just before report() reads it.
     */
    private String mChoice = "";

    /**
     * Request replies are tagged with what codes: 0 profile load, 1 friend request, 2 report, 3
     * delete.
     */
    private MyHandler mHandler = new MyHandler(this);
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Applies the same display rule as initComplete. A non-empty note becomes the main
                // name and the nick moves to a second line with a prefix; an empty note puts the
                // nick back as the name and hides the second line.
                case "NOTE_UPDATE":
                    TextView name = (TextView)findViewById(R.id.note);
                    TextView tvNick = (TextView)findViewById(R.id.tv_nick);
                    String note = intent.getStringExtra("note");
                    if(!TextUtils.isEmpty(note)) {
                        name.setText(note);

                        String nickStr = getString(R.string.nick_profile) + mNick;
                        tvNick.setText(nickStr);
                        tvNick.setVisibility(View.VISIBLE);
                    } else {
                        name.setText(mNick);
                        tvNick.setVisibility(View.GONE);
                    }
                    break;
                // Finishes only when the deleted uid matches this profile. deleteFriendComplete
                // sends this same broadcast, so a successful delete from this screen also closes
                // it.
                case "FRIEND_DEL":
                    String fuid = intent.getStringExtra("fuid");
                    if(fuid.equals(mProfileUid)){
                        finish();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // The loading state stays up until the profile reply arrives, because initComplete hides
        // it first.
        this.showLoading();
        init();

        // These broadcasts go through LocalBroadcastManager, so only senders inside this app reach
        // the receiver.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NOTE_UPDATE");
        intentFilter.addAction("FRIEND_DEL");
        localBroadcastManager.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so a destroyed activity is no longer called
        // back.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    private void init() {
        mProfileUid = getIntent().getStringExtra("uid");
        // Code 0 makes MyHandler pass the reply body to initComplete.
        ActivityApiRequest.getInstance().addGetRequestQueue(ApiConf.api(ApiConf.PROFILE, "profileuid="+ mProfileUid), 0, mHandler);
    }

    /**
     * Fills the screen from the profile reply. Views change only when ret is 1; any other value
     * leaves the screen empty once loading is hidden. A JSONException stops filling at the failing
     * field, so views set before it keep their new values.
     */
    private void initComplete(String jsonData) {
        this.hideLoading();

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            final int ret = jsonObject.getInt("ret");
            if (ret == 1) {
                final JSONObject userInfo = jsonObject.getJSONObject("userInfo");
                // The overflow menu with note, report and delete appears only for friends.
                if(jsonObject.getBoolean("isFriend")) {
                    final IconTextView tvMenu = (IconTextView)findViewById(R.id.tv_menu);
                    tvMenu.setVisibility(View.VISIBLE);
                    tvMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMenu();
                        }
                    });
                } else {
                    final IconTextView tvMenu = (IconTextView)findViewById(R.id.tv_menu);
                    tvMenu.setVisibility(View.GONE);
                }

                ImageLoader mImageLoader = MyImageLoader.getInstance().getImageLoader();
                final CircleImageView icon = (CircleImageView)findViewById(R.id.icon);
                final ImageView imageBackground = (ImageView)findViewById(R.id.iv_bg);
                // The "icon" field is a numeric string. A value above 0 means the user has a
                // custom avatar at iconurl; anything else uses the bundled default.
                if(Integer.parseInt(userInfo.getString("icon")) > 0){
                    mImageLoader.get(userInfo.getString("iconurl"), new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a failed download, only the avatar's error image is set; the
                            // background is left unblurred.
                            icon.setErrorImageResId(R.drawable.user_default);
                        }

                        @Override
                        public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                            // The blur is deferred to the background view's next pre-draw pass.
                            // The listener removes itself first, so the blur runs only once.
                            if(response.getBitmap() != null){
                                imageBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        imageBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                                        Bitmap bitmap = response.getBitmap();
                                        ImageBlur.getInstance(ProfileActivity.this).blur(bitmap, imageBackground);
                                        return true;
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // The default avatar doubles as the blurred background, decoded from resources
                    // at pre-draw time.
                    icon.setImageResource(R.drawable.user_default);
                    imageBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            imageBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.user_default);
                            ImageBlur.getInstance(ProfileActivity.this).blur(bmp, imageBackground);
                            return true;
                        }
                    });
                }
                // Runs in both branches, so the NetworkImageView also loads iconurl itself through
                // the shared loader.
                icon.setImageUrl(userInfo.getString("iconurl"), mImageLoader);

                mNick = userInfo.getString("nick");
                String note = userInfo.getString("note");
                TextView name = (TextView)findViewById(R.id.note);
                TextView tvNick = (TextView)findViewById(R.id.tv_nick);
                if(!TextUtils.isEmpty(note)) {
                    name.setText(note);

                    String nickStr = getString(R.string.nick_profile) + mNick;
                    tvNick.setText(nickStr);
                    tvNick.setVisibility(View.VISIBLE);
                } else {
                    name.setText(mNick);
                    tvNick.setVisibility(View.GONE);
                }

                TextView state = (TextView)findViewById(R.id.state_agent);
                IconTextView ico = (IconTextView)findViewById(R.id.ico_state);
                if(userInfo.getBoolean("online")) {
                    state.setText(R.string.online);
                    ico.setText(R.string.ico_all);
                    // Only the online case sets the icon colour; the away case keeps whatever
                    // colour the view already has.
                    ico.setTextColor(ContextCompat.getColor(this, R.color.white));
                } else {
                    state.setText(R.string.leave);
                    ico.setText(R.string.ico_leave);
                }

                // Shown here and hidden again near the end of this block when neither gender nor a
                // usable birth year is present.
                final LinearLayout infoLayout = (LinearLayout)findViewById(R.id.layout_info);
                infoLayout.setVisibility(View.VISIBLE);

                IconTextView genderView = (IconTextView)findViewById(R.id.gender);
                TextView ageView = (TextView)findViewById(R.id.age);
                String gender = userInfo.getString("gender");
                // Gender codes: "0" hides the badge, "1" and "2" pick an icon and a coloured
                // circle. Any other value leaves the badge as the layout defines it.
                switch (gender) {
                    case "0":
                        genderView.setVisibility(View.GONE);
                        break;
                    case "1":
                        genderView.setText(getString(R.string.ico_man));
                        genderView.setBackgroundResource(R.drawable.shape_blue_circle);
                        genderView.setVisibility(View.VISIBLE);
                        break;
                    case "2":
                        genderView.setText(getString(R.string.ico_woman));
                        genderView.setBackgroundResource(R.drawable.shape_red_circle);
                        genderView.setVisibility(View.VISIBLE);
                        break;
                }
                String birthday = userInfo.getString("birthday");
                int birthYear = 0;
                if(!TextUtils.isEmpty(birthday)){
                    // The age is the current calendar year minus the first four characters of the
                    // birthday, with no month or day adjustment. A prefix of "0000" parses to 0
                    // and hides the age view.
                    birthYear = Integer.parseInt(birthday.substring(0, 4));
                    int currYear = Calendar.getInstance().get(Calendar.YEAR);
                    if(birthYear == 0) {
                        ageView.setVisibility(View.GONE);
                    } else {
                        String ageStr = (currYear - birthYear) + getString(R.string.sui);
                        ageView.setText(ageStr);
                        ageView.setVisibility(View.VISIBLE);
                    }
                }
                // Hides the whole gender/age row when gender is unset and the birthday is empty or
                // has a year of 0.
                if((gender.equals("0") || TextUtils.isEmpty(gender)) && (TextUtils.isEmpty(birthday) || birthYear == 0)) {
                    infoLayout.setVisibility(View.GONE);
                }

                TextView tvHometown = (TextView)findViewById(R.id.native_place);
                // StrUtil formats the place string and is given the not-set text as its fallback.
                String hometown = StrUtil.getPlaceStr(userInfo.getString("hometownstr"), getString(R.string.no_set));
                tvHometown.setText(hometown);

                TextView tvCurrentplace = (TextView)findViewById(R.id.present_place);
                String currentplace = StrUtil.getPlaceStr(userInfo.getString("currentplacestr"), getString(R.string.no_set));
                tvCurrentplace.setText(currentplace);

                LinearLayout photoLayout = (LinearLayout)findViewById(R.id.photo);
                // The photo section and each thumbnail below open the same PostActivity for this
                // user's uid and nick.
                photoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(ProfileActivity.this, PostActivity.class);
                            intent.putExtra("uid", userInfo.getString("uid"));
                            intent.putExtra("nick", userInfo.getString("nick"));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                LinearLayout photoListLayout = (LinearLayout)findViewById(R.id.photo_list);
                // Clearing first keeps thumbnails from piling up if this method runs again.
                photoListLayout.removeAllViews();
                JSONArray photoList = userInfo.getJSONArray("photoList");
                for(int i = 0; i < photoList.length(); i++) {
                    // Inflated with no parent, so layout params are set explicitly: 60dp squares
                    // with a 5dp gap on the right.
                    View view = getLayoutInflater().inflate(R.layout.item_post_photo, null);
                    NetworkImageView imageView = (NetworkImageView)view.findViewById(R.id.post_photo_show);
                    final int size = DisplayUtil.dip2px(this, 60);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    lp.rightMargin = DisplayUtil.dip2px(this, 5);
                    view.setLayoutParams(lp);

                    // A grey placeholder covers both the loading and the error state of each
                    // thumbnail.
                    imageView.setDefaultImageResId(R.color.gray_eee);
                    imageView.setErrorImageResId(R.color.gray_eee);
                    ImageLoader imageLoader = MyImageLoader.getInstance().getImageLoader();
                    imageView.setImageUrl(photoList.getJSONObject(i).getString("url"), imageLoader);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent(ProfileActivity.this, PostActivity.class);
                                intent.putExtra("uid", userInfo.getString("uid"));
                                intent.putExtra("nick", userInfo.getString("nick"));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    photoListLayout.addView(view);
                }

                TextView add = (TextView)findViewById(R.id.add_friend);
                // Staff accounts and existing friends get a send-message button; anyone else gets
                // the add-friend flow.
                if(!jsonObject.getBoolean("staff") && !jsonObject.getBoolean("isFriend")) {
                    // When checkRequest is true, a request can be sent; otherwise the button only
                    // shows the already-requested look, with no listener attached in this branch.
                    if(jsonObject.getBoolean("checkRequest")) {
                        add.setOnClickListener(new LoginOnClickListener() {
                            @Override
                            public void click(View v) {
                                // The requester's uid comes from the "user" preferences.
                                String uid = SharePreferenceUtil.getInstance(ProfileActivity.this, "user").getUid();
                                TextView button = (TextView)v;
                                try {
                                    requestAddFriend(uid, userInfo.getString("uid"));

                                    // The button is disabled right after queuing the request,
                                    // without waiting for a reply, because MyHandler does not read
                                    // code 1 replies.
                                    button.setText(getString(R.string.has_request_friend));
                                    button.setBackgroundResource(R.drawable.button_unable);
                                    button.setEnabled(false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        add.setText(getString(R.string.has_request_friend));
                        add.setBackgroundResource(R.drawable.button_unable);
                    }
                } else {
                    add.setText(getString(R.string.send_message));
                    add.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens a chat with the profile user, keyed by mProfileUid.
                            Intent intent = new Intent(ProfileActivity.this, DialogueActivity.class);
                            intent.putExtra("uid", mProfileUid);
                            startActivity(intent);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the requester and target uids tagged with code 1; MyHandler has no case for that code,
     * so the reply is not read.
     */
    private void requestAddFriend(String uid, String fuid) {
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("fuid", fuid);
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.FRIEND_REQUEST, ""), 1, mHandler, map);
    }

    /**
     * Opens the friend menu. Any item click dismisses it, including ids outside the three handled
     * ones.
     */
    private void showMenu() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_profile_menu, null);
        final ProfileMenuDialog dialog = new ProfileMenuDialog(this, contentView);
        dialog.setOnItemListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    // The note screen receives both the friend uid and the current nick; an
                    // updated note returns through the NOTE_UPDATE broadcast.
                    case R.id.layout_edit_note:
                        Intent intent = new Intent(ProfileActivity.this, NoteActivity.class);
                        intent.putExtra("fuid", mProfileUid);
                        intent.putExtra("nick", mNick);
                        startActivity(intent);
                        break;
                    case R.id.layout_report:
                        showReportDialog();
                        break;
                    case R.id.layout_delete:
                        showDelFriendDialog();
                        break;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lists report reasons from a string array. The picked row index becomes the type code, so row
     * 3 sends "3", and the report is posted at once with no second confirmation.
     */
    private void showReportDialog() {
        String[] mItems = getResources().getStringArray(R.array.user_report_array);
        String title = getString(R.string.report_reason);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(mItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                mChoice = "0";
                                break;
                            case 1:
                                mChoice = "1";
                                break;
                            case 2:
                                mChoice = "2";
                                break;
                            case 3:
                                mChoice = "3";
                                break;
                            case 4:
                                mChoice = "4";
                                break;
                        }
                        report();
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Posts the reason code, the reporter uid as "uid" and the reported user as "uid2", tagged
     * with code 2 so the reply reaches reportComplete.
     */
    private void report() {
        String uid = SharePreferenceUtil.getInstance(ProfileActivity.this, "user").getUid();
        Map<String, String> map = new HashMap<>();
        map.put("type", mChoice);
        map.put("uid", uid);
        map.put("uid2", mProfileUid);
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.USER_REPORT, ""), 2, mHandler, map);
    }

    /**
     * Confirms with a toast only when ret is 1; any other ret or a parse failure is silent apart
     * from the stack trace.
     */
    private void reportComplete(String obj) {
        try {
            JSONObject jsonObject = new JSONObject(obj);
            int ret = jsonObject.getInt("ret");
            if (ret == 1) {
                Toast.makeText(ProfileActivity.this, getString(R.string.report_success), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cancelable is turned off, so only the two buttons close the confirmation.
     */
    private void showDelFriendDialog() {
        final CustomDialog dialog = new CustomDialog(this, getString(R.string.confirm_del_friend));
        dialog.setCancelable(false);
        dialog.setOnNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete request is queued before the dialog closes; the result arrives later
                // through code 3.
                deleteFriend();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts the current user's uid and the friend's uid, tagged with code 3 so the reply reaches
     * deleteFriendComplete.
     */
    private void deleteFriend() {
        String uid = SharePreferenceUtil.getInstance(ProfileActivity.this, "user").getUid();
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("fuid", mProfileUid);
        ActivityApiRequest.getInstance().addPostRequestQueue(ApiConf.api(ApiConf.DEL_FRIEND, ""), 3, mHandler, map);
    }

    /**
     * On ret 1, it broadcasts FRIEND_DEL with this uid so listening screens, including this one,
     * react, then opens the friend list. A parse failure shows a failure toast; a ret other than 1
     * shows nothing.
     */
    private void deleteFriendComplete(String obj) {
        try{
            JSONObject jsonObject = new JSONObject(obj);
            int ret = jsonObject.getInt("ret");
            if(ret == 1) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("FRIEND_DEL");
                broadcastIntent.putExtra("fuid", mProfileUid);
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(ProfileActivity.this);
                localBroadcastManager.sendBroadcast(broadcastIntent);

                Intent intent = new Intent(ProfileActivity.this, FriendActivity.class);
                startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(ProfileActivity.this, getString(R.string.del_friend_fail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A static class with a weak reference, so queued replies do not keep a destroyed activity in
     * memory.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ProfileActivity> mActivity;

        public MyHandler(ProfileActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Replies that arrive after the activity has been collected are dropped. Each handled
            // message's obj is cast to the String reply body.
            if(mActivity.get() != null){
                switch (msg.what){
                    case 0:
                        mActivity.get().initComplete((String)msg.obj);
                        break;
                    case 2:
                        mActivity.get().reportComplete((String)msg.obj);
                        break;
                    case 3:
                        mActivity.get().deleteFriendComplete((String)msg.obj);
                        break;
                }
            }
        }
    }
}
