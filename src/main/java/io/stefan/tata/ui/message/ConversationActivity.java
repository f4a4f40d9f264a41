/*
 * Opens one chat and keeps its message list current. openConversation finds the conversation by id
 * or creates one with the peer. showConversation then stores it, fetches member profiles and loads
 * the latest messages. sendText and the EventBus subscriber append to the shared messages list,
 * which MessageAdapter renders, using peerId and profiles to choose the side, name and avatar.
 * Code that needs the conversation checks it for null, because it is set only after an
 * asynchronous lookup.
 */
package io.stefan.tata.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.LCChatProfileProvider;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.ui.vicinity.PersonalActivity;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 一对一聊天：以 LCIMConstants.PEER_ID（对方用户 id，找到或新建与他的对话）或
 * LCIMConstants.CONVERSATION_ID 打开；显示消息（昵称、头像）、发送文字、标为已读。
 * 点对方头像打开他的主页（带 from_conversation，那里的“发消息”只是回到这里）。
 */
public class ConversationActivity extends BaseActivity {

    /**
     * At most this many messages are loaded when the chat opens.
     */
    private static final int MESSAGE_LIMIT = 100;

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.etMessage)
    EditText etMessage;

    /**
     * Null until showConversation runs; sendText and onEvent do nothing while it is null.
     */
    private AVIMConversation conversation;
    /**
     * The member who is not the current user. Messages from any other sender are drawn on the
     * right.
     */
    private String peerId;
    private final List<AVIMMessage> messages = new ArrayList<>();
    private final Map<String, LCChatKitUser> profiles = new HashMap<>();
    private final MessageAdapter adapter = new MessageAdapter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_activity);
        ButterKnife.bind(this);
        bindActivity(this);
        setTitleLeftButtonVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        // Registered here and unregistered in onDestroy, so incoming-message events reach this
        // screen only while it exists.
        EventBus.getDefault().register(this);
        openConversation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @OnClick({R.id.ibLeft, R.id.tvSend})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.tvSend:
                sendText();
                break;
        }
    }

    /**
     * 找到要显示的对话：按 id 取，或与对方的唯一对话（没有则新建）
     */
    private void openConversation() {
        AVIMClient avimClient = LCChatKit.getInstance().getClient();
        // Without a chat client nothing can be loaded, so the screen shows a toast and closes.
        if (avimClient == null) {
            ToastUtil.showWrongToast(mContext, R.string.tip_chat_not_open);
            finish();
            return;
        }
        String conversationId = getIntent().getStringExtra(LCIMConstants.CONVERSATION_ID);
        // A conversation id takes priority over the peer id.
        if (!TextUtils.isEmpty(conversationId)) {
            showConversation(avimClient.getConversation(conversationId));
        } else {
            // Creates a conversation listing only the peer, with an empty name, no attributes, not
            // transient and marked unique, so an existing one-to-one conversation with the same
            // members is returned instead of a new one.
            avimClient.createConversation(Collections.singletonList(getIntent().getStringExtra(LCIMConstants.PEER_ID)),
                    "", null, false, true, new AVIMConversationCreatedCallback() {
                        @Override
                        public void done(AVIMConversation avimConversation, AVIMException e) {
                            // A creation error is turned into null, so showConversation handles it
                            // as a load failure.
                            showConversation(e == null ? avimConversation : null);
                        }
                    });
        }
    }

    private void showConversation(AVIMConversation avimConversation) {
        // Also bails out if the activity is already finishing, since the callback can arrive after
        // the user has left.
        if (avimConversation == null || isFinishing()) {
            ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
            finish();
            return;
        }
        conversation = avimConversation;
        // peerId is set before profiles and messages arrive, because both the title and the
        // adapter's side choice depend on it.
        peerId = DialogueAdapter.getPeerId(conversation);
        LCChatProfileProvider provider = LCChatKit.getInstance().getProfileProvider();
        if (provider != null) {
            // All members are requested, including the current user, so both sides of the chat get
            // names and avatars.
            provider.fetchProfiles(new ArrayList<>(conversation.getMembers()), (userList, e) -> {
                if (userList != null) {
                    for (LCChatKitUser user : userList) {
                        profiles.put(user.getUserId(), user);
                    }
                }
                LCChatKitUser peer = profiles.get(peerId);
                if (peer != null) {
                    setTitle(peer.getName());
                }
                // Rows refresh even when the fetch fails, so the list shows whatever profiles are
                // cached.
                adapter.notifyDataSetChanged();
            });
        }
        conversation.queryMessages(MESSAGE_LIMIT, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> list, AVIMException e) {
                if (e == null && list != null) {
                    // The list is replaced rather than appended to, so it holds exactly the
                    // queried messages; setSelection then scrolls to the last one.
                    messages.clear();
                    messages.addAll(list);
                    adapter.notifyDataSetChanged();
                    listView.setSelection(messages.size() - 1);
                }
                // The conversation is marked read even when the query fails.
                conversation.read();
            }
        });
    }

    private void sendText() {
        final String text = etMessage.getText().toString().trim();
        // Sends with empty or whitespace-only text, or before the conversation is ready, are
        // ignored without feedback.
        if (conversation == null || TextUtils.isEmpty(text)) {
            return;
        }
        final AVIMTextMessage message = new AVIMTextMessage();
        message.setText(text);
        conversation.sendMessage(message, new AVIMConversationCallback() {
            @Override
            public void done(AVIMException e) {
                // The input is cleared and the message appended only after the send succeeds; on
                // failure the text stays in the box for another try.
                if (e == null) {
                    etMessage.setText("");
                    messages.add(message);
                    adapter.notifyDataSetChanged();
                    listView.setSelection(messages.size() - 1);
                } else {
                    ToastUtil.showWrongToast(mContext, R.string.tip_chat_send_fail);
                }
            }
        });
    }

    /**
     * 收到这个对话的新消息：显示并标为已读
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LCIMIMTypeMessageEvent event) {
        // Only events for the open conversation are shown; events for other conversations are
        // ignored here.
        if (conversation != null && event.conversation != null
                && conversation.getConversationId().equals(event.conversation.getConversationId())) {
            messages.add(event.message);
            adapter.notifyDataSetChanged();
            listView.setSelection(messages.size() - 1);
            // Messages that arrive while the screen is open are marked read at once.
            conversation.read();
        }
    }

    /**
     * Renders messages in list order. Row views are reused, so every field is set on each bind to
     * avoid stale content.
     */
    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_message_item, parent, false);
            }
            AVIMMessage message = messages.get(position);
            // A message counts as mine whenever its sender is not the peer. For example, with peer
            // p, a message from p sits on the left with ivAvatar, and any other sender on the
            // right with ivMyAvatar.
            boolean mine = !message.getFrom().equals(peerId);
            LCChatKitUser sender = profiles.get(message.getFrom());
            ImageView ivAvatar = convertView.findViewById(R.id.ivAvatar);
            ImageView ivMyAvatar = convertView.findViewById(R.id.ivMyAvatar);
            // INVISIBLE, unlike GONE, keeps the hidden avatar slot taking up space.
            ivAvatar.setVisibility(mine ? View.INVISIBLE : View.VISIBLE);
            ivMyAvatar.setVisibility(mine ? View.VISIBLE : View.INVISIBLE);
            GlideHelper.showAvatar(parent.getContext(), sender == null ? null : sender.getAvatarUrl(), mine ? ivMyAvatar : ivAvatar);
            // Set on every bind; whichever row is tapped, it opens the peer's page.
            ivAvatar.setOnClickListener(v -> {
                // 对方的主页
                Intent intent = new Intent();
                intent.putExtra("id", peerId);
                intent.putExtra("from_conversation", true);
                startNextActivity(ConversationActivity.this, PersonalActivity.class, intent);
            });
            ((LinearLayout) convertView.findViewById(R.id.llBubble)).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
            ((TextView) convertView.findViewById(R.id.tvName)).setText(sender == null ? "" : sender.getName());
            ((TextView) convertView.findViewById(R.id.tvContent)).setText(DialogueAdapter.getText(message));
            return convertView;
        }
    }
}
