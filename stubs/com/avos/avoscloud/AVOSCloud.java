// Stand-in for LeanCloud's AVOSCloud: start-up settings. initialize opens a new, empty in-process
// store (each app start is a new process) and forgets the current user; server addresses and log
// switches are only recorded, nothing is contacted.
package com.avos.avoscloud;

import android.content.Context;

import java.util.EnumMap;
import java.util.Map;

public class AVOSCloud {
    public enum SERVER_TYPE { API, ENGINE, PUSH, RTM }

    static final Map<SERVER_TYPE, String> servers = new EnumMap<>(SERVER_TYPE.class);
    static boolean debugLog;
    static boolean lastModify;

    public static void setServer(SERVER_TYPE type, String url) {
        servers.put(type, url);
    }

    public static void initialize(Context context, String applicationId, String clientKey) {
        Store.reset(context);
        AVUser.currentUser = null;
        AVInstallation.current = null;
    }

    public static void setDebugLogEnabled(boolean enabled) {
        debugLog = enabled;
    }

    public static void setLastModifyEnabled(boolean enabled) {
        lastModify = enabled;
    }
}
