/*
 * Native side of io.stefan.tata.jni.AppCommon: hands the LeanCloud app id and key to the app.
 * They are not kept in this file: each is read from a setting, the environment variables
 * LEANCLOUD_APP_ID and LEANCLOUD_APP_KEY, and is empty when unset.
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value ? value : "");
}

JNIEXPORT jstring JNICALL Java_io_stefan_tata_jni_AppCommon_getLeanCloudAppId(JNIEnv *env, jclass cls) {
    return setting(env, "LEANCLOUD_APP_ID");
}

JNIEXPORT jstring JNICALL Java_io_stefan_tata_jni_AppCommon_getLeanCloudAppKey(JNIEnv *env, jclass cls) {
    return setting(env, "LEANCLOUD_APP_KEY");
}
