// Stand-in for Baidu map SDK's SDKInitializer: the app calls initialize once at start; the
// stand-in keeps the application context and needs no key or native library.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context appContext;

    private SDKInitializer() {
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
