/*
 * Shows system conversations as list rows. Each bind fills the shared conversation row layout from
 * one AVIMConversation: a fixed notice icon, the name, text that DialogueAdapter derives from the
 * last message, the last-message time and the unread badge. The adapter keeps its own copy of the
 * list, so later changes to the caller's list do not reach the rows.
 */
package io.stefan.tata.ui.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMConversation;

import io.stefan.tata.R;
import io.stefan.tata.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 系统对话列表（系统通知、提醒）：名称、最后一条消息、时间、未读数
 */
public class NoticeAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Replaced wholesale by setData. Neither setData nor clearData calls notifyDataSetChanged, so
     * the caller must do that after either one.
     */
    private final List<AVIMConversation> dataList = new ArrayList<>();

    public NoticeAdapter(Context context, List<AVIMConversation> list) {
        this.context = context;
        setData(list);
    }

    public void setData(List<AVIMConversation> list) {
        dataList.clear();
        // A null list leaves the adapter empty rather than failing.
        if (list != null) {
            dataList.addAll(list);
        }
    }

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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.conversation_list_item, parent, false);
        }
        // A conversation with no last-message time gets an empty time string instead of a
        // formatted one.
        AVIMConversation conversation = dataList.get(position);
        ((ImageView) convertView.findViewById(R.id.ivAvatar)).setImageResource(R.drawable.notice_icon);
        ((TextView) convertView.findViewById(R.id.tvName)).setText(conversation.getName());
        ((TextView) convertView.findViewById(R.id.tvContent)).setText(DialogueAdapter.getText(conversation.getLastMessage()));
        ((TextView) convertView.findViewById(R.id.tvTime)).setText(conversation.getLastMessageAt() == null ? ""
                : TimeUtil.convertTime(conversation.getLastMessageAt().getTime()));
        DialogueAdapter.showUnread(convertView.findViewById(R.id.tvUnread), conversation.getUnreadMessagesCount());
        return convertView;
    }
}
