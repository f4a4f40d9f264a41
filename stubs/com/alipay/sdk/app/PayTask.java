// Stand-in for Alipay's PayTask (com.alipay.sdk:alipaysdk-android). The real SDK is served, but
// without the Alipay app it tries to reach Alipay's servers and, with no network, answers 4000
// or 5000; billing is not rebuilt here. This plain stand-in answers unpaid (resultStatus "6001",
// user cancelled) and answers another status only when a test has set it beforehand with
// setNextResultStatus; no app code calls that. A paid answer (9000) also tells the app's cloud, as
// Alipay's notice does: the LeanCloud stand-in marks the order of the order string's out_trade_no paid.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import com.avos.avoscloud.CloudHooks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static final String CANCELLED = "6001", PAID = "9000";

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
        if (PAID.equals(status)) {
            notifyPaid(orderInfo);
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", CANCELLED.equals(status) ? "用户中途取消" : "");
        result.put("result", "");
        return result;
    }

    /** orderInfo: key=value pairs joined by &; biz_content holds the URL-encoded JSON with out_trade_no. */
    private static void notifyPaid(String orderInfo) {
        for (String pair : orderInfo.split("&")) {
            if (pair.startsWith("biz_content=")) {
                try {
                    String biz = URLDecoder.decode(pair.substring("biz_content=".length()), "UTF-8");
                    CloudHooks.orderPaid(new JSONObject(biz).getString("out_trade_no"));
                } catch (UnsupportedEncodingException | JSONException e) {
                    Log.w("PayTask", "paid order: " + e.getMessage());
                }
            }
        }
    }
}
