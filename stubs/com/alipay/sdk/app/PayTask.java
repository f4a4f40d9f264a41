// Stand-in for Alipay's PayTask (com.alipay.sdk:alipaysdk-android). The real SDK is served, but
// without the Alipay app it tries to reach Alipay's servers and, with no network, answers 4000
// or 5000; billing is not rebuilt here. This plain stand-in answers unpaid (resultStatus "6001",
// user cancelled) and answers another status only when a test has set it beforehand with
// setNextResultStatus; no app code calls that.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static final String CANCELLED = "6001";

    private static String nextResultStatus;

    public PayTask(Activity activity) {
    }

    /** Tests only: the status the next payV2 answers (e.g. "9000"), once. */
    public static synchronized void setNextResultStatus(String resultStatus) {
        nextResultStatus = resultStatus;
    }

    private static synchronized String takeResultStatus() {
        String status = nextResultStatus != null ? nextResultStatus : CANCELLED;
        nextResultStatus = null;
        return status;
    }

    /** Answers the map the app reads: resultStatus, memo and result (empty). */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status = takeResultStatus();
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", CANCELLED.equals(status) ? "用户中途取消" : "");
        result.put("result", "");
        return result;
    }
}
