// Stand-in for the Alipay SDK (com.alipay.sdk.app): payment. There is no Alipay to pay through, so
// payV2 answers unpaid, as a user's cancel: the result map {resultStatus=6001, result="",
// memo=...} that the SDK gives. Only a test may set another answer, with setResultForTest.
package com.alipay.sdk.app;

import android.app.Activity;
import android.support.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static volatile Map<String, String> testResult;

    public PayTask(Activity activity) {
    }

    /** Blocks like the SDK's call; run it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> answer = testResult;
        return answer != null ? new HashMap<>(answer) : cancelled();
    }

    /** For tests only: the answer payV2 gives from now on (null: unpaid again). */
    @VisibleForTesting
    public static void setResultForTest(Map<String, String> result) {
        testResult = result != null ? new HashMap<>(result) : null;
    }

    static Map<String, String> cancelled() {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
