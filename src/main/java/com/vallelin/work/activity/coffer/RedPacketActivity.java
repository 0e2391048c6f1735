/*
 * Red-packet screen of the coffer area. It shows the signed-in user's avatar and nickname from
 * userPrefs, then requests today's red-packet count and writes it into the header. Links lead to
 * TaskActivity to earn gold, LotteryActivity to spend it, RecordActivity for details and
 * UserInfoActivity from the avatar. The count request runs on RequestManager, and its reply comes
 * back on the main thread through a static Handler. That Handler holds the activity only weakly.
 */
package com.vallelin.work.activity.coffer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.activity.user.UserInfoActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 红包
 */
public class RedPacketActivity extends BaseActivity {
    /**
     * Created with the instance, so it exists before onCreate sends the request that posts to it.
     */
    private RedPacketHandler handler = new RedPacketHandler(this);
    /**
     * Static, holding only a weak reference, so queued replies do not keep a finished activity in
     * memory.
     */
    private static class RedPacketHandler extends Handler {
        private final WeakReference<RedPacketActivity> activityRef;
        public RedPacketHandler(RedPacketActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the activity was collected is dropped, not delivered to a
            // dead screen.
            if (activityRef.get() == null) {
                return;
            }
            // Code 0 matches the request code passed in loadTodayRedPacket; other codes are
            // ignored.
            if (msg.what == 0) {
                String json = (String) msg.obj;
                activityRef.get().handleTodayRedPacketResult(json);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coffer_red_packet);

        // One listener for both gold links; it tells them apart by view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.layout_earn_gold:
                        Intent data = new Intent(RedPacketActivity.this, TaskActivity.class);
                        startActivity(data);
                        break;
                    case R.id.layout_cost_gold:
                        Intent cost = new Intent(RedPacketActivity.this, LotteryActivity.class);
                        startActivity(cost);
                        break;
                }

            }
        };

        LinearLayout earnGold = (LinearLayout) findViewById(R.id.layout_earn_gold);
        earnGold.setOnClickListener(clickListener);

        LinearLayout costGold = (LinearLayout) findViewById(R.id.layout_cost_gold);
        costGold.setOnClickListener(clickListener);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews(){
        NetworkImageView iconImage = (NetworkImageView) findViewById(R.id.user_icon);
        iconImage.setDefaultImageResId(R.drawable.user_default);
        iconImage.setErrorImageResId(R.drawable.user_default);
        ImageLoader mImageLoader = RequestManager2.getInstance().getImageLoader();
        String icon = userPrefs.getIcon();
        String iconurl = userPrefs.getIconurl();
        String nick = userPrefs.getNick();
        // "0" means the user has no uploaded icon. An empty URL makes NetworkImageView show the
        // user_default image set above.
        if (icon.equals("0")){
            iconImage.setImageUrl("", mImageLoader);
        } else{
            iconImage.setImageUrl(iconurl, mImageLoader);
        }
        TextView nickname = (TextView) findViewById(R.id.username);
        nickname.setText(nick);
        iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RedPacketActivity.this, UserInfoActivity.class);
                startActivity(intent);
            }
        });

        // The count request goes out after the header views are filled. Its reply reaches
        // handleTodayRedPacketResult through the handler.
        loadTodayRedPacket();
        TextView tv_coffer_detail = (TextView) findViewById(R.id.tv_coffer_detail);
        tv_coffer_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent(RedPacketActivity.this, RecordActivity.class);
                startActivity(data);
            }
        });
    }
    private void loadTodayRedPacket() {
        // Empty second argument: the request carries no extra parameters.
        String url = ApiUrls.buildApiUrl("/coffer/today_red_packet.php", "");
        RequestManager.getInstance().get(url, 0, handler);
    }

    /**
     * Expects an object with an integer todayRedPacket. If the JSON is malformed or the key is
     * missing, the exception is caught and the count view keeps its layout text.
     */
    private void handleTodayRedPacketResult(String json) {
        try {
            JSONObject object = new JSONObject(json);
            int number = object.getInt("todayRedPacket");
            TextView todayRedPacket = (TextView) findViewById(R.id.tv_coffer_num);
            todayRedPacket.setText(Integer.toString(number));
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
