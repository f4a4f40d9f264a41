// Stand-in for LeanCloud's IM server, in process: conversations are _Conversation rows of the
// LeanCloud stand-in's store (m members, c creator, name, sys, attr, lm last message time, unread
// counts per member), messages are _ConversationMessage rows. So both start empty with each app
// start, and a CQL delete of a _Conversation row removes the conversation. Its public methods are
// for the other stand-ins (ChatKit, the cloud hooks), not the app.
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class IMServer {
    static final String CONVERSATION = "_Conversation";
    static final String MESSAGE = "_ConversationMessage";
    /** The sender of the server's own messages in system conversations. */
    public static final String SYSTEM = "sys";

    private IMServer() {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static AVObject row(String conversationId) {
        if (conversationId == null) {
            return null;
        }
        AVQuery<AVObject> q = new AVQuery<>(CONVERSATION);
        q.whereEqualTo("objectId", conversationId);
        List<AVObject> found = q.find();
        return found.isEmpty() ? null : found.get(0);
    }

    static Object value(AVObject row, String key) {
        switch (key) {
            case "sys":
                return row.getBoolean("sys");
            case "updatedAt":
                return row.getUpdatedAt();
            default:
                return row.get(key);
        }
    }

    /** Creates a conversation (or, when unique, finds the one of exactly these members); its id or null. */
    static synchronized String create(String creator, List<String> members, String name, Map<String, Object> attributes,
                                      boolean sys, boolean unique) {
        List<String> all = new ArrayList<>();
        all.add(creator);
        for (String m : members) {
            if (!all.contains(m)) {
                all.add(m);
            }
        }
        if (unique) {
            AVQuery<AVObject> q = new AVQuery<>(CONVERSATION);
            q.whereEqualTo("m", creator);
            q.whereEqualTo("sys", sys);
            if (sys) {
                q.whereEqualTo("name", name);
            }
            for (AVObject row : q.find()) {
                List<?> m = row.getList("m");
                if (m != null && new HashSet<Object>(m).equals(new HashSet<Object>(all))) {
                    return row.getObjectId();
                }
            }
        }
        AVObject row = new AVObject(CONVERSATION);
        row.put("m", all);
        row.put("c", creator);
        row.put("name", name);
        row.put("sys", sys);
        row.put("unique", unique);
        row.put("attr", attributes != null ? new HashMap<>(attributes) : new HashMap<String, Object>());
        row.put("unread", new HashMap<String, Object>());
        try {
            row.save();
            return row.getObjectId();
        } catch (AVException e) {
            return null;
        }
    }

    static AVIMException updateAttributes(String conversationId, Map<String, Object> changes) {
        AVObject row = row(conversationId);
        if (row == null) {
            return new AVIMException("Conversation not found.");
        }
        Map<String, Object> attr = new HashMap<>();
        if (row.get("attr") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) row.get("attr")).entrySet()) {
                attr.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        attr.putAll(changes);
        row.put("attr", attr);
        try {
            row.save();
            return null;
        } catch (AVException e) {
            return new AVIMException(e.getMessage());
        }
    }

    static int unread(String conversationId, String clientId) {
        AVObject row = row(conversationId);
        Object unread = row == null ? null : row.get("unread");
        Object n = unread instanceof Map ? ((Map<?, ?>) unread).get(clientId) : null;
        return n instanceof Number ? ((Number) n).intValue() : 0;
    }

    static void read(String conversationId, String clientId) {
        setUnread(conversationId, clientId, 0, false);
    }

    private static synchronized void setUnread(String conversationId, String clientId, int n, boolean add) {
        AVObject row = row(conversationId);
        if (row == null) {
            return;
        }
        Map<String, Object> unread = new HashMap<>();
        if (row.get("unread") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) row.get("unread")).entrySet()) {
                unread.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        Object old = unread.get(clientId);
        unread.put(clientId, (add && old instanceof Number ? ((Number) old).intValue() : 0) + n);
        row.put("unread", unread);
        try {
            row.save();
        } catch (AVException ignored) {
            // the conversation was deleted meanwhile
        }
    }

    /** The last message time given out: each message gets a later one, so the order of messages is never a tie. */
    private static long lastTimestamp;

    /** Stores the message, moves the last message time, counts it unread for the other members and tells their open clients. */
    static AVIMException send(String conversationId, String from, AVIMMessage message) {
        AVObject row = row(conversationId);
        if (row == null) {
            return new AVIMException("Conversation not found.");
        }
        long now;
        synchronized (IMServer.class) {
            now = lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        }
        AVObject stored = new AVObject(MESSAGE);
        stored.put("conv", conversationId);
        stored.put("from", from);
        stored.put("content", message.getContent());
        stored.put("timestamp", now);
        try {
            stored.save();
            row.put("lm", new Date(now));
            row.save();
        } catch (AVException e) {
            return new AVIMException(e.getMessage());
        }
        message.conversationId = conversationId;
        message.from = from;
        message.timestamp = now;
        message.messageId = stored.getObjectId();
        List<?> members = row.getList("m");
        for (Object m : members != null ? members : Collections.emptyList()) {
            String member = String.valueOf(m);
            if (!member.equals(from)) {
                setUnread(conversationId, member, 1, true);
                AVIMClient client = AVIMClient.openClient(member);
                AVIMMessageHandler handler = AVIMMessageManager.defaultHandler;
                if (client != null && handler != null) {
                    AVIMMessage received = toMessage(stored);
                    post(() -> handler.onMessage(received, new AVIMConversation(client, conversationId), client));
                }
            }
        }
        return null;
    }

    /** The newest messages of a conversation, at most limit, oldest first. */
    static List<AVIMMessage> messages(String conversationId, int limit) {
        AVQuery<AVObject> q = new AVQuery<>(MESSAGE);
        q.whereEqualTo("conv", conversationId);
        q.orderByDescending("timestamp");
        q.limit(limit);
        List<AVIMMessage> result = new ArrayList<>();
        for (AVObject row : q.find()) {
            result.add(0, toMessage(row));
        }
        return result;
    }

    private static AVIMMessage toMessage(AVObject row) {
        String content = row.getString("content");
        AVIMMessage message = new AVIMMessage();
        try {
            JSONObject json = new JSONObject(content);
            if (json.optInt("_lctype") == AVIMTextMessage.TEXT_MESSAGE_TYPE) {
                AVIMTextMessage text = new AVIMTextMessage();
                text.setText(json.optString("_lctext"));
                JSONObject attrs = json.optJSONObject("_lcattrs");
                if (attrs != null) {
                    Map<String, Object> map = new HashMap<>();
                    for (Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        map.put(key, attrs.get(key));
                    }
                    text.setAttrs(map);
                }
                message = text;
            }
        } catch (Exception notTyped) {
            // plain content
        }
        message.setContent(content);
        message.conversationId = row.getString("conv");
        message.from = row.getString("from");
        message.timestamp = ((Number) row.get("timestamp")).longValue();
        message.messageId = row.getObjectId();
        return message;
    }

    /**
     * The server's own message to one user in that user's system conversation of the given name
     * (created on first use, attribute sys true): content is the message JSON.
     */
    public static void sendSystemMessage(String userId, String name, String content) {
        String id = create(userId, Collections.<String>emptyList(), name, null, true, true);
        if (id != null) {
            AVIMMessage message = new AVIMMessage();
            message.setContent(content);
            send(id, SYSTEM, message);
        }
    }
}
