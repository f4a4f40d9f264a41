/*
 * Hosts the messages tab: a dialogue list and a notice pane, switched by a radio group.
 * queryDialogues is the single refresh path. It runs on resume, on incoming-message and
 * offline-count chat events, after login and after a long-press hide. It sends filtered, sorted
 * conversations to DialogueAdapter through showDialogues. The adapter's current rows also serve
 * the dialogue search, which answers each search payload event with a result event.
 */
package io.stefan.tata.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;
import butterknife.OnItemLongClick;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;
import cn.leancloud.chatkit.event.LCIMOfflineMessageCountChangeEvent;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseFragment;
import io.stefan.tata.util.AVIMConversationComparator;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.event.DialogueSearchPayloadEvent;
import io.stefan.tata.util.event.DialogueSearchResultEvent;
import io.stefan.tata.util.event.LoginEvent;
import io.stefan.tata.util.event.LogoutEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 消息标签：一对一对话列表和通知（NoticeFragment）两页，标题右侧进通讯录，搜索框进对话搜索。
 * 对话搜索：SearchDialogueActivity 发出 DialogueSearchPayloadEvent，这里按对方昵称筛选列表中的对话，
 * 结果以 DialogueSearchResultEvent 发回。
 */
public class MessageFragment extends BaseFragment {

    @BindView(R.id.rgMessage)
    RadioGroup rgMessage;
    @BindView(R.id.lvDialogue)
    ListView lvDialogue;
    @BindView(R.id.flNotice)
    FrameLayout flNotice;

    /**
     * Created in onActivityCreated; showDialogues skips updates while it is still null.
     */
    private DialogueAdapter dialogueAdapter;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.message_fragment, container, false);
        ButterKnife.bind(this, layout);
        bindFragment(layout);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.tab_message);
        setTitleRightButtonText(R.string.message_contacts);
        // NoticeFragment is added only when the child manager has none, so a recreated fragment
        // keeps the restored instance instead of stacking a second one.
        if (getChildFragmentManager().findFragmentById(R.id.flNotice) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.flNotice, NoticeFragment.newInstance()).commit();
        }
        dialogueAdapter = new DialogueAdapter(getContext(), new ArrayList<>());
        lvDialogue.setAdapter(dialogueAdapter);
        // Only the dialogue button shows the list; any other checked id shows the notice pane.
        rgMessage.setOnCheckedChangeListener((group, checkedId) -> {
            boolean dialogue = checkedId == R.id.rbDialogue;
            lvDialogue.setVisibility(dialogue ? View.VISIBLE : View.GONE);
            flNotice.setVisibility(dialogue ? View.GONE : View.VISIBLE);
        });
        // Registered here and unregistered in onDestroyView, matching the lifetime of the views
        // the handlers update.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume picks up changes made while another screen was in front, such
        // as messages read in ConversationActivity.
        queryDialogues();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @OnClick({R.id.tvRight, R.id.tvSearch})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvRight:
                startNextActivity(getContext(), SearchContactActivity.class);
                break;
            case R.id.tvSearch:
                startNextActivity(getContext(), SearchDialogueActivity.class);
                break;
        }
    }

    @OnItemClick(R.id.lvDialogue)
    public void onItemClick(int position) {
        AVIMConversation conversation = (AVIMConversation) dialogueAdapter.getItem(position);
        Intent intent = new Intent();
        // Only the id is passed, so ConversationActivity takes its lookup-by-id path.
        intent.putExtra(LCIMConstants.CONVERSATION_ID, conversation.getConversationId());
        startNextActivity(getContext(), ConversationActivity.class, intent);
    }

    /**
     * 长按删除对话：记下本人的清除时间（对话属性，键为本人 id），此后没有新消息的对话不再列出
     */
    @OnItemLongClick(R.id.lvDialogue)
    public boolean onItemLongClick(int position) {
        final AVIMConversation conversation = (AVIMConversation) dialogueAdapter.getItem(position);
        final AVUser avUser = AVUser.getCurrentUser();
        if (avUser != null) {
            // Any menu item triggers the hide. The value is the current time in milliseconds,
            // stored under the user's object id.
            new AlertDialog.Builder(getContext()).setItems(R.array.conversation_menu, (dialogInterface, i) -> {
                conversation.setAttribute(avUser.getObjectId(), System.currentTimeMillis());
                conversation.updateInfoInBackground(new AVIMConversationCallback() {
                    @Override
                    public void done(AVIMException e) {
                        // The list is queried again whether or not the update succeeded.
                        queryDialogues();
                    }
                });
            }).create().show();
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    /**
     * 查询一对一对话：有消息且未被本人清除的，最近更新的在前
     */
    private void queryDialogues() {
        AVIMClient avimClient = LCChatKit.getInstance().getClient();
        // Without a client or a signed-in user the list is emptied rather than left stale.
        if (avimClient == null || AVUser.getCurrentUser() == null) {
            showDialogues(new ArrayList<>());
            return;
        }
        // sys false limits the query to non-system conversations.
        avimClient.getConversationsQuery().whereEqualTo("sys", false).findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> list, AVIMException e) {
                List<AVIMConversation> dialogues = new ArrayList<>();
                if (e == null && list != null) {
                    for (AVIMConversation conversation : list) {
                        // Conversations with no last-message time are dropped, as are those
                        // DataUtil rejects. On an error or a null list an empty list is shown.
                        if (conversation.getLastMessageAt() != null
                                && DataUtil.getInstance().checkConversationValid(conversation)) {
                            dialogues.add(conversation);
                        }
                    }
                    // Sorting happens only on success; the comparator sets the order.
                    Collections.sort(dialogues, new AVIMConversationComparator());
                }
                showDialogues(dialogues);
            }
        });
    }

    private void showDialogues(List<AVIMConversation> dialogues) {
        if (dialogueAdapter != null) {
            // setData also starts profile fetches for new peers, and notifyDataSetChanged redraws
            // the rows at once with whatever is cached.
            dialogueAdapter.setData(dialogues);
            dialogueAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LCIMIMTypeMessageEvent event) {
        queryDialogues();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LCIMOfflineMessageCountChangeEvent event) {
        queryDialogues();
    }

    /**
     * 登录后聊天客户端才打开（LoginEvent 先于它发出），所以稍后再查
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginEvent event) {
        // Posting to the main handler defers the query until after the current event dispatch.
        new Handler().post(this::queryDialogues);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LogoutEvent event) {
        showDialogues(new ArrayList<>());
    }

    /**
     * 按对方昵称搜索对话
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DialogueSearchPayloadEvent event) {
        List<AVIMConversation> result = new ArrayList<>();
        String payload = event.payload == null ? "" : event.payload.toString().trim();
        // A null or blank payload skips the loop and sends an empty result. Matching is a
        // case-sensitive substring test on the cached peer name, so a peer whose profile has not
        // loaded (empty name) never matches.
        for (int i = 0; !TextUtils.isEmpty(payload) && i < dialogueAdapter.getCount(); i++) {
            AVIMConversation conversation = (AVIMConversation) dialogueAdapter.getItem(i);
            if (dialogueAdapter.getPeerName(conversation).contains(payload)) {
                result.add(conversation);
            }
        }
        // A result is posted for every payload, even an empty one, so the search screen always
        // gets an answer.
        EventBus.getDefault().post(new DialogueSearchResultEvent(result));
    }
}
