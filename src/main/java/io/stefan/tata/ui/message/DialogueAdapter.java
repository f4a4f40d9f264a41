/*
 * Backs a list of chat conversations, one row each, showing the other member's avatar and name,
 * the last message, its time and the unread count. setData replaces the rows and calls
 * fetchProfiles. fetchProfiles asks the chat kit's profile provider only for peers not yet cached
 * and redraws when they arrive. getPeerId, getText and showUnread are static, so other screens in
 * the package apply the same rules.
 */
package io.stefan.tata.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.LCChatProfileProvider;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import io.stefan.tata.R;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一对一对话列表：对方头像和昵称（由聊天组件的用户信息提供者取得）、最后一条消息、时间、未读数
 */
public class DialogueAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The adapter keeps its own row list, so adding to or removing from a caller's list later does
     * not change the rows.
     */
    private final List<AVIMConversation> dataList = new ArrayList<>();
    /**
     * Peer profiles keyed by user id. The map survives setData, so repeat refreshes fetch only new
     * peers.
     */
    private final Map<String, LCChatKitUser> profiles = new HashMap<>();

    public DialogueAdapter(Context context, List<AVIMConversation> list) {
        this.context = context;
        setData(list);
    }

    public void setData(List<AVIMConversation> list) {
        dataList.clear();
        // A null list leaves the adapter empty.
        if (list != null) {
            dataList.addAll(list);
        }
        fetchProfiles();
    }

    /**
     * Clears the rows without notifying and without touching the profile cache; the list view sees
     * the change only after notifyDataSetChanged.
     */
    public void clearData() {
        dataList.clear();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * 对方昵称，尚未取得时为空串
     */
    public String getPeerName(AVIMConversation conversation) {
        LCChatKitUser user = profiles.get(getPeerId(conversation));
        return user == null || user.getName() == null ? "" : user.getName();
    }

    /**
     * 对话中除本人以外的成员
     */
    static String getPeerId(AVIMConversation conversation) {
        // Returns the first member whose id differs from the current user's. With nobody signed in
        // it returns the first member, and a conversation holding only the user yields null.
        AVUser avUser = AVUser.getCurrentUser();
        for (String member : conversation.getMembers()) {
            if (avUser == null || !member.equals(avUser.getObjectId())) {
                return member;
            }
        }
        return null;
    }

    /**
     * 消息的文字：文本消息取其文字，其他取内容
     */
    static String getText(AVIMMessage message) {
        if (message == null) {
            return "";
        }
        // Non-text messages show their raw content string.
        return message instanceof AVIMTextMessage ? ((AVIMTextMessage) message).getText() : message.getContent();
    }

    private void fetchProfiles() {
        List<String> userIds = new ArrayList<>();
        for (AVIMConversation conversation : dataList) {
            String peerId = getPeerId(conversation);
            // Skips cached and already queued peers; for example, five conversations with the same
            // uncached peer add one id.
            if (peerId != null && !profiles.containsKey(peerId) && !userIds.contains(peerId)) {
                userIds.add(peerId);
            }
        }
        LCChatProfileProvider provider = LCChatKit.getInstance().getProfileProvider();
        if (!userIds.isEmpty() && provider != null) {
            provider.fetchProfiles(userIds, (userList, e) -> {
                if (userList != null) {
                    for (LCChatKitUser user : userList) {
                        profiles.put(user.getUserId(), user);
                    }
                    // Redraws only when a result list comes back; after a null list the rows keep
                    // blank names.
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.conversation_list_item, parent, false);
        }
        AVIMConversation conversation = dataList.get(position);
        LCChatKitUser peer = profiles.get(getPeerId(conversation));
        GlideHelper.showAvatar(context, peer == null ? null : peer.getAvatarUrl(),
                convertView.findViewById(R.id.ivAvatar));
        ((TextView) convertView.findViewById(R.id.tvName)).setText(getPeerName(conversation));
        ((TextView) convertView.findViewById(R.id.tvContent)).setText(getText(conversation.getLastMessage()));
        ((TextView) convertView.findViewById(R.id.tvTime)).setText(conversation.getLastMessageAt() == null ? ""
                : TimeUtil.convertTime(conversation.getLastMessageAt().getTime()));
        showUnread(convertView.findViewById(R.id.tvUnread), conversation.getUnreadMessagesCount());
        return convertView;
    }

    static void showUnread(TextView tvUnread, int count) {
        tvUnread.setText(String.valueOf(count));
        // The badge is hidden for zero or negative counts, and its text is set either way.
        tvUnread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
