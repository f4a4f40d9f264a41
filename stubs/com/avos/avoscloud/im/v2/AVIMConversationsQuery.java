// Stand-in for LeanCloud IM's AVIMConversationsQuery: the client's own conversations, filtered and ordered.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

import java.util.ArrayList;
import java.util.List;

public class AVIMConversationsQuery {
    private final AVIMClient client;
    private final AVQuery<AVObject> query = new AVQuery<>(IMServer.CONVERSATION);

    AVIMConversationsQuery(AVIMClient client) {
        this.client = client;
        query.whereEqualTo("m", client.getClientId());
    }

    public AVIMConversationsQuery whereEqualTo(String key, Object value) {
        query.whereEqualTo(key, value);
        return this;
    }

    public AVIMConversationsQuery orderByDescending(String key) {
        query.orderByDescending(key);
        return this;
    }

    public AVIMConversationsQuery limit(int limit) {
        query.limit(limit);
        return this;
    }

    public void findInBackground(AVIMConversationQueryCallback callback) {
        List<AVIMConversation> result = new ArrayList<>();
        // Runs the lookup at once on the caller's thread and always passes a null error; LeanCloud
        // queries its server in the background.
        for (AVObject row : query.find()) {
            result.add(new AVIMConversation(client, row.getObjectId()));
        }
        IMServer.post(() -> callback.done(result, null));
    }
}
