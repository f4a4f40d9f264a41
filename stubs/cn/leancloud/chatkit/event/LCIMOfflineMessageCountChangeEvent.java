// Stand-in for LeanCloud ChatKit's LCIMOfflineMessageCountChangeEvent: posted on EventBus when a
// conversation's unread count changes.
package cn.leancloud.chatkit.event;

import com.avos.avoscloud.im.v2.AVIMConversation;

public class LCIMOfflineMessageCountChangeEvent {
    public AVIMConversation conversation;

    public LCIMOfflineMessageCountChangeEvent(AVIMConversation conversation) {
        this.conversation = conversation;
    }
}
