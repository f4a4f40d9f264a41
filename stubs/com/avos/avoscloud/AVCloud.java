// Stand-in for LeanCloud's AVCloud: calls the app's cloud functions, which run in-process (CloudHooks).
package com.avos.avoscloud;

import java.util.Map;

public class AVCloud {
    public static <T> void callFunctionInBackground(String name, Map<String, ?> params, FunctionCallback<T> callback) {
        Object result = null;
        AVException error = null;
        try {
            result = CloudHooks.callFunction(name, params);
        } catch (AVException e) {
            error = e;
        }
        @SuppressWarnings("unchecked") T t = (T) result;
        AVCallback.post(callback, t, error);
    }
}
