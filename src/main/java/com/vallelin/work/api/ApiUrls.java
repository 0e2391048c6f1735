package com.vallelin.work.api;

import android.content.Context;
import android.text.TextUtils;

import com.vallelin.work.R;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.util.UrlUtils;
import com.vallelin.work.util.UserPrefs;

import java.util.Map;

/**
 * Builds every URL the app calls from the one api_host string resource (res/values/config.xml).
 * API paths such as "/job/list.php" sit at the host's root; web pages under "/m", static files
 * under "/static" and the IM long-polling under "/im".
 */
public class ApiUrls {

    /**
     * Image of the invite QR code; callers add "?uid=".
     */
    public static final String inviteQrcodeUrl = host() + "/invite/qrcode.php";

    /**
     * The api_host setting without a trailing slash, read through the application context.
     */
    public static String host() {
        Context context = MyApplication.getAppContext();
        String host = context.getString(R.string.api_host);
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    public static String webHost() {
        return host() + "/m";
    }

    public static String staticHost() {
        return host() + "/static";
    }

    public static String imHost() {
        return host() + "/im";
    }

    /**
     * host + path + "?" + query. The logged-in user's uid and user_token are added, so the back
     * end knows who asks; a query that names its own uid or user_token (as the IM logout does)
     * keeps it. With no user and an empty query the URL has no "?".
     */
    public static String buildApiUrl(String path, String query) {
        StringBuilder sb = new StringBuilder(host());
        sb.append(path);
        String q = query == null ? "" : query;
        UserPrefs userPrefs = UserPrefs.getInstance(MyApplication.getAppContext(), "user");
        String uid = userPrefs.getUid();
        if (!TextUtils.isEmpty(uid)) {
            Map<String, String> given = UrlUtils.parseQuery(q);
            if (!given.containsKey("uid")) {
                q += (q.length() > 0 ? "&" : "") + "uid=" + uid;
            }
            if (!given.containsKey("user_token")) {
                q += "&user_token=" + userPrefs.getUserToken();
            }
        }
        if (q.length() > 0) {
            sb.append(path.contains("?") ? "&" : "?").append(q);
        }
        return sb.toString();
    }

    public static String buildUrl(String path, String query) {
        return buildApiUrl(path, query);
    }

    public static String getUrl(String path, String query) {
        return buildApiUrl(path, query);
    }
}
