// Stand-in for LeanCloud ChatKit's LCIMIMTypeMessageEvent: posted on EventBus when a message arrives.
package cn.leancloud.chatkit.event;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;

public class LCIMIMTypeMessageEvent {
    public AVIMMessage message;
    public AVIMConversation conversation;
}
