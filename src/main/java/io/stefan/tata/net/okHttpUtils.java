/*
 * Keeps one OkHttpClient in an enum singleton, built once with retry on connection failure and
 * 15-second read and connect timeouts; getOkHttpClient hands every caller that same instance.
 */
package io.stefan.tata.net;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public enum okHttpUtils {
    INSTANCE;
    private final static int TIMEOUT_READ = 15;
    private final static int TIMEOUT_CONNECTION  = 15;

    private final OkHttpClient okHttpClient  = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .readTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
            .connectTimeout(TIMEOUT_CONNECTION, TimeUnit.SECONDS)
            .build();

    public OkHttpClient getOkHttpClient(){
        return okHttpClient;
    }
}
