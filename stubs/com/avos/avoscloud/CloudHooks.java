// Stand-in for the app's LeanCloud cloud code (server side, missing): the hooks that run after a row is
// created or deleted, and the cloud function generateOrder. Every created or deleted row of any class
// passes through afterSave / afterDelete (client saves, cascades, CQL deletes, follow and unfollow).
// They also put the server's messages in the users' system conversations (IMServer): alerts (a
// follow, a like, a comment, a reply; _lcattrs.type as the app's SYSTEM_CONVERSATION_TYPE) in each
// user's conversation ALERTS, and each saved SystemNotice, to every user, in their conversation NOTICES.
package com.avos.avoscloud;

import android.util.Log;

import com.avos.avoscloud.im.v2.IMServer;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class CloudHooks {
    private static final Random random = new Random();
    /** Names of the two system conversations each user has. */
    static final String NOTICES = "系统通知", ALERTS = "提醒";

    /** After a row is created. row: a new object read from the stored row (pointers are shells). */
    static void afterSave(AVObject row) throws AVException {
        switch (row.className) {
            case "ForumPostsLikes":
                increment(row.getAVObject("post"), "praise", 1);
                alert(row.getAVObject("user"), pointer(row.getAVObject("post"), "creater"), "3", "赞了你的帖子",
                        "postId", row.getAVObject("post"));
                break;
            case "UserStatusLikes":
                increment(row.getAVObject("status"), "praise", 1);
                alert(row.getAVObject("user"), pointer(row.getAVObject("status"), "creater"), "2", "赞了你的动态",
                        "statusId", row.getAVObject("status"));
                break;
            case "ForumComments":
                increment(row.getAVObject("post"), "commentCount", 1);
                alert(row.getAVObject("creater"), pointer(row.getAVObject("post"), "creater"), "4",
                        "评论了你的帖子：" + row.getString("content"), "postId", row.getAVObject("post"));
                break;
            case "ForumCommentReplies":
                changeReplies(row, true);
                alert(row.getAVObject("creater"), pointer(row.getAVObject("comment"), "creater"), "5",
                        "回复了你的评论：" + row.getString("content"), "postId", pointer(row.getAVObject("comment"), "post"));
                break;
            case "_Followee": {
                // follow: the followed user gets the mirror row
                AVObject mirror = new AVObject("_Follower");
                mirror.put("user", row.getAVObject("followee"));
                mirror.put("follower", row.getAVObject("user"));
                mirror.saveNow();
                alert(row.getAVObject("user"), row.getAVObject("followee"), "1", "关注了你", null, null);
                break;
            }
            case "SystemNotice": {
                // a notice for every user: its title, and its id for the detail screen
                List<String> users;
                synchronized (Store.class) {
                    users = new ArrayList<>(Store.table(AVUser.CLASS_NAME).keySet());
                }
                for (String user : users) {
                    systemMessage(user, NOTICES, row.getString("title"), new JSONObject(), "id", row.objectId);
                }
                break;
            }
            default:
        }
    }

    /** A pointer stored in the row of the object the given pointer points to (e.g. a post's creater), as a shell. */
    private static AVObject pointer(AVObject target, String key) {
        Map<String, Object> stored = target == null ? null : Store.row(target.className, target.objectId);
        Object value = stored == null ? null : stored.get(key);
        return value instanceof Store.Ptr
                ? AVObject.newInstance(((Store.Ptr) value).className, ((Store.Ptr) value).objectId) : null;
    }

    /** Tells the owner what the actor did (never the actor about their own doing); about: the post or status. */
    private static void alert(AVObject actor, AVObject owner, String type, String text, String aboutKey, AVObject about) {
        if (actor == null || owner == null || owner.objectId == null || owner.objectId.equals(actor.objectId)) {
            return;
        }
        try {
            JSONObject attrs = new JSONObject().put("type", type).put("userId", actor.objectId);
            systemMessage(owner.objectId, ALERTS, text, attrs, aboutKey, about == null ? null : about.objectId);
        } catch (JSONException e) {
            Log.w("CloudHooks", "alert: " + e.getMessage());
        }
    }

    /** A text message from the server in the user's system conversation of that name. */
    private static void systemMessage(String userId, String conversation, String text, JSONObject attrs,
                                      String key, String value) {
        try {
            if (key != null) {
                attrs.put(key, value);
            }
            IMServer.sendSystemMessage(userId, conversation, new JSONObject()
                    .put("_lctype", AVIMTextMessage.TEXT_MESSAGE_TYPE)
                    .put("_lctext", text).put("_lcattrs", attrs).toString());
        } catch (JSONException e) {
            Log.w("CloudHooks", "system message: " + e.getMessage());
        }
    }

    /** After a row is deleted. row: a new object read from the row as it was. */
    static void afterDelete(AVObject row) throws AVException {
        switch (row.className) {
            case "ForumPostsLikes":
                increment(row.getAVObject("post"), "praise", -1);
                break;
            case "UserStatusLikes":
                increment(row.getAVObject("status"), "praise", -1);
                break;
            case "ForumComments":
                increment(row.getAVObject("post"), "commentCount", -1);
                break;
            case "ForumCommentReplies":
                changeReplies(row, false);
                break;
            case "_Followee": {
                // unfollow: the mirror row goes too
                AVQuery<AVObject> q = new AVQuery<>("_Follower");
                q.whereEqualTo("user", row.getAVObject("followee"));
                q.whereEqualTo("follower", row.getAVObject("user"));
                for (AVObject mirror : q.find(null, 1000)) {
                    Store.delete(mirror.className, mirror.objectId);
                }
                break;
            }
            default:
        }
    }

    /**
     * After an existing row is written by a client save; changed: the keys the save wrote. An
     * identity check that turns verified (IdentityAuth state 1) adds identity to its user's level:
     * 0 becomes 1, 2 (video) becomes 3.
     */
    static void afterUpdate(AVObject row, Set<String> changed) {
        if ("IdentityAuth".equals(row.className) && changed.contains("state") && row.getInt("state") == 1) {
            AVObject user = row.getAVObject("creater");
            Map<String, Object> stored = user == null ? null : Store.row(user.className, user.objectId);
            Object level = stored == null ? null : stored.get("authLevel");
            if (stored != null && (level instanceof Number ? ((Number) level).intValue() : 0) % 2 == 0) {
                increment(user, "authLevel", 1);
            }
        }
    }

    private static void increment(AVObject target, String key, int delta) {
        if (target != null) {
            Store.increment(target.className, target.objectId, key, delta);
        }
    }

    /** A reply joins (or leaves) its comment's replies list. */
    private static void changeReplies(AVObject reply, boolean add) {
        AVObject comment = reply.getAVObject("comment");
        if (comment != null) {
            Store.changeList(comment.className, comment.objectId, "replies", reply, add);
        }
    }

    // ---- cloud functions ----

    static Object callFunction(String name, Map<String, ?> params) throws AVException {
        if ("generateOrder".equals(name)) {
            return generateOrder(params);
        }
        throw new AVException(AVException.SCRIPT_ERROR, "Cloud function not found: " + name);
    }

    /**
     * params: type "1" idAuth, "2" videoAuth, "3" businessService; count. Makes a PayOrder row for the
     * current user priced from the first PriceConfig row (cents) and answers {errcode 0, orderString,
     * message}; errcode not 0 with a message when nobody is logged in, the params are bad or the
     * price is missing. The order string carries the payment parameters unsigned.
     */
    private static Map<String, Object> generateOrder(Map<String, ?> params) throws AVException {
        Map<String, Object> answer = new LinkedHashMap<>();
        String type = params == null ? null : String.valueOf(params.get("type"));
        String priceKey = "1".equals(type) ? "idAuth" : "2".equals(type) ? "videoAuth"
                : "3".equals(type) ? "businessService" : null;
        int count;
        try {
            count = Integer.parseInt(String.valueOf(params == null ? null : params.get("count")));
        } catch (NumberFormatException e) {
            count = 0;
        }
        AVUser user = AVUser.getCurrentUser();
        List<AVObject> prices = new AVQuery<>("PriceConfig").find(null, 1);
        Object unit = prices.isEmpty() || priceKey == null ? null : prices.get(0).data.get(priceKey);
        if (user == null || user.objectId == null) {
            return failure(answer, 1, "Please log in first.");
        } else if (priceKey == null || count <= 0) {
            return failure(answer, 2, "Unknown order type or count.");
        } else if (!(unit instanceof Number)) {
            return failure(answer, 3, "No price is set for this order type.");
        }
        int unitPrice = ((Number) unit).intValue();
        int total = unitPrice * count;
        Date now = new Date();
        String orderId = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now)
                + String.format(Locale.US, "%06d", random.nextInt(1000000));

        AVObject order = new AVObject("PayOrder");
        order.put("creater", AVObject.createWithoutData(AVUser.CLASS_NAME, user.objectId));
        order.put("type", Integer.parseInt(type));
        order.put("count", count);
        order.put("unitPrice", unitPrice);
        order.put("total", total);
        order.put("orderId", orderId);
        order.put("orderStatus", 0);
        order.saveNow();

        try {
            JSONObject biz = new JSONObject()
                    .put("out_trade_no", orderId)
                    .put("total_amount", String.format(Locale.US, "%d.%02d", total / 100, total % 100))
                    .put("subject", priceKey)
                    .put("product_code", "QUICK_MSECURITY_PAY");
            String orderString = "biz_content=" + encode(biz.toString())
                    + "&charset=utf-8&format=json&method=alipay.trade.app.pay"
                    + "&timestamp=" + encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now))
                    + "&version=1.0";
            answer.put("errcode", 0);
            answer.put("orderString", orderString);
            answer.put("message", "ok");
            return answer;
        } catch (JSONException | UnsupportedEncodingException e) {
            return failure(answer, 4, e.getMessage());
        }
    }

    /**
     * The payment service's notice to the app's cloud that an order is paid (the Alipay stand-in's
     * answer 9000): the PayOrder with this orderId (generateOrder's out_trade_no) gets orderStatus 1.
     */
    public static void orderPaid(String orderId) {
        AVQuery<AVObject> q = new AVQuery<>("PayOrder");
        q.whereEqualTo("orderId", orderId);
        for (AVObject order : q.find(null, 1)) {
            order.put("orderStatus", 1);
            try {
                order.saveNow();
            } catch (AVException e) {
                Log.w("CloudHooks", "orderPaid: " + e.getMessage());
            }
        }
    }

    private static Map<String, Object> failure(Map<String, Object> answer, int errcode, String message) {
        answer.put("errcode", errcode);
        answer.put("message", message);
        return answer;
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
