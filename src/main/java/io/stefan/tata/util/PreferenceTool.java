/*
 * Gives static access to one private preferences file. init opens it through the application
 * context and keeps a single editor that every put shares. Reads ignore pending puts, so getString
 * after putString but before commit still returns the old value. commit writes all pending puts
 * together, synchronously, and returns whether the write succeeded.
 */
package io.stefan.tata.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置工具：一个 SharedPreferences 文件，put 只写入暂存的 editor，commit 后才落盘。
 * init 须先于其它调用（DelegateApp.onCreate）。
 */
public class PreferenceTool {
    private static final String PREFERENCE_NAME = "tata_preferences";

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    public static void init(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void putString(String key, String value) {
        editor.putString(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
    }

    public static boolean commit() {
        return editor.commit();
    }
}
