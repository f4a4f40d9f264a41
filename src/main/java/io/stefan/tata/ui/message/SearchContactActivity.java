/*
 * Builds a contact list from the current user's followees. loadContacts runs a background followee
 * query. showContacts groups the results by a letter taken from each nickname's pinyin and
 * flattens the groups into the adapter's rows. The adapter draws each String row as a pinned
 * section header and each AVUser row as a person. The side bar and item clicks read the same rows
 * list, so a position from either maps straight onto it.
 */
package io.stefan.tata.ui.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.leancloud.chatkit.utils.LCIMConstants;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po._User;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.PinYinUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.vo.GroupEntity;
import io.stefan.tata.widget.AlphabetSideBar;
import io.stefan.tata.widget.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 通讯录：本人关注的人，按昵称拼音首字母 A-Z 分组（其余归入 #），分组字母吸顶，右侧字母条跳到分组；
 * 点一人与他聊天。字段和方法由签入的 SearchContactActivity_ViewBinding 绑定，所以不加 ButterKnife 注解。
 */
public class SearchContactActivity extends BaseActivity {

    PinnedSectionListView pinnedListView;
    TextView tvAlphabetTip;
    AlphabetSideBar alphabetSideBar;
    RelativeLayout rlContentView;
    LinearLayout llEmpty;

    private final ContactAdapter adapter = new ContactAdapter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_contact_activity);
        ButterKnife.bind(this);
        bindActivity(this);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.message_contacts);

        pinnedListView.setAdapter(adapter);
        alphabetSideBar.bindTipTextView(tvAlphabetTip);
        alphabetSideBar.setOnTouchingLetterChangedListener(s -> {
            // The "↑" entry jumps to the top. Any other letter jumps to its header row, found with
            // indexOf, and a letter with no group yields -1 and is ignored.
            int position = "↑".equals(s) ? 0 : adapter.rows.indexOf(s);
            if (position >= 0) {
                pinnedListView.setSelection(position);
            }
        });
        loadContacts();
    }

    void onClick(View view) {
        if (view.getId() == R.id.ibLeft) {
            finish();
        }
    }

    /**
     * 点联系人：与他聊天；分组字母行不响应
     */
    void onItemClick(int position) {
        Object item = adapter.getItem(position);
        if (item instanceof AVUser) {
            Intent intent = new Intent();
            // ConversationActivity receives the peer's objectId under LCIMConstants.PEER_ID.
            intent.putExtra(LCIMConstants.PEER_ID, ((AVUser) item).getObjectId());
            startNextActivity(mContext, ConversationActivity.class, intent);
        }
    }

    private void loadContacts() {
        AVUser avUser = AVUser.getCurrentUser();
        // Without a signed-in user no query runs and the empty view is shown at once.
        if (avUser == null) {
            showContacts(new ArrayList<>());
            return;
        }
        AVQuery<AVUser> avQuery = AVUser.followeeQuery(avUser.getObjectId(), AVUser.class);
        // Including the followee's detail object lets getName and the avatar lookup read nickname
        // and picture from the query result itself; at most 1000 followees come back.
        avQuery.include("followee." + _User.DETAIL);
        avQuery.limit(1000);
        avQuery.findInBackground(new FindCallback<AVUser>() {
            @Override
            public void done(List<AVUser> list, AVException e) {
                // On error the previous rows stay and only a toast is shown; a null result with no
                // error counts as an empty list.
                if (e == null) {
                    showContacts(list == null ? new ArrayList<>() : list);
                } else {
                    ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                }
            }
        });
    }

    /**
     * A TreeMap keyed by letter keeps groups sorted. The custom comparator is needed because plain
     * String order would place "#" before "A", since its character code is lower. Example: letters
     * B, #, A come out as A, B, #.
     */
    private void showContacts(List<AVUser> users) {
        // 字母序，"#" 排在最后
        Map<String, GroupEntity> groups = new TreeMap<>((a, b) -> "#".equals(a) ? ("#".equals(b) ? 0 : 1)
                : ("#".equals(b) ? -1 : a.compareTo(b)));
        for (AVUser user : users) {
            // Index 2 of the hybrid pinyin array, upper-cased, is used as the group key as it
            // stands; users with equal keys share one group, in query order.
            String letter = PinYinUtil.getHybridPinYinArray(getName(user))[2].toUpperCase();
            GroupEntity group = groups.get(letter);
            if (group == null) {
                group = new GroupEntity();
                group.setGroupId(letter);
                group.setChilds(new ArrayList<>());
                groups.put(letter, group);
            }
            group.addChild(user);
        }
        // Rows are rebuilt from scratch, so a reload never duplicates entries. Example: A={u1,u2}
        // and #={u3} give rows ["A", u1, u2, "#", u3].
        adapter.rows.clear();
        for (GroupEntity group : groups.values()) {
            adapter.rows.add(group.getGroupId());
            adapter.rows.addAll(group.getChilds());
        }
        adapter.notifyDataSetChanged();
        rlContentView.setVisibility(users.isEmpty() ? View.GONE : View.VISIBLE);
        llEmpty.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the nickname from the user's detail object, or an empty string when the detail or
     * its name is missing, so callers never get null.
     */
    private static String getName(AVObject avUser) {
        AVObject detail = avUser.getAVObject(_User.DETAIL);
        String name = detail == null ? null : detail.getString(UserDetail.NAME);
        return name == null ? "" : name;
    }

    /**
     * 行依次为：分组字母（吸顶）、该组的人……
     */
    private class ContactAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        private static final int TYPE_USER = 0;
        private static final int TYPE_SECTION = 1;
        /**
         * Package-visible so the activity can fill it and search it by letter; String entries are
         * headers and all others are AVUser objects.
         */
        final List<Object> rows = new ArrayList<>();

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type follows the row's class. This tells the pinned list which rows stick,
            // and it makes ListView hand back only a convertView of the same kind, so the casts in
            // getView hold.
            return rows.get(position) instanceof String ? TYPE_SECTION : TYPE_USER;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == TYPE_SECTION;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            Object item = rows.get(position);
            // convertView is cast straight to TextView, so the header layout's root must be a
            // TextView.
            if (item instanceof String) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.contact_section_item, parent, false);
                }
                ((TextView) convertView).setText((String) item);
                return convertView;
            }
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.conversation_list_item, parent, false);
            }
            AVUser avUser = (AVUser) item;
            AVObject detail = avUser.getAVObject(_User.DETAIL);
            AVFile avatar = detail == null ? null : detail.getAVFile(UserDetail.AVATAR);
            GlideHelper.showAvatar(context, avatar == null ? null : avatar.getUrl(),
                    convertView.findViewById(R.id.ivAvatar));
            ((TextView) convertView.findViewById(R.id.tvName)).setText(getName(avUser));
            return convertView;
        }
    }
}
