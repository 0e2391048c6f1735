/*
 * Reads resultStatus from the auth result map and splits its result string on '&' into name=value
 * pairs. Only auth_code, result_code and user_id are kept; success, alipay_open_id and any other
 * name are ignored. A field whose pair is absent stays null.
 */
package com.vallelin.work.model;

import android.text.TextUtils;

import java.util.Map;

/**
 * 支付宝授权结果，读自 AuthTask.authV2 返回的 map. Its "result" is a query string such as
 * success=true&auth_code=xx&result_code=200&alipay_open_id=xx&user_id=xx, split here into its
 * values; with removeBrackets the quotes around each value are dropped.
 */
public class AlipayAuthResult {

    private String resultStatus;
    private String resultCode;
    private String authCode;
    private String alipayUserId;

    public AlipayAuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        // An empty or missing result leaves the three codes null and still keeps resultStatus.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        for (String pair : result.split("&")) {
            // A piece with no '=' is skipped, so an empty piece such as the one between "&&"
            // changes nothing.
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            // The split is at the first '=' only, so "auth_code=a=b" gives the value "a=b".
            String name = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (removeBrackets) {
                value = removeBrackets(value);
            }
            switch (name) {
                case "auth_code":
                    authCode = value;
                    break;
                case "result_code":
                    resultCode = value;
                    break;
                case "user_id":
                    alipayUserId = value;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Drops at most one double quote at each end: "\"200\"" becomes 200, and a value without
     * quotes comes back unchanged.
     */
    private static String removeBrackets(String str) {
        if (str.startsWith("\"")) {
            str = str.substring(1);
        }
        if (str.endsWith("\"")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getAlipayUserId() {
        return alipayUserId;
    }
}
