/*
 * Returns the LeanCloud app ID and key from the AppCommon native library, which loads once at
 * class initialization.
 */
package io.stefan.tata.jni;

public class AppCommon {

    public static native String getLeanCloudAppId();

    public static native String getLeanCloudAppKey();

    static {
        System.loadLibrary("AppCommon");
    }
}
