// Stand-in for LeanCloud's AVAnalytics: the analytics server is not rebuilt; the switch is recorded.
package com.avos.avoscloud;

import android.content.Context;

public class AVAnalytics {
    static boolean crashReport;

    public static void enableCrashReport(Context context, boolean enabled) {
        crashReport = enabled;
    }
}
