/*
 * Lists alert messages, filling each row with the acting user's avatar and name plus the message
 * text, and routes each tap by the alert's type. It plugs into SystemNoticeActivity through
 * bindRow, onMessagesLoaded and onItemClick, using that class's messages and adapter. Profiles
 * fetched after loading go into a map that bindRow reads.
 */
package io.stefan.tata.ui.message;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.LCChatProfileProvider;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMMessage;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.po.Posts;
import io.stefan.tata.ui.forum.PostsDetailActivity;
import io.stefan.tata.ui.vicinity.PersonalActivity;
import io.stefan.tata.util.GlideHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 提醒：谁（头像、昵称）做了什么（关注、赞、评论、回复）；点一条打开那人的主页、被赞的动态（本人主页）
 * 或相关的帖子。提醒的 _lcattrs：type 为 AppConstants.SYSTEM_CONVERSATION_TYPE，userId 为做事的人，
 * postId 为帖子。
 */
public class AlertActivity extends SystemNoticeActivity {

    /**
     * Profiles keyed by user id. The map is empty until the fetch in onMessagesLoaded returns, so
     * rows bound earlier show a blank name and a null avatar URL.
     */
    private final Map<String, LCChatKitUser> profiles = new HashMap<>();

    @Override
    protected void bindRow(View row, AVIMMessage message) {
        LCChatKitUser user = profiles.get(getAttrs(message).optString("userId"));
        GlideHelper.showAvatar(this, user == null ? null : user.getAvatarUrl(), row.findViewById(R.id.ivAvatar));
        ((TextView) row.findViewById(R.id.tvName)).setText(user == null ? "" : user.getName());
        ((TextView) row.findViewById(R.id.tvContent)).setText(DialogueAdapter.getText(message));
    }

    @Override
    protected void onMessagesLoaded() {
        // Collects distinct, non-empty user ids so each actor is requested once; for example,
        // alerts from A, B, A give [A, B].
        List<String> userIds = new ArrayList<>();
        for (AVIMMessage message : messages) {
            String userId = getAttrs(message).optString("userId");
            if (!userId.isEmpty() && !userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        LCChatProfileProvider provider = LCChatKit.getInstance().getProfileProvider();
        if (!userIds.isEmpty() && provider != null) {
            provider.fetchProfiles(userIds, (userList, e) -> {
                if (userList != null) {
                    for (LCChatKitUser user : userList) {
                        profiles.put(user.getUserId(), user);
                    }
                    // Rows are rebound after the profiles arrive, so names and avatars replace the
                    // blanks.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onItemClick(int position) {
        JSONObject attrs = getAttrs(messages.get(position));
        String type = attrs.optString("type");
        Intent intent = new Intent();
        // Follow alerts open the follower's page. A praise alert with nobody signed in falls
        // through to the postId check, and an alert matching no branch does nothing.
        if (AppConstants.SYSTEM_CONVERSATION_TYPE.FOLLOW.equals(type)) {
            // 关注我的人
            intent.putExtra("id", attrs.optString("userId"));
            startNextActivity(mContext, PersonalActivity.class, intent);
        } else if (AppConstants.SYSTEM_CONVERSATION_TYPE.STATUS_PRAISE.equals(type) && AVUser.getCurrentUser() != null) {
            // 被赞的动态在本人主页
            intent.putExtra("id", AVUser.getCurrentUser().getObjectId());
            startNextActivity(mContext, PersonalActivity.class, intent);
        } else if (attrs.has("postId")) {
            // Only a pointer object carrying the post id is passed, as the target extra.
            intent.putExtra("target", AVObject.createWithoutData(Posts.CLASS_NAME, attrs.optString("postId")));
            startNextActivity(mContext, PostsDetailActivity.class, intent);
        }
    }
}
