// Stand-in for LeanCloud's AVSMS: no SMS is sent. A random 6-digit code is made per phone number and
// written to the log; the sign-in and password-reset calls accept only that code, once.
package com.avos.avoscloud;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.Random;

public class AVSMS {
    private static final Random random = new Random();

    /** The second argument (an options object in the SDK) is not used; the app passes null. */
    public static void requestSMSCodeInBackground(String phone, Object option, RequestMobileCodeCallback callback) {
        AVException error = null;
        if (TextUtils.isEmpty(phone)) {
            error = new AVException(AVException.INVALID_PHONE_NUMBER, "Invalid mobile phone number.");
        } else {
            newCode(phone);
        }
        AVCallback.post(callback, null, error);
    }

    /** The code last made for the phone and not yet used, or null (for tests, as the SMS would be read). */
    public static String getLastCode(String phone) {
        synchronized (Store.class) {
            return Store.smsCodes.get(phone);
        }
    }

    static String newCode(String phone) {
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        synchronized (Store.class) {
            Store.smsCodes.put(phone, code);
        }
        Log.i("AVSMS", "SMS code for " + phone + ": " + code);
        return code;
    }

    /** True and the code is used up when it is the one made for the phone. */
    static boolean useCode(String phone, String code) {
        synchronized (Store.class) {
            if (code != null && code.equals(Store.smsCodes.get(phone))) {
                Store.smsCodes.remove(phone);
                return true;
            }
            return false;
        }
    }
}
