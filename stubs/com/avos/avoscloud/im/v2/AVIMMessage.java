// Stand-in for LeanCloud IM's AVIMMessage: one message of a conversation, its content a JSON string.
package com.avos.avoscloud.im.v2;

public class AVIMMessage {
    String conversationId;
    String from;
    String messageId;
    long timestamp;
    String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
