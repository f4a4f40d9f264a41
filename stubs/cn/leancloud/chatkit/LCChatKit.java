// Stand-in for LeanCloud ChatKit's LCChatKit: holds the profile provider and the current user's IM
// client of the in-process IM stand-in; a message reaching the open client is posted on EventBus's
// default bus as LCIMIMTypeMessageEvent, followed by LCIMOfflineMessageCountChangeEvent.
package cn.leancloud.chatkit;

import android.content.Context;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageHandler;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

import org.greenrobot.eventbus.EventBus;

import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;
import cn.leancloud.chatkit.event.LCIMOfflineMessageCountChangeEvent;

public class LCChatKit {
    private static final LCChatKit instance = new LCChatKit();

    private LCChatProfileProvider profileProvider;
    private AVIMClient client;

    public static LCChatKit getInstance() {
        return instance;
    }

    public void setProfileProvider(LCChatProfileProvider profileProvider) {
        this.profileProvider = profileProvider;
    }

    public LCChatProfileProvider getProfileProvider() {
        return profileProvider;
    }

    /** May run again on each login: it only (re)registers the message handler. */
    public void init(Context context, String appId, String appKey) {
        AVIMMessageManager.registerDefaultMessageHandler(new AVIMMessageHandler() {
            @Override
            public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
                LCIMIMTypeMessageEvent event = new LCIMIMTypeMessageEvent();
                event.message = message;
                event.conversation = conversation;
                EventBus.getDefault().post(event);
                EventBus.getDefault().post(new LCIMOfflineMessageCountChangeEvent(conversation));
            }
        });
    }

    public void open(String userId, AVIMClientCallback callback) {
        client = AVIMClient.getInstance(userId);
        client.open(callback);
    }

    /** Closes the open client, if any; the callback (may be null) is called either way. */
    public void close(final AVIMClientCallback callback) {
        final AVIMClient closing = client;
        client = null;
        if (closing != null) {
            closing.close(new AVIMClientCallback() {
                @Override
                public void done(AVIMClient avimClient, AVIMException e) {
                    if (callback != null) {
                        callback.done(avimClient, e);
                    }
                }
            });
        } else if (callback != null) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.done(null, null));
        }
    }

    public AVIMClient getClient() {
        return client;
    }

    public String getCurrentUserId() {
        return client == null ? null : client.getClientId();
    }

    public boolean isAVIMClientOpen() {
        return client != null;
    }
}
