/*
 * Converts between query strings and String maps, URL-decoding and URL-encoding with UTF-8.
 * parseQuery gives a "url=" parameter special handling so that its value may contain raw & and =
 * characters.
 */
package com.vallelin.work.util;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UrlUtils {
    public static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (TextUtils.isEmpty(query))
            return params;

        try {
            String url;
            int index = query.indexOf("url=");
            if (query.contains("url=")) {
                int n = 4;
                url = query.substring(index + n);
                params.put("url", URLDecoder.decode(url, "UTF-8"));
                query = query.substring(0, index);
            }

            if (query.length() > 0) {
                String[] pairs = query.split("&");
                int i;
                for (String pair : pairs) {
                    i = pair.indexOf("=");
                    // Skips pairs with no '=' or with '=' first or last; for a repeated key, the
                    // last value wins.
                    if (i > 0 && i < (pair.length() - 1)) {
                        params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                                URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // A malformed % escape throws IllegalArgumentException, which stops parsing; the
            // entries added so far are still returned.
            e.printStackTrace();
        }
        return params;
    }

    public static String buildQuery(Map<String, String> params) {
        String result = "";
        if (params == null || params.isEmpty())
            return result;

        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        try {
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String value = URLEncoder.encode(entry.getValue(), "UTF-8");
                String key = URLEncoder.encode(entry.getKey(), "UTF-8");
                // Empty values are dropped after encoding, and "&" goes only before the second and
                // later pairs. For example, {a=1, b=""} gives "a=1".
                if (TextUtils.isEmpty(value))
                    continue;

                result += TextUtils.isEmpty(result) ? "" : "&";
                result += key + "=" + value;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
