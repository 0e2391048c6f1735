// Stand-in for the Alipay SDK (com.alipay.sdk.app): sign-in authorization. There is no Alipay to
// authorize through, so authV2 answers as a user's cancel: {resultStatus=6001, result="", memo=...},
// the SDK's result map. Only a test may set another answer, with setResultForTest.
package com.alipay.sdk.app;

import android.app.Activity;
import android.support.annotation.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

public class AuthTask {

    private static volatile Map<String, String> testResult;

    public AuthTask(Activity activity) {
    }

    /** Blocks like the SDK's call; run it off the main thread. */
    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> answer = testResult;
        return answer != null ? new HashMap<>(answer) : PayTask.cancelled();
    }

    /** For tests only: the answer authV2 gives from now on (null: cancelled again). */
    @VisibleForTesting
    public static void setResultForTest(Map<String, String> result) {
        testResult = result != null ? new HashMap<>(result) : null;
    }
}
