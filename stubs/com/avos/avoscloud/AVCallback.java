// Stand-in for LeanCloud's AVCallback: base of every storage callback. The stand-in does its work at
// call time and hands the result to the callback on the main thread, as the SDK does.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

public abstract class AVCallback<T> {

    /** Delivers at once on the calling thread (the app calls it from inside another callback). */
    public void internalDone(T t, AVException e) {
        internalDone0(t, e);
    }

    protected abstract void internalDone0(T t, AVException e);

    /** Posts the result to the main looper; a null callback is skipped. */
    static <T> void post(final AVCallback<T> callback, final T t, final AVException e) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.internalDone(t, e));
        }
    }
}
