// Stand-in for the Baidu location SDK's internal settings class com.baidu.location.h.a, with the
// members HttpsPostThread reads: the log tag and the connect and read timeouts in milliseconds.
package com.baidu.location.h;

class a {

    static String a = "baidu_location_service";
    static int b = 12000;
    static int c = 12000;

    private a() {
    }
}
