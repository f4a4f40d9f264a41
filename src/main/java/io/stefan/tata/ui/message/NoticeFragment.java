/*
 * Lists the user's system conversations and keeps that list and an unread total in step with
 * messaging events. A pull-to-refresh, a login, or the first autoRefresh starts a BackThread that
 * spins until the chat client is open. It then posts MSG_QUERY to a main-thread handler, which
 * calls queryConversations. That query asks the server for conversations flagged sys, newest
 * update first, and hands their ids to updateConversationList. updateConversationList rebuilds the
 * adapter from the client's conversation objects and posts a NoticeUnreadCountEvent. A tap opens a
 * notice or alert screen, and a long press deletes a conversation through a cloud query.
 */
package io.stefan.tata.ui.message;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;
import butterknife.OnItemLongClick;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.event.LCIMIMTypeMessageEvent;
import cn.leancloud.chatkit.event.LCIMOfflineMessageCountChangeEvent;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationsQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseFragment;
import io.stefan.tata.po._Conversation;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.LoginEvent;
import io.stefan.tata.util.event.LogoutEvent;
import io.stefan.tata.util.event.NoticeUnreadCountEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class NoticeFragment extends BaseFragment {

    /**
     * The only message code MsgHandler acts on. Messages with any other what value are ignored.
     */
    private static final int MSG_QUERY = 1;

    @BindView(R.id.smartLayout)
    SmartRefreshLayout smartLayout;
    @BindView(R.id.listView)
    ListView listView;

    private MsgHandler msgHandler;
    private NoticeAdapter noticeAdapter;
    /**
     * Set when a conversation query is sent and cleared in updateConversationList. Events that
     * arrive while a query is in flight are dropped, not queued.
     */
    private boolean isDoingQuery;

    public static NoticeFragment newInstance() {
        Bundle args = new Bundle();
        NoticeFragment fragment = new NoticeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.notice_fragment, container, false);
        ButterKnife.bind(this, layout);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
        // Order matters here. initView installs the refresh listener and initData creates
        // msgHandler before autoRefresh fires that listener, whose BackThread sends through
        // msgHandler.
        smartLayout.autoRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 是否更新消息
        if (DataUtil.getInstance().isNeedUpdateNotice()) {
            // When DataUtil's flag says notices changed, onResume queries directly without waiting
            // for the client. updateConversationList clears the flag only after a non-empty
            // result.
            queryConversations();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in initData, which runs from onActivityCreated.
        EventBus.getDefault().unregister(this);
    }

    @OnItemClick(R.id.listView)
    public void onItemClick(int position) {
        // The cast holds because the adapter is filled only with AVIMConversation lists in
        // setNoticeAdapter.
        if (noticeAdapter != null && !noticeAdapter.isEmpty()) {
            AVIMConversation conversation = (AVIMConversation) noticeAdapter.getItem(position);
            if (conversation != null) {
                AVIMMessage message = conversation.getLastMessage();
                if (message != null) {
                    String content = message.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            // Only the last message decides the target screen. A missing or empty
                            // "type" inside "_lcattrs" opens SystemNoticeActivity, and any other
                            // type opens AlertActivity. For example, content
                            // {"_lcattrs":{"type":"x"}} opens AlertActivity. With no "_lcattrs"
                            // object, nothing opens.
                            JSONObject jsonAttrs = jsonObject.optJSONObject("_lcattrs");
                            if (jsonAttrs != null) {
                                String type = jsonAttrs.optString("type");
                                if (TextUtils.isEmpty(type)) {
                                    // 跳转到系统通知界面
                                    Intent intent = new Intent();
                                    // The conversation id travels under the chat kit's own key, so
                                    // the next screen can look it up the same way.
                                    intent.putExtra(LCIMConstants.CONVERSATION_ID, conversation.getConversationId());
                                    startNextActivity(getContext(), SystemNoticeActivity.class, intent);
                                } else {
                                    // 跳转到警报界面
                                    Intent intent = new Intent();
                                    intent.putExtra(LCIMConstants.CONVERSATION_ID, conversation.getConversationId());
                                    startNextActivity(getContext(), AlertActivity.class, intent);
                                }
                                // 点击通知中心，取消通知栏通知
                                NotificationManager nm = (NotificationManager) getContext()
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                if (nm != null) {
                                    // cancelAll removes every notification this app has shown, not
                                    // only those for the tapped conversation.
                                    nm.cancelAll();
                                }
                            }
                        } catch (Exception e) {
                            // Content that is not valid JSON ends here, and the tap does nothing.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @OnItemLongClick(R.id.listView)
    public boolean onItemLongClick(int position) {
        if (noticeAdapter != null && !noticeAdapter.isEmpty()) {
            final AVIMConversation conversation = (AVIMConversation) noticeAdapter.getItem(position);
            if (conversation != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // Any menu item deletes the conversation, because the chosen index i is not read.
                builder.setItems(R.array.conversation_menu, (dialogInterface, i) -> {
                    deleteConversation(conversation.getConversationId());
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        // Returning true consumes the long press, so the item click does not fire as well.
        return true;
    }

    /**
     * 初始化控件
     */
    private void initView() {
        smartLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Each refresh starts a fresh waiting thread. The query itself runs later on the
                // main thread through msgHandler.
                new BackThread().start();
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        EventBus.getDefault().register(this);
        // onActivityCreated runs on the UI thread, so this is the main looper. handleMessage, and
        // the queryConversations it calls, therefore run there too.
        msgHandler = new MsgHandler(this, Looper.myLooper());
    }

    /**
     * 结束刷新
     */
    private void finishRefresh() {
        smartLayout.finishRefresh();
    }

    /**
     * 收到消息
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LCIMIMTypeMessageEvent event) {
        // A new message can change unread counts and ordering, so the whole list is queried again.
        queryConversations();
    }

    /**
     * 收到离线消息数量改变的通知
     * @param updateEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LCIMOfflineMessageCountChangeEvent updateEvent) {
        // Offline messages arriving while the app was away also change unread counts, so the list
        // is queried again.
        queryConversations();
    }

    /**
     * 注销账号
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LogoutEvent event) {
        // Empties the list on logout. No new unread count is posted here.
        if (noticeAdapter != null && !noticeAdapter.isEmpty()) {
            noticeAdapter.clearData();
            noticeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 成功登录
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginEvent event) {
        // After login the chat client opens asynchronously, so the query waits in BackThread until
        // it reports open.
        new BackThread().start();
    }

    /**
     * 获取系统通知
     */
    private void queryConversations() {
        AVIMClient avimClient = LCChatKit.getInstance().getClient();
        if (avimClient == null) {
            // With no client, only the refresh spinner is stopped. isDoingQuery is left as it was.
            finishRefresh();
        } else {
            if (!isDoingQuery) {
                isDoingQuery = true;
                AVIMConversationsQuery query = avimClient.getConversationsQuery();
                // This filters on the server by the sys attribute. updateConversationList checks
                // it again on each conversation object.
                query.whereEqualTo("sys", true);
                query.orderByDescending("updatedAt");
                query.findInBackground(new AVIMConversationQueryCallback() {
                    @Override
                    public void done(List<AVIMConversation> list, AVIMException e) {
                        Log.d("QueryConversations", list != null ? list.toString() : "list is null");
                        List<String> idList = null;
                        // An error, a null list, and an empty list all give a null idList.
                        // updateConversationList treats that as having no system conversations.
                        if (e == null && list != null && !list.isEmpty()) {
                            idList = new ArrayList<>();
                            for (AVIMConversation item : list) {
                                idList.add(item.getConversationId());
                            }
                        }
                        updateConversationList(idList);
                    }
                });
            }
        }
    }

    /**
     * 更新对话列表
     * @param idList
     */
    private void updateConversationList(List<String> idList) {
        if (idList != null && !idList.isEmpty()) {
            int unreadCount = 0;
            Log.d("notice", String.valueOf(idList.size()));
            List<AVIMConversation> conversationList = new ArrayList<>();
            // Each id is resolved to the client's conversation object. It is kept only if its sys
            // attribute equals Boolean.TRUE, and the unread counts of kept conversations are
            // summed. Example: three ids with 2, 0 and 5 unread, where the middle one lacks sys,
            // give a list of two and a total of 7.
            for (String id : idList) {
                AVIMClient avimClient = LCChatKit.getInstance().getClient();
                if (avimClient != null) {
                    AVIMConversation conversation = avimClient.getConversation(id);
                    if (conversation != null) {
                        Object sys = conversation.get("sys");
                        Log.d("notice sys", String.valueOf(sys));
                        // 类型转换时 Boolean.TRUE.equals(anObject)相较于 ((Boolean) anObject).booleanValue() 更安全一些
                        if (Boolean.TRUE.equals(sys)) {
                            Log.d("Notice Id", conversation.getConversationId());
                            unreadCount += conversation.getUnreadMessagesCount();
                            conversationList.add(conversation);
                        }
                    }
                }
            }
            // Order from the query is kept, so the most recently updated conversation stays first.
            setNoticeAdapter(conversationList);
            // 发送末读消息数量更新事件
            EventBus.getDefault().post(new NoticeUnreadCountEvent(unreadCount));
            // 重置通知更新标志位
            if (DataUtil.getInstance().isNeedUpdateNotice()) {
                DataUtil.getInstance().setNeedUpdateNotice(false);
            }
            // Cleared before finishRefresh, so the next event or refresh can start a new query.
            isDoingQuery = false;
            finishRefresh();
        } else {
            // 没有系统对话（如删除了最后一个）：清空列表和未读数
            setNoticeAdapter(new ArrayList<>());
            EventBus.getDefault().post(new NoticeUnreadCountEvent(0));
            isDoingQuery = false;
            finishRefresh();
        }
    }

    /**
     * 删除对话
     * @param id
     */
    private void deleteConversation(String id) {
        // The delete statement comes from a string-resource format filled with the conversation
        // class name and the id. It runs as a cloud query.
        String sql = getString(R.string.delete_from_cloud_format, _Conversation.CLASS_NAME, id);
        AVQuery.doCloudQueryInBackground(sql, new CloudQueryCallback<AVCloudQueryResult>() {
            @Override
            public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                if (null == e) {
                    ToastUtil.showSquareToast(getContext(), R.string.tip_delete_success);
                    // Querying again after a delete refreshes the list. If no system conversation
                    // remains, the empty branch of updateConversationList clears the list and
                    // posts zero unread.
                    queryConversations();
                } else {
                    ToastUtil.showWrongToast(getContext(), R.string.tip_delete_fail);
                }
            }
        });
    }

    /**
     * 设置通知适配器
     * @param items
     */
    private void setNoticeAdapter(List<AVIMConversation> items) {
        // The first call creates and attaches the adapter. Later calls replace its data in place,
        // so the ListView keeps one adapter.
        if (noticeAdapter == null) {
            noticeAdapter = new NoticeAdapter(getContext(), items);
            listView.setAdapter(noticeAdapter);
        } else {
            noticeAdapter.setData(items);
            noticeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 等待登录的线程
     */
    private class BackThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Checks repeatedly, with no pause, until the client reports open. It then sends one
            // MSG_QUERY and leaves the loop, which ends the thread.
            while (!isInterrupted()) {
                if (LCChatKit.getInstance().isAVIMClientOpen()) {
                    Message msg = new Message();
                    msg.what = MSG_QUERY;
                    msgHandler.sendMessage(msg);
                    break;
                }
            }
        }
    }

    private static class MsgHandler extends Handler {

        /**
         * A weak reference, so a queued message does not hold the fragment in memory.
         */
        private WeakReference<NoticeFragment> wr;

        public MsgHandler(NoticeFragment fragment, Looper looper) {
            super(looper);
            wr = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NoticeFragment theFragment = wr.get();
            // Drops the message if the fragment has been collected or is no longer added, so
            // queryConversations runs only for an attached fragment.
            if (theFragment == null || !theFragment.isAdded()) {
                return;
            }
            if (MSG_QUERY == msg.what) {
                theFragment.queryConversations();
            }
        }
    }
}
