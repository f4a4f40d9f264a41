// Stand-in for the Baidu location SDK's internal HTTPS form poster com.baidu.location.h.e, with
// the members HttpsPostThread uses (h_2 request URL, k_2 form fields, j_2 reply text, a() before
// the request, access$4800, a(boolean) with the outcome) and the call that posts a form: it fills
// k_2 and starts the app's HttpsPostThread, which does the request.
package com.baidu.location.h;

import java.util.LinkedHashMap;
import java.util.Map;

class e {

    /** Request URL, set by HttpsPostThread. */
    String h_2;
    /** Form fields of the next post, sent in insertion order. */
    Map<String, Object> k_2 = new LinkedHashMap<>();
    /** Reply text (utf-8) of the last post, or null when it failed. */
    String j_2;
    /** Outcome of the last post: null while it runs, then true (HTTP 200) or false. */
    volatile Boolean succeeded;

    /** Posts the fields as an HTTPS form to url on a new thread; a(boolean) gets the outcome. */
    void a(String url, Map<String, ?> fields) {
        k_2 = new LinkedHashMap<>(fields);
        new HttpsPostThread(this, url).start();
    }

    /** Before the request: forgets the previous reply and outcome. */
    void a() {
        j_2 = null;
        succeeded = null;
    }

    /** Before the request: makes sure there is a form map to send, empty if no field was given. */
    static Map<String, Object> access$4800(e owner) {
        if (owner.k_2 == null) {
            owner.k_2 = new LinkedHashMap<>();
        }
        return owner.k_2;
    }

    /** After the request: records its outcome (the reply, if any, is in j_2). */
    void a(boolean ok) {
        succeeded = ok;
    }
}
