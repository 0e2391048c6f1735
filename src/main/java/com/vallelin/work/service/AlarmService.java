/*
 * Checks whether today's overtime has been recorded and, if not, posts a reminder notification.
 * Each start command sends a GET to the overtime check endpoint and passes this service's handler
 * with what 0. The handler sends that reply to checkComplete. checkComplete stops the service
 * first, then parses the JSON and, when ret is 0, shows a notification that opens IndexActivity.
 */
package com.vallelin.work.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.vallelin.work.R;
import com.vallelin.work.activity.IndexActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.util.NotificationUtil;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 加班提醒 service
 */
public class AlarmService extends Service {
    /**
     * Holds the service through a weak reference, so a reply still queued does not keep a
     * destroyed service reachable.
     */
    private MyHandler mHandler = new MyHandler(this);

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Started by the daily reminder alarm: asks whether today's overtime is recorded; the answer
     * arrives as what 0.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One request is sent per start command, so repeated starts each send their own check.
        RequestManager.getInstance().get(ApiUrls.buildApiUrl("/overtime/check.php", ""), 0, mHandler);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void checkComplete(String data) {
        // Stopping comes before parsing, so the service ends on every reply path, including a
        // parse failure.
        stopSelf();
        // A reply of exactly "error" skips parsing, so no notification is shown.
        if (!data.equals("error")) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                int ret = jsonObject.getInt("ret");
                // Only ret 0 shows a notification. Any other value shows nothing, and so does a
                // missing "ret", because getInt throws and the catch below handles it.
                if (ret == 0) { //未完成
                    //创建通知栏
                    CharSequence tickerText = getString(R.string.notification_overtime);
                    CharSequence contentTitle = getString(R.string.add_overtime);
                    CharSequence contentText = getString(R.string.notification_overtime);
                    Intent notificationIntent = new Intent(this, IndexActivity.class);
                    // Request code 0 with FLAG_ONE_SHOT makes the tap intent usable only once.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                            PendingIntent.FLAG_ONE_SHOT);
                    // The fixed id means a new reminder replaces any overtime reminder still
                    // showing.
                    NotificationUtil.addNotification(this, NotificationUtil.NOTIFICATION_OVERTIME, tickerText,
                            contentTitle, contentText, contentIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class MyHandler extends Handler {
        private final WeakReference<AlarmService> mService;

        public MyHandler(AlarmService service) {
            mService = new WeakReference<AlarmService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the service has been collected is dropped.
            if (mService.get() != null) {
                switch (msg.what) {
                    case 0: //加班判定
                        mService.get().checkComplete((String) msg.obj);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
