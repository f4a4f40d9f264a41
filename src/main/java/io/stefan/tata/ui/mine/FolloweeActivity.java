/*
 * Loads the people linked to the current user by a follow relation and shows them grouped by the
 * first letter of each nickname. loadData runs the query from createQuery, showUsers buckets and
 * sorts the results, and GroupAdapter flattens the buckets into one row list of header Strings and
 * AVUser rows. The side bar, item clicks and the adapter all index that same list. Subclasses swap
 * getTitleRes, getUserKey and createQuery to list another relation, and a FolloweeChangeEvent on
 * the main thread triggers a full reload.
 */
package io.stefan.tata.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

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
import io.stefan.tata.ui.vicinity.PersonalActivity;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.PinYinUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.FolloweeChangeEvent;
import io.stefan.tata.vo.GroupEntity;
import io.stefan.tata.widget.AlphabetSideBar;
import io.stefan.tata.widget.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 我关注的人：按昵称首字母 A-Z 分组（其余归入 #），分组字母吸顶，右侧字母条跳到分组。
 * 字段和方法由签入的 FolloweeActivity_ViewBinding 绑定，所以不加 ButterKnife 注解。
 * FollowerActivity 沿用这里的一切，只换查询。
 */
public class FolloweeActivity extends BaseActivity {
    PinnedSectionListView pinnedListView;
    TextView tvAlphabetTip;
    AlphabetSideBar alphabetSideBar;
    RelativeLayout rlContentView;
    LinearLayout llEmpty;

    private final GroupAdapter adapter = new GroupAdapter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follow_activity);
        ButterKnife.bind(this);
        bindActivity(this);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(getTitleRes());

        pinnedListView.setAdapter(adapter);
        alphabetSideBar.bindTipTextView(tvAlphabetTip);
        alphabetSideBar.setOnTouchingLetterChangedListener(s -> {
            // "↑" means the top. Other letters map to their header row, and the -1 for a letter
            // with no group fails the range check and is ignored.
            int position = "↑".equals(s) ? 0 : adapter.getSectionPosition(s);
            if (position >= 0 && position < adapter.getCount()) {
                pinnedListView.setSelection(position);
            }
        });
        // Registered for the activity's whole life and unregistered in onDestroy, so a reload can
        // also happen while the page is in the background.
        EventBus.getDefault().register(this);
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected int getTitleRes() {
        return R.string.mine_followee;
    }

    /**
     * 关注表里指向对方用户的键：followee 或 follower，查询带上它和它的 detail。
     */
    protected String getUserKey() {
        return "followee";
    }

    /**
     * followeeQuery is declared to throw AVException, which loadData turns into a load-failed
     * toast.
     */
    protected AVQuery<AVUser> createQuery(AVUser avUser) throws AVException {
        return AVUser.followeeQuery(avUser.getObjectId(), AVUser.class);
    }

    void onClick(View v) {
        if (v.getId() == R.id.ibLeft) {
            finish();
        }
    }

    /**
     * 分组字母行不响应；用户行打开他的主页，带上头像地址。
     */
    void onItemClick(int position) {
        Object item = adapter.getItem(position);
        if (item instanceof AVUser) {
            AVUser avUser = (AVUser) item;
            Intent intent = new Intent();
            // The whole AVUser object goes into the Intent. The avatar URL is added only when it
            // is non-empty, so PersonalActivity gets no "avatar" extra otherwise.
            intent.putExtra("user", avUser);
            String avatar = getAvatar(avUser);
            if (!TextUtils.isEmpty(avatar)) {
                intent.putExtra("avatar", avatar);
            }
            startNextActivity(mContext, PersonalActivity.class, intent);
        }
    }

    void loadData() {
        AVUser avUser = AVUser.getCurrentUser();
        // No signed-in user means no query, and the empty view is shown at once.
        if (avUser == null) {
            showUsers(new ArrayList<>());
            return;
        }
        try {
            AVQuery<AVUser> avQuery = createQuery(avUser);
            // The include path is built from getUserKey, so a subclass that swaps the relation key
            // also fetches the right user's detail; at most 1000 users come back.
            avQuery.include(getUserKey() + "." + _User.DETAIL);
            avQuery.limit(1000);
            avQuery.findInBackground(new FindCallback<AVUser>() {
                @Override
                public void done(List<AVUser> list, AVException e) {
                    // On error the old list stays on screen; a null list without an error is shown
                    // as empty.
                    if (e == null) {
                        showUsers(list == null ? new ArrayList<>() : list);
                    } else {
                        ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                    }
                }
            });
        } catch (AVException e) {
            ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
        }
    }

    /**
     * A TreeMap with this comparator keeps letters in alphabetical order. It is needed because
     * plain String order puts "#", which has a lower code, before "A". Example: D, #, A sort as A,
     * D, #.
     */
    void showUsers(List<AVUser> users) {
        // 字母序，"#" 排在 Z 之后
        Map<String, GroupEntity> groups = new TreeMap<>((a, b) ->
                "#".equals(a) ? ("#".equals(b) ? 0 : 1) : ("#".equals(b) ? -1 : a.compareTo(b)));
        for (AVUser user : users) {
            String letter = PinYinUtil.getFirstSpell(getName(user));
            // Anything that is not exactly one uppercase letter from A to Z goes to "#". For
            // example, "a" (greater than 'Z'), "AB" (length 2) or an empty result all become "#".
            if (letter.length() != 1 || letter.charAt(0) < 'A' || letter.charAt(0) > 'Z') {
                letter = "#";
            }
            GroupEntity group = groups.get(letter);
            if (group == null) {
                group = new GroupEntity();
                group.setGroupId(letter);
                group.setChilds(new ArrayList<>());
                groups.put(letter, group);
            }
            group.addChild(user);
            group.changeCount(1);
        }
        adapter.setGroups(new ArrayList<>(groups.values()));
        rlContentView.setVisibility(users.isEmpty() ? View.GONE : View.VISIBLE);
        llEmpty.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Never returns null: a missing detail or name becomes an empty string, so grouping and the
     * name cell always get a String.
     */
    private static String getName(AVObject avUser) {
        AVObject detail = avUser.getAVObject(_User.DETAIL);
        String name = detail == null ? null : detail.getString(UserDetail.NAME);
        return name == null ? "" : name;
    }

    /**
     * Returns null, not an empty string, when the user has no detail or no avatar file; callers
     * test with TextUtils.isEmpty, which covers both.
     */
    private static String getAvatar(AVObject avUser) {
        AVObject detail = avUser.getAVObject(_User.DETAIL);
        AVFile avFile = detail == null ? null : detail.getAVFile(UserDetail.AVATAR);
        return avFile == null ? null : avFile.getUrl();
    }

    /**
     * 关注关系变了（在别人主页关注或取消），重新加载
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FolloweeChangeEvent event) {
        // A full reload: showUsers rebuilds every group, so repeated events never duplicate rows.
        loadData();
    }

    /**
     * 行依次为：分组字母（吸顶）、该组用户……
     */
    private class GroupAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        private static final int TYPE_USER = 0;
        private static final int TYPE_SECTION = 1;
        private final List<Object> rows = new ArrayList<>();

        /**
         * Clears and refills rows in one pass, then notifies the list. Example: A={u1,u2} and
         * #={u3} give ["A", u1, u2, "#", u3], so "#" sits at position 3.
         */
        void setGroups(List<GroupEntity> groups) {
            rows.clear();
            for (GroupEntity group : groups) {
                rows.add(group.getGroupId());
                rows.addAll(group.getChilds());
            }
            notifyDataSetChanged();
        }

        /**
         * Only a header String can equal the letter, so the result is that header's position or
         * -1.
         */
        int getSectionPosition(String letter) {
            return rows.indexOf(letter);
        }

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
            // Typing rows by class makes ListView recycle headers only as headers and users only
            // as users, which keeps the casts in getView valid.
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
            // The header layout's root is used directly as the TextView, so it must be one.
            if (item instanceof String) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.follow_section_item, parent, false);
                }
                ((TextView) convertView).setText((String) item);
                return convertView;
            }
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.follow_list_item, parent, false);
            }
            AVUser avUser = (AVUser) item;
            ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
            String avatar = getAvatar(avUser);
            // A user without an avatar gets the default icon loaded explicitly, so a recycled row
            // never keeps the previous user's picture.
            if (TextUtils.isEmpty(avatar)) {
                GlideHelper.showLocalImageResource(context, R.drawable.lcim_default_avatar_icon, ivAvatar);
            } else {
                GlideHelper.showAvatar(context, avatar, ivAvatar);
            }
            ((TextView) convertView.findViewById(R.id.tvName)).setText(getName(avUser));
            return convertView;
        }
    }
}
