/*
 * Static checks that each return true when a permission is not granted, plus a pass-through that
 * asks an Activity to request permissions. Most checks ask the PackageManager about the fixed
 * package name. The audio and location checks ask about the context's own process instead.
 */
package io.stefan.tata.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    /**
     * Shared by all checks and replaced on each call, so it holds whichever context's manager was
     * used last.
     */
    private static PackageManager packageManager;

    /**
     * Checks that use this name report that package's grants, no matter which context is passed.
     */
    private static String pkgName = "io.stefan.tata";

    public static boolean noReadCamera(Context context) {
        packageManager = context.getPackageManager();
        return packageManager.checkPermission(Manifest.permission.CAMERA, pkgName) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean noReadStorage(Context context) {
        packageManager = context.getPackageManager();
        return packageManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, pkgName) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean noReadAudio(Context context) {
        // During an incoming IPC this also reflects the calling process; otherwise it checks this
        // app.
        int permission = context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO);
        return permission != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean noReadContact(Context context) {
        packageManager = context.getPackageManager();
        return packageManager.checkPermission(Manifest.permission.READ_CONTACTS, pkgName) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean noReadPhone(Context context) {
        packageManager = context.getPackageManager();
        return packageManager.checkPermission(Manifest.permission.READ_PHONE_STATE, pkgName) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean noCallPhone(Context context) {
        packageManager = context.getPackageManager();
        return packageManager.checkPermission(Manifest.permission.CALL_PHONE, pkgName) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean noCoaseLocation(Context context) {
        // Tests coarse location only; fine location has its own check.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean noFineLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean noInternet(Context context) {
        packageManager = context.getPackageManager();
        return packageManager.checkPermission(Manifest.permission.INTERNET, pkgName) != PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Results arrive in the activity's onRequestPermissionsResult with the same requestCode.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
