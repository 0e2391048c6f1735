/*
 * Keeps an instant-messaging session alive by long polling and turns server pushes into stored
 * counters, local broadcasts, sounds and vibration. login queues a request whose reply arrives as
 * what 0 in loginComplete. On success that stores the session cookie values in static fields and
 * starts a chain. connect runs one blocking GET on a new thread, and longPolling reads the body
 * and calls connect again, so each response starts the next request. Any failure clears mIsLogin,
 * and the monitor runnable logs in again within 10 seconds while an app user id exists. destroy
 * stops both the thread and the monitor.
 */
package com.vallelin.work.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.vallelin.work.R;
import com.vallelin.work.conf.ApiConf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMManager {

    private Context mContext;
    private String mUid, mUserToken;
    /**
     * These are static, so every instance shares the session cookie values, the cookie manager and
     * the poll sequence.
     */
    private static String mWeb, mCookie;
    private static CookieManager mManager = new CookieManager();
    private Thread mThread;
    private static int mSeq;
    private static String mPresence;
    /**
     * A random value from 0 to 999998, placed in every poll URL path for this instance.
     */
    private int mRandom;
    private boolean mIsLogin = false;
    /**
     * Monitor interval in milliseconds, that is 10 seconds.
     */
    private int DELAYED = 10000;

    private Handler monitorHandler = new Handler();
    /**
     * Rescheduling happens inside the try, so if login throws, postDelayed is skipped and
     * monitoring stops.
     */
    Runnable monitorRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!IMManager.this.isUserImLogin() && isUserAppLogin()) {
                    login();
                }
                monitorHandler.postDelayed(this, DELAYED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * new Handler() binds the monitor to the constructing thread's Looper, so this must be built
     * on a thread that has one. Field initializers, including mHandler, run before this body, so
     * login can pass a handler that is not null.
     */
    public IMManager(Context context) {
        this.mContext = context;
        this.mRandom = new Random().nextInt(999999);
        if (!isUserImLogin() && isUserAppLogin()) {
            login();
        }
        monitorHandler.postDelayed(monitorRunnable, DELAYED);
    }

    private void connect(final String url) {
        // Nothing is sent unless the session flag is set, so clearing mIsLogin ends the polling
        // chain.
        if (isUserImLogin()) {
            // connect is also called from inside a running poll thread, so the next thread starts
            // before the current one finishes, and mThread always points to the newest.
            mThread = new Thread() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    InputStream is = null;
                    try {
                        URL baseUrl = new URL(url);
                        conn = (HttpURLConnection) baseUrl.openConnection();
                        // With 60-second timeouts, a connect or read that takes longer throws, and
                        // the catch below clears the session.
                        conn.setConnectTimeout(60000);
                        conn.setReadTimeout(60000);
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // setFollowRedirects is static, so this turns off redirects for every
                        // HttpURLConnection in the process.
                        HttpURLConnection.setFollowRedirects(false);

                        URI baseUri = new URI(url);
                        // For example, web "a" and presence "b" give the value "web=a;presence=b",
                        // which is stored and then read back. It is sent as the header
                        // "Cookie:web=a;presence=b".
                        String urlCookie = "web=" + mWeb + ";presence=" + mPresence;
                        storeCookie(baseUri, urlCookie);
                        HttpCookie httpCookie = getCookies();
                        mCookie = httpCookie.getValue();
                        conn.setRequestProperty("Cookie", "Cookie:" + mCookie);
                        conn.connect();
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        byte[] data = new byte[1024];
                        int len = 0;
                        is = conn.getInputStream();
                        while ((len = is.read(data)) != -1) {
                            os.write(data, 0, len);
                        }
                        // The bytes are decoded with the platform default charset.
                        String ret = new String(os.toByteArray());
                        // The interrupt flag set by logout or destroy makes a response that
                        // finishes afterwards end the chain instead of starting another poll.
                        if (!interrupt) {
                            longPolling(ret);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any network or read error ends the chain, and the monitor logs in again
                        // on its next run.
                        mIsLogin = false;
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            };
            mThread.start();
        }
    }

    private void longPolling(String ret) {
        // The first request of a session uses the "/g/.../ctx" path. Later requests use "/k/"
        // followed by the current sequence number.
        if (ret.equals("")) { //连接成功，开始长轮询
            connect(ApiConf.IM_DOMAIN() + "/g/" + mRandom + "/" + mUid + "/ctx");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(ret);
                // A body without "t", or one that is not JSON, throws JSONException, which ends
                // the chain below.
                String t = jsonObject.getString("t");
                int type;
                // An unknown "t" maps to -1, matches no case, and starts no further poll; mIsLogin
                // is cleared so the monitor logs in again.
                switch (t) {
                    case "error":
                        type = 0;
                        break;
                    case "ctx":
                        type = 1;
                        break;
                    case "refresh":
                        type = 2;
                        break;
                    case "inform":
                        type = 3;
                        break;
                    default:
                        type = -1;
                        mIsLogin = false;
                }
                switch (type) {
                    case 0: //连接出错，重新登录
                        // The session flag stays set, and loginComplete starts a new chain once
                        // the fresh login reply arrives.
                        login();
                        break;
                    case 1: //接到通知
                        JSONObject ctx = jsonObject.getJSONObject("ctx");
                        sendNotice(ctx); //发送通知
                        // The server's seq replaces the local counter. For example, seq 5 makes
                        // the next poll ".../k/<random>/<uid>/5".
                        mSeq = jsonObject.getInt("seq");
                        connect(ApiConf.IM_DOMAIN() + "/k/" + mRandom + "/" + mUid + "/" + mSeq);
                        break;
                    case 2: //超时，重连
                        connect(ApiConf.IM_DOMAIN() + "/k/" + mRandom + "/" + mUid + "/" + mSeq);
                        break;
                    case 3: //接到信息
                        JSONArray infos = jsonObject.getJSONArray("infos");
                        // Only the first entry of infos is read. An entry whose category is
                        // neither ".ctx" nor "message" is skipped, but the sequence still
                        // advances.
                        String category = infos.getJSONObject(0).getString("c");
                        if (category.equals(".ctx")) {
                            JSONObject o = infos.getJSONObject(0).getJSONObject("o");
                            sendNotice(o); //通知视图更新
                        } else if (category.equals("message")) {
                            JSONObject o = infos.getJSONObject(0).getJSONObject("o");
                            sendMessage(o); //通知视图更新
                        }
                        // For example, seq 5 becomes 6, and the next poll asks for ".../6".
                        mSeq++;
                        connect(ApiConf.IM_DOMAIN() + "/k/" + mRandom + "/" + mUid + "/" + mSeq);
                        break;
                }
            } catch (JSONException e) {
                // A JSON error ends the chain and clears mIsLogin, so the monitor logs in
                // again.
                e.printStackTrace();
                mIsLogin = false;
            }
        }
    }

    //用户是否登录了App
    public boolean isUserAppLogin() {
        // The app counts as logged in when the "user" preferences hold a non-empty uid.
        String uid = SharePreferenceUtil.getInstance(mContext, "user").getUid();
        if (!TextUtils.isEmpty(uid)) {
            return true;
        }
        return false;
    }

    //用户是否登录了IM
    public boolean isUserImLogin() {
        return mIsLogin;
    }

    //登录到im
    public void login() {
        String url = ApiConf.api(ApiConf.IM_LOGIN, "");
        // The reply comes back to MyHandler as what 0. Clearing interrupt lets the new chain's
        // responses be handled.
        ActivityApiRequest.getInstance().addGetRequestQueue(url, 0, mHandler);
        interrupt = false;
    }

    //登录成功之后需要连接服务器长轮询
    private void loginComplete(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            int ret = jsonObject.getInt("ret");
            // Only ret 1 counts as success. Any other value leaves the session cleared, so the
            // monitor retries.
            if (ret == 1) { //登录成功
                mWeb = jsonObject.getString("web");
                mPresence = jsonObject.getString("cookie");
                mUid = SharePreferenceUtil.getInstance(mContext, "user").getUid();
                mUserToken = SharePreferenceUtil.getInstance(mContext, "user").getUserToken();
                mIsLogin = true;
                // The uid and token read here are the ones used in poll URLs and in logout.
                connect(ApiConf.IM_DOMAIN() + "/g/" + mRandom + "/" + mUid + "/ctx");
            } else {
                mIsLogin = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mIsLogin = false;
        }
    }

    /**
     * It is written by the caller's thread and read by the poll thread, so volatile makes the new
     * value visible there.
     */
    volatile boolean interrupt = false;

    //登出
    public void logout() {
        // The logout reply carries what 1, which MyHandler does not act on. Local state is reset
        // right away instead of waiting for that reply.
        if (mIsLogin) {
            String url = ApiConf.api(ApiConf.IM_LOGOUT, "uid=" + mUid + "&user_token=" + mUserToken);
            ActivityApiRequest.getInstance().addGetRequestQueue(url, 1, mHandler);
            mThread.interrupt();
            mThread = null;
            interrupt = true;
            mUid = "";
            mUserToken = "";
            mIsLogin = false;
        }
    }

    private MyHandler mHandler = new MyHandler(this);

    /**
     * Each counter present in data is saved, and a sound is flagged only if it grew. For example,
     * stored 3 and new 5 plays a sound, while new 2 is saved silently. A growing job count plays
     * the agent sound instead when the user type is "2".
     */
    private void sendNotice(JSONObject data) {
        try {
            SharePreferenceUtil sharePreferenceUtil = SharePreferenceUtil.getInstance(mContext, "user");
            boolean jobSoundFlag = false;
            boolean soundFlag = false;
            if (data.has("sysnotice")) {
                //系统通知
                int systemNoticeNum = sharePreferenceUtil.getSystemNoticeNum();
                sharePreferenceUtil.setSystemNoticeNum(data.getInt("sysnotice"));
                if (systemNoticeNum < data.getInt("sysnotice")) {
                    soundFlag = true;
                }
            }
            if (data.has("forumnotice")) {
                //论坛通知
                int forumNoticeNum = sharePreferenceUtil.getForumNoticeNum();
                sharePreferenceUtil.setForumNoticeNum(data.getInt("forumnotice"));
                if (forumNoticeNum < data.getInt("forumnotice")) {
                    soundFlag = true;
                }
            }
            if (data.has("jobnotice")) {
                //招聘通知
                int oldjobnotice = sharePreferenceUtil.getJobNoticeNum();
                if (TextUtils.equals(sharePreferenceUtil.getType(), "2")) {
                    if (oldjobnotice < data.getInt("jobnotice")) {
                        jobSoundFlag = true;
                    }
                }
                sharePreferenceUtil.setJobNoticeNum(data.getInt("jobnotice"));
                if (oldjobnotice < data.getInt("jobnotice")) {
                    soundFlag = true;
                }
            }
            if (data.has("message")) {
                //聊天通知
                int messageNoticeNum = sharePreferenceUtil.getMessageNoticeNum();
                sharePreferenceUtil.setMessageNoticeNum(data.getInt("message"));
                if (messageNoticeNum < data.getInt("message")) {
                    soundFlag = true;
                }
            }
            if (data.has("friendrequest")) {
                //好友请求
                int friendRequestNum = sharePreferenceUtil.getFriendRequestNum();
                sharePreferenceUtil.setFriendRequestNum(data.getInt("friendrequest"));
                if (friendRequestNum < data.getInt("friendrequest")) {
                    soundFlag = true;
                }
            }

            // Both broadcasts are sent on every call, even when no counter changed.
            Intent intent = new Intent();
            intent.setAction("NOTICE_UPDATE");
            Intent friendIntent = new Intent();
            friendIntent.setAction("FRIEND_REQUEST");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
            localBroadcastManager.sendBroadcast(intent);
            localBroadcastManager.sendBroadcast(friendIntent);
            // Sound and vibration also depend on the user's reminder setting. The agent sound
            // takes precedence over the general one.
            boolean remind = sharePreferenceUtil.getNoticeRemind();
            if (remind) {
                if (jobSoundFlag) {
                    notifyNotice(mContext, R.raw.agent);
                } else if (soundFlag) {
                    notifyNotice(mContext, R.raw.notice);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call makes its own player, which releases itself when playback completes.
     */
    public static void notifyNotice(Context context, int resource) {
        MediaPlayer mp = MediaPlayer.create(context, resource);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern waits 100 ms, vibrates 400 ms, waits 100 ms and vibrates 400 ms. Passing -1
        // means it does not repeat.
        long[] pattern = new long[]{100, 400, 100, 400};
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Message pushes skip the counters. The raw JSON goes out as the "info" extra, and the notice
     * sound plays whenever reminders are on.
     */
    private void sendMessage(JSONObject o) {
        Intent intent = new Intent();
        intent.setAction("MESSAGE_RECEIVE");
        intent.putExtra("info", o.toString());
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.sendBroadcast(intent);

        SharePreferenceUtil sharePreferenceUtil = SharePreferenceUtil.getInstance(mContext, "user");
        boolean remind = sharePreferenceUtil.getNoticeRemind();
        if (remind) {
            notifyNotice(mContext, R.raw.notice);
        }
    }

    /**
     * Each call installs mManager as the process-wide default CookieHandler with ACCEPT_ALL.
     */
    public static void storeCookie(URI uri, String cookieStr) {
        mManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(mManager);
        HttpCookie cookie = new HttpCookie("Cookie:", cookieStr);
        mManager.getCookieStore().add(uri, cookie);
    }

    /**
     * This returns the last cookie met while walking every URI in the store, or null if the store
     * is empty.
     */
    public static HttpCookie getCookies() {
        CookieStore store = mManager.getCookieStore();
        List<URI> uris = store.getURIs();
        HttpCookie res = null;
        for (URI uri : uris) {
            List<HttpCookie> cookies = store.get(uri);

            for (HttpCookie cookie : cookies) {
                res = cookie;
            }
        }
        return res;
    }

    /**
     * The thread and flag are reset only if a poll thread exists, but the monitor is always
     * removed. No logout request is sent.
     */
    public void destroy() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
            interrupt = true;
        }
        monitorHandler.removeCallbacks(monitorRunnable);
    }

    private static class MyHandler extends Handler {
        private final WeakReference<IMManager> mManager;

        public MyHandler(IMManager manager) {
            mManager = new WeakReference<IMManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what 0, the login reply, is handled. Other codes are ignored.
            if (mManager.get() != null) {
                switch (msg.what) {
                    case 0: //登录
                        mManager.get().loginComplete((String) msg.obj);
                        break;
                }
            }
        }
    }
}
