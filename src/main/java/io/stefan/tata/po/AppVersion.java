/*
 * Names the LeanCloud AppVersion class and its column keys for platform, version, forced update,
 * APK file and release content.
 */
package io.stefan.tata.po;

//Leancloud 数据结构，AppVersion
public class AppVersion {

    //运行环境，0=Android, 1=iOS
    public static Integer platform_android = 0;

    public static String CLASS_NAME					= "AppVersion";
    public static String platform = "Platform";
    public static String Version = "Version";
    public static String ForceUpdate = "ForceUpdate";
    public static String ApkFile = "ApkFile";
    public static String Content = "Content";
}
