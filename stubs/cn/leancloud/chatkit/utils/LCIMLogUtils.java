// Stand-in for LeanCloud ChatKit's LCIMLogUtils: error log under ChatKit's tag.
package cn.leancloud.chatkit.utils;

import android.util.Log;

public class LCIMLogUtils {
    public static void e(String message) {
        Log.e(LCIMConstants.LCIM_LOG_TAG, String.valueOf(message));
    }
}
