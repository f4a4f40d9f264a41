// Stand-in for LeanCloud ChatKit's LCIMConstants: intent extra names and the log tag.
package cn.leancloud.chatkit.utils;

public class LCIMConstants {
    public static final String PEER_ID = "peer_id";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String LCIM_LOG_TAG = "LCChatKit";
}
