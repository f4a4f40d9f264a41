/*
 * Lists the messages of one conversation whose id arrives in the starting Intent. loadMessages
 * fetches them through the ChatKit client, sorts them into the shared messages list and refreshes
 * the adapter, whose rows show a time and then whatever bindRow fills in. Subclasses change rows
 * through bindRow, react to a finished load through onMessagesLoaded, and read custom attributes
 * from message content through getAttrs. A successful load marks the conversation read.
 */
package io.stefan.tata.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import cn.leancloud.chatkit.LCChatKit;
import cn.leancloud.chatkit.utils.LCIMConstants;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.util.AVIMMessageComparator;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.TimeUtil;
import io.stefan.tata.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 系统通知：以 LCIMConstants.CONVERSATION_ID 打开一个系统对话，列出其消息（最新的在前）并标为已读；
 * 点一条通知打开 NoticeDetailActivity（"id" 为 SystemNotice 的 objectId）。AlertActivity 沿用这里，只换行和点击。
 */
public class SystemNoticeActivity extends BaseActivity {

    /**
     * Upper bound on how many messages one query asks for; messages beyond this count are not
     * listed.
     */
    private static final int MESSAGE_LIMIT = 100;

    @BindView(R.id.listView)
    ListView listView;

    /**
     * Read by the adapter on every call and replaced only inside the query callback.
     */
    protected final List<AVIMMessage> messages = new ArrayList<>();
    protected final BaseAdapter adapter = new BaseAdapter() {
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

        // The time cell is set here for every row, so bindRow overrides need only fill the
        // remaining cells.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conversation_list_item, parent, false);
            }
            AVIMMessage message = messages.get(position);
            ((TextView) convertView.findViewById(R.id.tvTime)).setText(TimeUtil.convertTime(message.getTimestamp()));
            bindRow(convertView, message);
            return convertView;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_notice_activity);
        ButterKnife.bind(this);
        bindActivity(this);
        setTitleLeftButtonVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        loadMessages();
    }

    @OnClick(R.id.ibLeft)
    public void onClick(View view) {
        finish();
    }

    @OnItemClick(R.id.listView)
    public void onItemClick(int position) {
        // A message without an "id" attribute, or whose content is not parseable JSON, gives an
        // empty string and the tap does nothing.
        String id = getAttrs(messages.get(position)).optString("id");
        if (!TextUtils.isEmpty(id)) {
            Intent intent = new Intent();
            intent.putExtra("id", id);
            startNextActivity(mContext, NoticeDetailActivity.class, intent);
        }
    }

    /**
     * 通知行：标题
     */
    protected void bindRow(View row, AVIMMessage message) {
        ((TextView) row.findViewById(R.id.tvName)).setText(DialogueAdapter.getText(message));
        // The avatar is hidden on every bind, so a recycled row never shows one here.
        row.findViewById(R.id.ivAvatar).setVisibility(View.GONE);
    }

    /**
     * 消息已载入
     */
    protected void onMessagesLoaded() {
    }

    /**
     * 消息内容 JSON 中的 _lcattrs，没有时为空对象
     */
    protected static JSONObject getAttrs(AVIMMessage message) {
        // Any exception while parsing, such as content that is not a JSON object, yields an empty
        // object, so callers can use optString without checks.
        try {
            JSONObject attrs = new JSONObject(message.getContent()).optJSONObject("_lcattrs");
            return attrs == null ? new JSONObject() : attrs;
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void loadMessages() {
        AVIMClient avimClient = LCChatKit.getInstance().getClient();
        // A missing client and an unknown conversation id both end in a load-failed toast, leaving
        // the title and the list untouched.
        final AVIMConversation conversation = avimClient == null ? null
                : avimClient.getConversation(getIntent().getStringExtra(LCIMConstants.CONVERSATION_ID));
        if (conversation == null) {
            ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
            return;
        }
        setTitle(conversation.getName());
        conversation.queryMessages(MESSAGE_LIMIT, new AVIMMessagesQueryCallback() {
            @Override
            public void done(List<AVIMMessage> list, AVIMException e) {
                // A null list with no error is treated as a failure too.
                if (e == null && list != null) {
                    messages.clear();
                    messages.addAll(list);
                    // The list is ordered locally with AVIMMessageComparator rather than kept in
                    // the order the query returns.
                    Collections.sort(messages, new AVIMMessageComparator());
                    adapter.notifyDataSetChanged();
                    // Called after notifyDataSetChanged, so subclasses see the filled list and an
                    // adapter already told about it.
                    onMessagesLoaded();
                    // 已读，通知页回来时重查未读数
                    conversation.read();
                    DataUtil.getInstance().setNeedUpdateNotice(true);
                } else {
                    ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                }
            }
        });
    }
}
