package com.vallelin.work.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the Alipay quick-login authorisation string that AlipayHelper has the back end sign
 * before AuthTask runs.
 */
public class AlipayAuthUtil {

    /**
     * The fields of an account-authorisation request (alipay.open.auth.sdk.code.get) for the
     * partner pid, the app appId and the merchant's targetId; rsa2 picks the RSA2 signature type,
     * otherwise RSA.
     */
    public static Map<String, String> buildAuthInfo(String pid, String appId, String targetId, boolean rsa2) {
        Map<String, String> keyValues = new LinkedHashMap<String, String>();
        keyValues.put("app_id", appId);
        keyValues.put("pid", pid);
        keyValues.put("apiname", "com.alipay.account.auth");
        keyValues.put("methodname", "alipay.open.auth.sdk.code.get");
        keyValues.put("app_name", "mc");
        keyValues.put("biz_type", "openservice");
        keyValues.put("product_id", "APP_FAST_LOGIN");
        keyValues.put("scope", "kuaijie");
        keyValues.put("target_id", targetId);
        keyValues.put("auth_type", "AUTHACCOUNT");
        keyValues.put("sign_type", rsa2 ? "RSA2" : "RSA");
        return keyValues;
    }

    /**
     * The fields as "key=value&key=value", each value URL-encoded as UTF-8, in the map's order.
     */
    public static String buildParam(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sb.append(entry.getKey()).append('=').append(value);
        }
        return sb.toString();
    }
}
