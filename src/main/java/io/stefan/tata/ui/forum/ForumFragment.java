/*
 * Drives the forum tab's three pages and the follow state of the topics shown on them. showPage
 * toggles the hot-posts container and the two lists, and it reloads the chosen list from the
 * backend on every check. The topics page fetches every Topics object and then the current user's
 * TopicsFollow records, while the follows page uses only those records. Follow state lives on the
 * AVObjects themselves under FOLLOW_STATE and FOLLOW_ID. currentTopic remembers the opened topic
 * so that onActivityResult can update it from the detail screen's result.
 */
package io.stefan.tata.ui.forum;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseFragment;
import io.stefan.tata.po.Topics;
import io.stefan.tata.po.TopicsFollow;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @desc 论坛标签：热门帖子（HotPostsFragment）、话题列表、我关注的话题三页；
 * 标题栏右侧进入关注话题的帖子（MyFollowTopicActivity）。
 * 话题行打开 TopicDetailActivity，带上当前用户的关注状态（Topics.FOLLOW_STATE / FOLLOW_ID），返回时按结果更新。
 */
public class ForumFragment extends BaseFragment {

    private static final int REQUEST_CODE_TOPIC = 1;
    private static final int REQUEST_CODE_FOCUS = 2;

    @BindView(R.id.rgForum)
    RadioGroup rgForum;
    @BindView(R.id.flHotPosts)
    View flHotPosts;
    @BindView(R.id.lvTopics)
    ListView lvTopics;
    @BindView(R.id.lvFocus)
    ListView lvFocus;

    /**
     * Two instances of one adapter class: topicAdapter holds all topics and focusAdapter holds the
     * followed ones.
     */
    private TopicAdapter topicAdapter;
    private TopicAdapter focusAdapter;
    /**
     * The topic last opened from either list; onActivityResult writes the returned follow state
     * into it.
     */
    private AVObject currentTopic;

    public static ForumFragment newInstance() {
        return new ForumFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.forum_fragment, container, false);
        ButterKnife.bind(this, layout);
        bindFragment(layout);
        setTitle(R.string.tab_forum);
        setTitleRightButtonText(R.string.forum_follow_posts);
        layout.findViewById(R.id.ibLeft).setVisibility(View.GONE);

        topicAdapter = new TopicAdapter(getContext());
        lvTopics.setAdapter(topicAdapter);
        focusAdapter = new TopicAdapter(getContext());
        lvFocus.setAdapter(focusAdapter);
        rgForum.setOnCheckedChangeListener((group, checkedId) -> showPage(checkedId));

        // The hot-posts fragment is added only when the child manager has none in the container,
        // so recreating this view does not stack a second one.
        if (getChildFragmentManager().findFragmentById(R.id.flHotPosts) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.flHotPosts, HotPostsFragment.newInstance()).commit();
        }
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK != resultCode || data == null) {
            return;
        }
        // A missing "state" reads as 0, meaning not followed.
        int state = data.getIntExtra("state", 0);
        String id = data.getStringExtra("id");
        // Any result from the topics list, or a followed result from either list, updates
        // currentTopic in place. No list refresh is needed because rows show only the title,
        // subtitle and icon.
        if ((REQUEST_CODE_TOPIC == requestCode || 1 == state) && currentTopic != null) {
            currentTopic.put(Topics.FOLLOW_STATE, state);
            currentTopic.put(Topics.FOLLOW_ID, id);
        } else if (REQUEST_CODE_FOCUS == requestCode && 0 == state) {
            // 取消关注后，按关注记录 id 去掉这一行
            focusAdapter.removeByFollowId(id);
        }
    }

    @OnClick({R.id.tvRight})
    public void onClick(View v) {
        // Without a signed-in user, the button opens login instead.
        if (AVUser.getCurrentUser() == null) {
            startNextActivity(getContext(), LoginActivity.class);
        } else {
            startNextActivity(getContext(), MyFollowTopicActivity.class);
        }
    }

    @OnItemClick(R.id.lvTopics)
    public void onTopicClick(int position) {
        // Stored before launching so the result can be applied to the same object.
        currentTopic = topicAdapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra(AppConstants.EXTRA.TARGET, currentTopic);
        intent.putExtra(AppConstants.EXTRA.AVATAR, iconUrl(currentTopic));
        startNextActivityForResult(getContext(), TopicDetailActivity.class, intent, REQUEST_CODE_TOPIC);
    }

    @OnItemClick(R.id.lvFocus)
    public void onFocusClick(int position) {
        AVObject avTopic = focusAdapter.getItem(position);
        currentTopic = avTopic;
        Intent intent = new Intent();
        intent.putExtra(AppConstants.EXTRA.TARGET, avTopic);
        intent.putExtra(AppConstants.EXTRA.AVATAR, iconUrl(avTopic));
        intent.putExtra(AppConstants.EXTRA.FROM_MY_FOCUS, true);
        // Every row on this page is followed, so state 1 and the row's follow record id are
        // passed.
        intent.putExtra(AppConstants.EXTRA.STATE, 1);
        intent.putExtra(AppConstants.EXTRA.ID, avTopic.getString(Topics.FOLLOW_ID));
        startNextActivityForResult(getContext(), TopicDetailActivity.class, intent, REQUEST_CODE_FOCUS);
    }

    private void showPage(int checkedId) {
        flHotPosts.setVisibility(R.id.rbHot == checkedId ? View.VISIBLE : View.GONE);
        lvTopics.setVisibility(R.id.rbTopics == checkedId ? View.VISIBLE : View.GONE);
        lvFocus.setVisibility(R.id.rbFocus == checkedId ? View.VISIBLE : View.GONE);
        // Hot posts start no load here, while topics and follows are queried again on every check.
        if (R.id.rbTopics == checkedId) {
            loadTopics();
        } else if (R.id.rbFocus == checkedId) {
            queryFollows(null);
        }
    }

    private String iconUrl(AVObject avTopic) {
        AVFile avFile = avTopic.getAVFile(Topics.ICON);
        // Returns null when the topic has no icon file.
        return avFile == null ? null : avFile.getUrl();
    }

    /**
     * 全部话题，再查当前用户的关注记录，给每个话题放上关注状态
     */
    private void loadTopics() {
        AVQuery<AVObject> avQuery = new AVQuery<>(Topics.CLASS_NAME);
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null && list != null) {
                    queryFollows(list);
                } else {
                    ToastUtil.showWrongToast(getContext(), R.string.tip_load_fail);
                }
            }
        });
    }

    /**
     * topics 为 null 时只显示关注的话题（我的关注页）
     */
    private void queryFollows(@Nullable List<AVObject> topics) {
        AVUser avUser = AVUser.getCurrentUser();
        // Without a user there are no follow records, so the topics list shows topics as fetched
        // and the follows list is emptied.
        if (avUser == null) {
            if (topics != null) {
                topicAdapter.setData(topics);
            } else {
                focusAdapter.setData(new ArrayList<>());
            }
            return;
        }
        AVQuery<AVObject> avQuery = new AVQuery<>(TopicsFollow.CLASS_NAME);
        avQuery.whereEqualTo(TopicsFollow.USER, avUser);
        // include fetches each record's topic object together with the follow records, so
        // getAVObject below returns filled topics.
        avQuery.include(TopicsFollow.TOPIC);
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // On failure neither adapter changes, so the previous list stays on screen.
                if (e != null || list == null) {
                    ToastUtil.showWrongToast(getContext(), R.string.tip_load_fail);
                    return;
                }
                Map<String, String> followIds = new HashMap<>();
                List<AVObject> followed = new ArrayList<>();
                for (AVObject avFollow : list) {
                    AVObject avTopic = avFollow.getAVObject(TopicsFollow.TOPIC);
                    if (avTopic != null) {
                        // Maps topic id to follow record id. If two records point at one topic,
                        // the later one wins in the map, while both topics still enter the
                        // followed list.
                        followIds.put(avTopic.getObjectId(), avFollow.getObjectId());
                        avTopic.put(Topics.FOLLOW_STATE, 1);
                        avTopic.put(Topics.FOLLOW_ID, avFollow.getObjectId());
                        followed.add(avTopic);
                    }
                }
                if (topics == null) {
                    focusAdapter.setData(followed);
                } else {
                    // For example, with the map {t1: f9}, topic t1 gets state 1 and id f9, and
                    // every other topic gets state 0 and a null id.
                    for (AVObject avTopic : topics) {
                        String followId = followIds.get(avTopic.getObjectId());
                        avTopic.put(Topics.FOLLOW_STATE, followId == null ? 0 : 1);
                        avTopic.put(Topics.FOLLOW_ID, followId);
                    }
                    topicAdapter.setData(topics);
                }
            }
        });
    }

    private static class TopicAdapter extends BaseAdapter {
        private List<AVObject> items = new ArrayList<>();
        private Context context;

        TopicAdapter(Context context) {
            this.context = context;
        }

        void setData(List<AVObject> items) {
            // The passed list is kept as is rather than copied, and removeByFollowId later removes
            // rows from it.
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Removes only the first row whose FOLLOW_ID equals followId. A null followId matches the
         * first row with no follow id, and no match leaves the list unchanged.
         */
        void removeByFollowId(String followId) {
            for (int i = 0; i < items.size(); i++) {
                if (TextUtils.equals(followId, items.get(i).getString(Topics.FOLLOW_ID))) {
                    items.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AVObject getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are recycled: a new row is inflated, and its holder stored as the tag,
            // only when no old view is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.forum_topic_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AVObject avTopic = getItem(position);
            holder.tvTitle.setText(avTopic.getString(Topics.TITLE));
            holder.tvHint.setText(avTopic.getString(Topics.SUB_TITLE));
            AVFile avFile = avTopic.getAVFile(Topics.ICON);
            // A missing icon or an empty URL falls back to the default avatar drawable, so every
            // row, recycled or new, gets an image set.
            if (avFile != null && !TextUtils.isEmpty(avFile.getUrl())) {
                GlideHelper.showAvatar(context, avFile.getUrl(), holder.ivAvatar);
            } else {
                GlideHelper.showLocalImageResource(context, R.drawable.lcim_default_avatar_icon, holder.ivAvatar);
            }
            return convertView;
        }
    }

    static class ViewHolder {
        @BindView(R.id.ivAvatar)
        ImageView ivAvatar;
        @BindView(R.id.tvTitle)
        TextView tvTitle;
        @BindView(R.id.tvHint)
        TextView tvHint;

        ViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }
    }
}
