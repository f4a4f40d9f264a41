/*
 * Initializes the app's services once per process, in order: LeanCloud with its server hosts, the
 * LeanCloud chat kit, Glide's view tag id, the map SDK and the preference store. initLeanCloud
 * runs before initLCChatKit, whose reconnect step reads the current user from LeanCloud.
 */
package io.stefan.tata;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.utils.LCIMLogUtils;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.baidu.mapapi.SDKInitializer;
import com.bumptech.glide.request.target.ViewTarget;

import io.stefan.tata.jni.AppCommon;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.util.CustomUserProvider;
import io.stefan.tata.util.PreferenceTool;

public class DelegateApp extends MultiDexApplication {
    public void onCreate() {
        super.onCreate();

        Context context = getApplicationContext();
        initLeanCloud(context);
        initLCChatKit(context);
        // Glide keeps its request on each view under this id, which leaves the view's plain tag
        // free for the app's own use.
        ViewTarget.setTagId(R.id.glide_tag);

        // 在使用 SDK 各组间之前初始化 context 信息，传入 ApplicationContext
        SDKInitializer.initialize(context);

        // 初始化偏好设置
        PreferenceTool.init(context);
    }

    private void initLeanCloud(Context context) {
        // All four server types point at the same host, and all are set before initialize is
        // called.
        AVOSCloud.setServer(AVOSCloud.SERVER_TYPE.API, "https://leanapi.example");
        AVOSCloud.setServer(AVOSCloud.SERVER_TYPE.ENGINE, "https://leanapi.example");
        AVOSCloud.setServer(AVOSCloud.SERVER_TYPE.PUSH, "https://leanapi.example");
        AVOSCloud.setServer(AVOSCloud.SERVER_TYPE.RTM, "https://leanapi.example");

        // The app id and key come from AppCommon and are the same pair passed to the chat kit
        // below.
        AVOSCloud.initialize(context, AppCommon.getLeanCloudAppId(), AppCommon.getLeanCloudAppKey());
        AVOSCloud.setDebugLogEnabled(false);

        AVOSCloud.setLastModifyEnabled(true);

        // 推送消息点击后打开 MainActivity
        PushService.setDefaultPushCallback(context, MainActivity.class);

        AVAnalytics.enableCrashReport(context, true);   // 启用应用的崩溃报告功能
        AVInstallation avInstallation=AVInstallation.getCurrentInstallation();  // 获得一个属于当前应用、当前设备和当前用户的 AVInstallation 对象，注册设备
        // Registers this device's installation in the background; a failure is ignored, and only a
        // success logs the installation id.
        avInstallation.saveInBackground(new SaveCallback(){
            @Override
            public void done(AVException e) { // 保存完成后回调
                if (e==null){
                    // 为空，表示保存成功
                    String installationId= AVInstallation.getCurrentInstallation().getInstallationId();
                    Log.d("LeanCloud", "InstallationId->" + installationId); // 唯一标识应用安装的id
                }
            }
        });
    }

    /**
     * The profile provider is set before init. When a logged-in user is cached, any open client is
     * closed and a new one is opened under that user's object id, and errors are only logged. With
     * no user, nothing connects.
     */
    public void initLCChatKit(Context context) {
        // 设置默认的用户信息提供者，如果对聊天页面有自定义，请在打开会话界面之前设置
        LCChatKit.getInstance().setProfileProvider(CustomUserProvider.getInstance());

        // 初始化聊天组件
        LCChatKit.getInstance().init(context, AppCommon.getLeanCloudAppId(), AppCommon.getLeanCloudAppKey());

        // 已登录用户重新连接消息服务
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser != null) {
            // 与服务器连接
            LCChatKit.getInstance().close(null);
            LCChatKit.getInstance().open(currentUser.getObjectId(), new AVIMClientCallback() {
                @Override
                public void done(AVIMClient avimClient, AVIMException e) {
                    if (e != null) {
                        LCIMLogUtils.e(e.getMessage());
                    }
                }
            });
        }
    }
}
