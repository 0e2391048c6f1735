/*
 * Daily sign-in screen. On open it calls the sign endpoint once and reads the reply, which is
 * delivered to a weakly held activity through SignHandler. If the reply says a sign-in happened, a
 * dialog shows for two seconds. The reply also gives the consecutive-day count and lottery
 * chances. The count goes into a description and selects which of the 7, 15 and 60 day reward rows
 * is marked as received. The chance count is shown in a toast. A second reply type, code 1, ends
 * in handleReceiveResult, which shows a toast on success.
 */
package com.vallelin.work.activity.coffer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.ContentViewDialog;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SignActivity extends BaseActivity {
    /**
     * Built with the instance, so it is ready when onCreate sends the request.
     */
    private SignHandler handler = new SignHandler(this);

    /**
     * This uses the same weak-reference pattern as RedPacketActivity. Code 0 carries the sign
     * reply, and code 1 is passed to handleReceiveResult.
     */
    private static class SignHandler extends Handler {
        private final WeakReference<SignActivity> activityRef;
        public SignHandler(SignActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef.get() == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    String response = (String) msg.obj;
                    activityRef.get().handleSignResult(response);
                    break;

                case 1:
                    String json = (String) msg.obj;
                    activityRef.get().handleReceiveResult(json);
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        // The request doubles as the sign-in action and the info fetch; its reply is handled as
        // code 0.
        loadSignInfo();
    }

    private void loadSignInfo() {
        String url = ApiUrls.buildApiUrl("/coffer/sign.php", "");
        RequestManager.getInstance().get(url, 0, handler);
    }

    private void handleSignResult(String json) {
        // A body of exactly "error" is skipped with no UI change; anything else is parsed as JSON.
        if (!TextUtils.equals("error", json)) {
            try {
                JSONObject object = new JSONObject(json);
                int ret = object.getInt("ret");
                boolean isSign = object.getBoolean("isSign");
                // The dialog is handled separately from ret, so it can appear even when ret is not
                // 1.
                if (isSign == true){
                    final LayoutInflater inflater = getLayoutInflater();
                    final View content = inflater.inflate(R.layout.dialog_sign, null);
                    ContentViewDialog dialog = new ContentViewDialog(this, content, R.style.dialog);
                    dialog.show();
                    // A one-shot Timer dismisses the dialog after 2000 ms and then cancels itself,
                    // so its thread does not linger.
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            dialog.dismiss();
                            timer.cancel();
                        }
                    };
                    timer.schedule(task, 2000);
                }
                if (ret == 1){
                    // Only when ret is 1 are signInfo and lotteryChance read. A missing key throws
                    // into the catch, which leaves the rest of the screen unchanged.
                    JSONObject signInfo = object.getJSONObject("signInfo");
                    int num = signInfo.getInt("num");
                    TextView explainText = (TextView) findViewById(R.id.tv_continuity_sign);
                    String description = getString(R.string.continuity_sign);
                    // The "{num}" placeholder in the string resource is replaced with the day
                    // count. With num 5, for example, the text says 5 days.
                    description = description.replace("{num}",String.valueOf(num));
                    explainText.setText(description);

                    TextView receive_state_seven = (TextView) findViewById(R.id.tv_obtain_state_seven);
                    TextView receive_state_fifteen = (TextView) findViewById(R.id.tv_obtain_state_fifteen);
                    TextView receive_state_sixty = (TextView) findViewById(R.id.tv_obtain_state_sixty);
                    // Exactly one row at most is marked received, the one for the highest
                    // threshold reached. For num 0 to 6 none is. For 7 to 14 only the 7-day row
                    // is, for 15 to 59 only the 15-day row, and for 60 and above only the 60-day
                    // row. For example, num 20 shows the 15-day row in orange with no background,
                    // and the 7-day and 60-day rows grey.
                    if (num < 7){
                        receive_state_seven.setText(getString(R.string.no_receive));
                        receive_state_seven.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                        receive_state_seven.setBackgroundResource(R.drawable.button_unable_circle);
                        receive_state_fifteen.setText(getString(R.string.no_receive));
                        receive_state_fifteen.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                        receive_state_fifteen.setBackgroundResource(R.drawable.button_unable_circle);
                        receive_state_sixty.setText(getString(R.string.no_receive));
                        receive_state_sixty.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                        receive_state_sixty.setBackgroundResource(R.drawable.button_unable_circle);
                    } else if (num < 15){
                        receive_state_seven.setText(getString(R.string.receiveed_prize));
                        receive_state_seven.setTextColor(ContextCompat.getColor(this, R.color.orange));
                        // Resource id 0 removes the background, so a received row loses the
                        // disabled circle.
                        receive_state_seven.setBackgroundResource(0);
                        receive_state_fifteen.setText(getString(R.string.no_receive));
                        receive_state_fifteen.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                        receive_state_fifteen.setBackgroundResource(R.drawable.button_unable_circle);
                        receive_state_sixty.setText(getString(R.string.no_receive));
                        receive_state_sixty.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                        receive_state_sixty.setBackgroundResource(R.drawable.button_unable_circle);
                    } else if (num < 60){
                        receive_state_seven.setText(getString(R.string.no_receive));
                        receive_state_seven.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                        receive_state_seven.setBackgroundResource(R.drawable.button_unable_circle);
                        receive_state_fifteen.setText(getString(R.string.receiveed_prize));
                        receive_state_fifteen.setTextColor(ContextCompat.getColor(this, R.color.orange));
                        receive_state_fifteen.setBackgroundResource(0);
                        receive_state_sixty.setText(getString(R.string.no_receive));
                        receive_state_sixty.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                        receive_state_sixty.setBackgroundResource(R.drawable.button_unable_circle);
                    } else{
                        receive_state_seven.setText(getString(R.string.no_receive));
                        receive_state_seven.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                        receive_state_seven.setBackgroundResource(R.drawable.button_unable_circle);
                        receive_state_fifteen.setText(getString(R.string.no_receive));
                        receive_state_fifteen.setTextColor(ContextCompat.getColor(this, R.color.gray_999));
                        receive_state_fifteen.setBackgroundResource(R.drawable.button_unable_circle);
                        receive_state_sixty.setText(getString(R.string.receiveed_prize));
                        receive_state_sixty.setTextColor(ContextCompat.getColor(this, R.color.orange));
                        receive_state_sixty.setBackgroundResource(0);
                    }

                    int lotteryChance = object.getInt("lotteryChance");
                    String chance = getString(R.string.congratulate_obtain_chance_lottery);
                    chance = chance.replace("{num}",String.valueOf(lotteryChance));
                    // A toast shows only for 1, 2 or 3 chances; 0 or any larger value shows
                    // nothing.
                    if (lotteryChance == 1) {
                        Toast.makeText(this, chance, Toast.LENGTH_SHORT).show();
                    } else if (lotteryChance == 2) {
                        Toast.makeText(this, chance, Toast.LENGTH_SHORT).show();
                    } else if (lotteryChance == 3) {
                        Toast.makeText(this, chance, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a toast only when ret is 1. The reply must also hold an integer num, or getInt throws
     * and no toast appears.
     */
    private void handleReceiveResult(String response) {
        try {
            JSONObject object = new JSONObject(response);
            int ret = object.getInt("ret");
            int num = object.getInt("num");
            if (ret == 1){
                String chance = getString(R.string.receive_success);
                Toast.makeText(this, chance, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
