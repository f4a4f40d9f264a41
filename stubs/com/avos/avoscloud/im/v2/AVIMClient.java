// Stand-in for LeanCloud IM's AVIMClient: one client per user id, open or closed, that finds and
// creates that user's conversations on the in-process IM server (IMServer).
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVIMClient {
    private static final Map<String, AVIMClient> clients = new HashMap<>();

    private final String clientId;
    boolean open;

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static synchronized AVIMClient getInstance(String clientId) {
        AVIMClient client = clients.get(clientId);
        if (client == null) {
            clients.put(clientId, client = new AVIMClient(clientId));
        }
        return client;
    }

    static synchronized AVIMClient openClient(String clientId) {
        AVIMClient client = clients.get(clientId);
        return client != null && client.open ? client : null;
    }

    public String getClientId() {
        return clientId;
    }

    public void open(AVIMClientCallback callback) {
        open = true;
        IMServer.post(() -> callback.done(this, null));
    }

    public void close(AVIMClientCallback callback) {
        open = false;
        IMServer.post(() -> callback.done(this, null));
    }

    public AVIMConversationsQuery getConversationsQuery() {
        return new AVIMConversationsQuery(this);
    }

    /** The conversation with this id as this client sees it; null when there is none. */
    public AVIMConversation getConversation(String conversationId) {
        return IMServer.row(conversationId) == null ? null : new AVIMConversation(this, conversationId);
    }

    /**
     * Creates a conversation of this client and the members; with isUnique the existing one of
     * exactly these members comes back instead.
     */
    public void createConversation(List<String> members, String name, Map<String, Object> attributes,
                                   boolean isTransient, boolean isUnique, AVIMConversationCreatedCallback callback) {
        AVIMException error = null;
        AVIMConversation conversation = null;
        if (!open) {
            error = new AVIMException("Client is not open.");
        } else {
            String id = IMServer.create(clientId, members, name, attributes, false, isUnique);
            conversation = id == null ? null : new AVIMConversation(this, id);
            if (id == null) {
                error = new AVIMException("Conversation could not be saved.");
            }
        }
        final AVIMConversation result = conversation;
        final AVIMException e = error;
        IMServer.post(() -> callback.done(result, e));
    }
}
