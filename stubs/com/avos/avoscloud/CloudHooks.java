// Stand-in for the app's LeanCloud cloud code (server side, missing): the hooks that run after a row is
// created or deleted, and the cloud function generateOrder. Every created or deleted row of any class
// passes through afterSave / afterDelete (client saves, cascades, CQL deletes, follow and unfollow).
package com.avos.avoscloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class CloudHooks {
    private static final Random random = new Random();

    /** After a row is created. row: a new object read from the stored row (pointers are shells). */
    static void afterSave(AVObject row) throws AVException {
        switch (row.className) {
            case "ForumPostsLikes":
                increment(row.getAVObject("post"), "praise", 1);
                break;
            case "UserStatusLikes":
                increment(row.getAVObject("status"), "praise", 1);
                break;
            case "ForumComments":
                increment(row.getAVObject("post"), "commentCount", 1);
                break;
            case "ForumCommentReplies":
                changeReplies(row, true);
                break;
            case "_Followee": {
                // follow: the followed user gets the mirror row
                AVObject mirror = new AVObject("_Follower");
                mirror.put("user", row.getAVObject("followee"));
                mirror.put("follower", row.getAVObject("user"));
                mirror.saveNow();
                break;
            }
            default:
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

    private static Map<String, Object> failure(Map<String, Object> answer, int errcode, String message) {
        answer.put("errcode", errcode);
        answer.put("message", message);
        return answer;
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
