// Stand-in for LeanCloud IM's AVIMConversation: a client's view of one conversation held by the
// in-process IM server; every read goes to the server's row, so it is always current.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVIMConversation {
    private final AVIMClient client;
    private final String conversationId;
    /** Attributes set here and not yet saved by updateInfoInBackground. */
    private final Map<String, Object> pendingAttributes = new HashMap<>();

    AVIMConversation(AVIMClient client, String conversationId) {
        this.client = client;
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public AVIMClient getClient() {
        return client;
    }

    private AVObject row() {
        AVObject row = IMServer.row(conversationId);
        return row != null ? row : new AVObject(IMServer.CONVERSATION);
    }

    /** A field of the conversation, such as "sys" or "name". */
    public Object get(String key) {
        return IMServer.value(row(), key);
    }

    public String getName() {
        return row().getString("name");
    }

    public List<String> getMembers() {
        List<String> members = new ArrayList<>();
        List<?> m = row().getList("m");
        if (m != null) {
            for (Object o : m) {
                members.add(String.valueOf(o));
            }
        }
        return members;
    }

    public Object getAttribute(String key) {
        if (pendingAttributes.containsKey(key)) {
            return pendingAttributes.get(key);
        }
        Object attr = IMServer.value(row(), "attr");
        return attr instanceof Map ? ((Map<?, ?>) attr).get(key) : null;
    }

    public void setAttribute(String key, Object value) {
        pendingAttributes.put(key, value);
    }

    /** Saves the attributes set since the last call. */
    public void updateInfoInBackground(AVIMConversationCallback callback) {
        AVIMException e = IMServer.updateAttributes(conversationId, pendingAttributes);
        if (e == null) {
            pendingAttributes.clear();
        }
        IMServer.post(() -> callback.done(e));
    }

    public int getUnreadMessagesCount() {
        return IMServer.unread(conversationId, client.getClientId());
    }

    public AVIMMessage getLastMessage() {
        List<AVIMMessage> last = IMServer.messages(conversationId, 1);
        return last.isEmpty() ? null : last.get(0);
    }

    public Date getLastMessageAt() {
        return row().getDate("lm");
    }

    public Date getUpdatedAt() {
        return row().getUpdatedAt();
    }

    public Date getCreatedAt() {
        return row().getCreatedAt();
    }

    /** Sends as this client; the other members get it as unread, and those whose client is open are told. */
    public void sendMessage(AVIMMessage message, AVIMConversationCallback callback) {
        AVIMException e = client.open ? IMServer.send(conversationId, client.getClientId(), message)
                : new AVIMException("Client is not open.");
        IMServer.post(() -> callback.done(e));
    }

    /** The newest messages, at most limit, oldest first. */
    public void queryMessages(int limit, AVIMMessagesQueryCallback callback) {
        List<AVIMMessage> messages = IMServer.messages(conversationId, limit);
        IMServer.post(() -> callback.done(messages, null));
    }

    /** Marks every message read for this client. */
    public void read() {
        IMServer.read(conversationId, client.getClientId());
    }
}
