/*
 * Lists the posts from the topics the signed-in user follows, in pages, and lets the user like or
 * unlike a post, report it, or soft-delete their own post. onPostCreate starts a refresh. The
 * first refresh runs loadData to collect the followed topics, and it and every later load run
 * queryPosts. queryPraise then checks each post of the page, one after another, for the user's
 * like, and collects the checked posts into dataList. It sends MSG_COMPLETE to MsgHandler, which
 * either replaces the adapter rows or appends to them. State shared across these steps lives in
 * skip, dataList, postsLikesIds, reportedIds and canUseQueryTopics, and each row keeps its like
 * and report state in view tags.
 */
package io.stefan.tata.ui.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.common.PhotoViewActivity;
import io.stefan.tata.po.Posts;
import io.stefan.tata.po.PostsLikes;
import io.stefan.tata.po.ReportInfo;
import io.stefan.tata.po.Topics;
import io.stefan.tata.po.TopicsFollow;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.TimeUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.widget.ReportBottomWindow;
import io.stefan.tata.widget.ReportPopWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 文件名：MyFollowTopicActivity
 * 描    述：我的关注
 */

public class MyFollowTopicActivity extends BaseActivity {

    /**
     * Shown in place of smartLayout when the user follows no topic, or when a refresh finds no
     * posts.
     */
    @BindView(R.id.llEmpty)
    LinearLayout llEmpty;
    @BindView(R.id.smartLayout)
    SmartRefreshLayout smartLayout;
    @BindView(R.id.listView)
    ListView listView;

    /**
     * Created lazily when the first page arrives, so it is null until then; onItemClick checks for
     * that.
     */
    private DataAdapter dataAdapter;
    /**
     * Offset for the next load-more query, equal to the rows already shown. setDataAdapter resets
     * it, notifyAdapter raises it, and a successful delete lowers it.
     */
    private int skip = 0;
    /**
     * Page being assembled: queryPosts clears it, and queryPraise appends one post per finished
     * like lookup before the adapter copies it.
     */
    private List<AVObject> dataList = new ArrayList<>();
    // The current user's PostsLikes id by post id, and the ids of the posts reported
    private Map<String, String> postsLikesIds = new HashMap<>();
    /**
     * Kept only in memory, so a newly created screen starts with no post marked as reported.
     */
    private Set<String> reportedIds = new HashSet<>();
    /**
     * Created in initData on the thread that runs onCreate, before the first refresh can post to
     * it.
     */
    private MsgHandler msgHandler;
    private final static int MSG_RUNNING = 1;
    /**
     * Sent once per page when queryPraise has checked every post; arg1 carries the load type.
     */
    private final static int MSG_COMPLETE = 2;
    /**
     * Topic objects taken from the user's TopicsFollow rows. It stays null until loadData
     * succeeds, and queryPosts does nothing while it is null or empty.
     */
    private List<AVObject> myFollowTopics;
    /**
     * Set true once followed topics are found. After that, pull-to-refresh reuses myFollowTopics
     * and skips the TopicsFollow query. It is false again after an empty result or an error, so
     * the next pull retries loadData.
     */
    private boolean canUseQueryTopics = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_follow_topic_activity);

        // Views must be bound before initView attaches listeners to smartLayout.
        ButterKnife.bind(this);
        bindActivity(this);

        // The handler is set up here, before onPostCreate triggers the first refresh that ends by
        // posting to it.
        initData();
        initView();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.my_concerned_topic);

        // Fires the OnRefreshListener from initView. canUseQueryTopics is still false at this
        // point, so the first load goes through loadData.
        smartLayout.autoRefresh();
    }

    @OnClick({R.id.ibLeft})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
        }
    }

    @OnItemClick(R.id.listView)
    public void onItemClick(int position) {
        // Before the first page arrives there is no adapter, and taps are ignored.
        if (dataAdapter != null && !dataAdapter.isEmpty()) {
            AVObject avPosts = dataAdapter.getItem(position);
            Intent intent = new Intent();
            // The whole post object, with its included topic and images, is handed on as the
            // "target" extra.
            intent.putExtra("target", avPosts);
            startNextActivity(getApplicationContext(), PostsDetailActivity.class, intent);
        }
    }

    private void initData() {
        // onCreate runs on the UI thread, so this is the main looper, and handleMessage may touch
        // views.
        Looper looper = Looper.myLooper();
        msgHandler = new MsgHandler(this, looper);
    }

    private void initView() {
        smartLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Topics already known: reload posts from offset 0. Otherwise the followed topics
                // must be fetched first.
                if (canUseQueryTopics) {
                    queryPosts(AppConstants.LOAD_TYPE.REFRESH);
                } else {
                    loadData();
                }
            }
        });
        smartLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                // Continues from skip, the number of rows already shown.
                queryPosts(AppConstants.LOAD_TYPE.MORE);
            }
        });
    }

    private void finishRefresh() {
        smartLayout.finishRefresh();
    }

    private void finishLoadMore() {
        smartLayout.finishLoadmore();
    }

    /**
     * Passing true stops further load-more triggers until a refresh passes false again.
     */
    private void loadMoreFinished(boolean finished) {
        smartLayout.setLoadmoreFinished(finished);
    }

    private void setEmptyVisibility(int visibility) {
        llEmpty.setVisibility(visibility);
    }

    private void setSmartLayoutVisibility(int visibility) {
        smartLayout.setVisibility(visibility);
    }

    /**
     * Refresh path. skip is set to the rows shown. A page shorter than the limit of 10 means
     * there is nothing more to load.
     */
    private void setDataAdapter(List<AVObject> items) {
        if (dataAdapter == null) {
            dataAdapter = new DataAdapter(this, items);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.setData(items);
            dataAdapter.notifyDataSetChanged();
        }
        // For example, a first page of 10 rows sets skip to 10, and the next load-more then asks
        // for rows 10 to 19.
        skip = items.size();
        finishRefresh();
        // For example, a page of 7 rows gives 7 < 10, so load-more is switched off. A full page of
        // 10 leaves it on.
        loadMoreFinished(items.size() < AppConstants.LIMIT);
    }

    /**
     * Load-more path: appends the page, and skip grows by its size. For example, skip 10 plus a
     * page of 4 gives 14, and since 4 < 10 no further load is offered.
     */
    private void notifyAdapter(List<AVObject> items) {
        if (dataAdapter == null) {
            dataAdapter = new DataAdapter(this, items);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.addData(items);
            dataAdapter.notifyDataSetChanged();
        }
        skip += items.size();
        finishLoadMore();
        loadMoreFinished(items.size() < AppConstants.LIMIT);
    }

    /**
     * First step of a fresh load. It finds the topics the current user follows and then queries
     * their posts. It does nothing when no user is signed in.
     */
    private void loadData() {
        AVUser avUser = AVUser.getCurrentUser();
        if (avUser != null) {
            AVQuery<AVObject> avQuery = new AVQuery<>(TopicsFollow.CLASS_NAME);
            avQuery.whereEqualTo(TopicsFollow.USER, avUser);
            List<String> keys = new ArrayList<>();
            keys.add(TopicsFollow.TOPIC);
            // Only the topic pointer is needed, because the topics are used just as the filter for
            // whereContainedIn in queryPosts.
            avQuery.selectKeys(keys);
            // The same cache settings are used by queryPosts.
            if (AppConstants.useCache) {
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
            }
            avQuery.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    if (e == null) {
                        if (list != null && !list.isEmpty()) {
                            myFollowTopics = new ArrayList<>();
                            for (AVObject avObject : list) {
                                AVObject avTopic = avObject.getAVObject(TopicsFollow.TOPIC);
                                // Follow rows whose topic pointer is missing are skipped, so the
                                // list can end up empty even when rows exist.
                                if (avTopic != null) {
                                    myFollowTopics.add(avTopic);
                                }
                            }
                            if (!myFollowTopics.isEmpty()) {
                                canUseQueryTopics = true;
                                queryPosts(AppConstants.LOAD_TYPE.REFRESH);
                            } else {
                                canUseQueryTopics = false;
                                finishRefresh();
                                // Hides the list and shows the empty view, the same as when the
                                // query returns no rows.
                                setSmartLayoutVisibility(View.GONE);
                                setEmptyVisibility(View.VISIBLE);
                            }
                        } else {
                            canUseQueryTopics = false;
                            finishRefresh();
                            setSmartLayoutVisibility(View.GONE);
                            setEmptyVisibility(View.VISIBLE);
                        }
                    } else {
                        canUseQueryTopics = false;
                        finishRefresh();
                        // The rows already shown stay as they were; only the spinner is stopped.
                        ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                    }
                }
            });
        }
    }

    /**
     * Fetches one page of active posts from the followed topics and passes it to queryPraise. The
     * page is taken from offset 0 on refresh, or from skip on load-more.
     */
    private void queryPosts(final int loadType) {
        if (myFollowTopics != null && !myFollowTopics.isEmpty()) {
            // The page being built must hold only this query's results, because the handler hands
            // all of dataList to the adapter.
            dataList.clear();
            AVQuery<AVObject> avQuery = new AVQuery<>(Posts.CLASS_NAME);
            avQuery.limit(AppConstants.LIMIT);
            // A refresh asks from 0; skip changes only when a page arrives.
            avQuery.skip(AppConstants.LOAD_TYPE.REFRESH == loadType ? 0 : skip);
            // Including the topic and the images lets setAdapterItem read the topic title and the
            // image files without further queries.
            avQuery.include(Posts.TOPIC);
            avQuery.include(Posts.IMAGES);
            // Posts soft-deleted by deleteAVObject have ACTIVE set to 1, so they fall out of every
            // later page.
            avQuery.whereEqualTo(Posts.ACTIVE, 0);
            avQuery.whereContainedIn(Posts.TOPIC, myFollowTopics);
            if (AppConstants.useCache) {
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
            }
            avQuery.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(final List<AVObject> list, AVException e) {
                    if (e == null) {
                        if (list != null && !list.isEmpty()) {
                            // queryPraise consumes this list item by item and posts MSG_COMPLETE
                            // when it is empty.
                            queryPraise(list, loadType);
                        } else {
                            // An empty first page shows the empty view. An empty later page only
                            // ends load-more.
                            if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                                finishRefresh();
                                setSmartLayoutVisibility(View.GONE);
                                setEmptyVisibility(View.VISIBLE);
                            } else {
                                finishLoadMore();
                                loadMoreFinished(true);
                            }
                        }
                    } else {
                        // On error only the spinner that matches the load type is stopped, and the
                        // rows already shown are kept.
                        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                            finishRefresh();
                        } else {
                            finishLoadMore();
                        }
                        ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                    }
                }
            });
        }
    }

    /**
     * Checks the posts one at a time. It takes the first post, looks for the user's PostsLikes row
     * for it, and in the callback marks IS_PRAISE, records the like id, appends the post to
     * dataList and calls itself again. For a page of 3 posts, three lookups run in turn and then
     * one MSG_COMPLETE is posted, so dataList keeps the query order.
     */
    private void queryPraise(final List<AVObject> list, final int loadType) {
        if (list != null && !list.isEmpty()) {
            // Removing the head shrinks the list on each step, and that is what ends the chain.
            final AVObject avPosts = list.remove(0);
            AVUser avUser = AVUser.getCurrentUser();
            AVQuery<AVObject> avQuery = new AVQuery<>(PostsLikes.CLASS_NAME);
            avQuery.whereEqualTo(PostsLikes.USER, avUser);
            avQuery.whereEqualTo(PostsLikes.POST, avPosts);
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // Any lookup error, as well as finding no row, counts as not liked.
                    avPosts.put(Posts.IS_PRAISE, e == null && avObject != null);
                    // A null id means not liked. showPraise copies this value into the like view's
                    // key_id tag.
                    postsLikesIds.put(avPosts.getObjectId(), e == null && avObject != null ? avObject.getObjectId() : null);
                    dataList.add(avPosts);
                    queryPraise(list, loadType);
                }
            });
            msgHandler.sendEmptyMessage(MSG_RUNNING);
        } else {
            // arg1 tells MsgHandler whether to replace the rows (REFRESH) or append to them.
            Message msg = new Message();
            msg.what = MSG_COMPLETE;
            msg.arg1 = loadType;
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * Holds its own copy of the rows, because dataList is cleared at the start of every
     * queryPosts.
     */
    private class DataAdapter extends BaseAdapter {

        private List<AVObject> items = new ArrayList<>();
        private BaseActivity activity;

        DataAdapter(BaseActivity activity, List<AVObject> items) {
            this.activity = activity;
            // Copying here means later clears of dataList leave the shown rows intact.
            this.items.addAll(items);
        }

        void setData(List<AVObject> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        void addData(List<AVObject> items) {
            this.items.addAll(items);
        }

        /**
         * Called after a successful soft delete; the caller adjusts skip and notifies the list.
         */
        void removeItem(int position){
            items.remove(position);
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
            return 0;
        }

        /**
         * Rows are recycled, so setAdapterItem rewrites every field, resetting missing values to
         * empty text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AVObject avPosts = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.my_follow_topic_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            setAdapterItem(activity, position, holder, avPosts);
            return convertView;
        }
    }

    /**
     * Views of one list row, bound once by ButterKnife when the row is inflated.
     */
    static class ViewHolder {
        @BindView(R.id.tvLabel)
        TextView tvLabel;
        @BindView(R.id.tvTitle)
        TextView tvTitle;
        @BindView(R.id.llImage)
        LinearLayout llImage;
        @BindView(R.id.iv01)
        ImageView iv01;
        @BindView(R.id.iv02)
        ImageView iv02;
        @BindView(R.id.iv03)
        ImageView iv03;
        @BindView(R.id.tvImageNum)
        TextView tvImageNum;
        @BindView(R.id.tvTime)
        TextView tvTime;
        @BindView(R.id.tvComment)
        TextView tvComment;
        @BindView(R.id.tvLike)
        TextView tvLike;
        @BindView(R.id.ivReport)
        ImageView ivReport;

        ViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Static and holding only a weak reference, so a pending message does not keep a closed screen
     * alive.
     */
    private static class MsgHandler extends Handler {

        private WeakReference<MyFollowTopicActivity> weakReference;

        MsgHandler(MyFollowTopicActivity activity, Looper looper) {
            super(looper);
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyFollowTopicActivity theInstance = weakReference.get();
            // The screen may be gone by the time a page arrives; then the page is dropped.
            if (theInstance == null || theInstance.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_COMPLETE:
                    // An arg1 of LOAD_TYPE.REFRESH replaces the list (refresh). Any other value appends (load
                    // more).
                    if (AppConstants.LOAD_TYPE.REFRESH == msg.arg1) {
                        theInstance.setDataAdapter(theInstance.dataList);
                    } else {
                        theInstance.notifyAdapter(theInstance.dataList);
                    }
                    break;
            }
        }
    }

    /**
     * Fills one row: topic label, title, thumbnails, creation time, comment count, like state, and
     * the report/delete menu. Blank values are written as "" so that a recycled row does not show
     * old text.
     */
    private void setAdapterItem(final BaseActivity activity, final int position, final ViewHolder holder, final AVObject avPosts) {
        AVObject avTopic = avPosts.getAVObject(Posts.TOPIC);
        if (avTopic == null) {
            holder.tvLabel.setText("");
        } else {
            String text = avTopic.getString(Topics.TITLE);
            if (!TextUtils.isEmpty(text)) {
                holder.tvLabel.setText(text);
            } else {
                holder.tvLabel.setText("");
            }
        }
        String title = avPosts.getString(Posts.TITLE);
        if (!TextUtils.isEmpty(title)) {
            holder.tvTitle.setText(title);
        } else {
            holder.tvTitle.setText("");
        }
        // The images came in through include in queryPosts and are cast to AVFile in showImages.
        List avFiles = avPosts.getList(Posts.IMAGES);
        showImages(avFiles, activity, holder);
        Date createDate = avPosts.getCreatedAt();
        if (createDate != null) {
            String strTime = TimeUtil.convertTime(createDate.getTime());
            if (!TextUtils.isEmpty(strTime)) {
                holder.tvTime.setText(strTime);
            } else {
                holder.tvTime.setText("");
            }
        }
        int commentCount = avPosts.getInt(Posts.COMMENT_COUNT);
        holder.tvComment.setText(String.valueOf(commentCount));
        showPraise(avPosts, activity, holder.tvLike);
        showPopupWindow(avPosts, activity, holder.ivReport, position);
    }

    /**
     * Shows up to three thumbnails. For example, 2 files fill iv01 and iv02, hide iv03 and hide
     * the count label. 5 files fill all three and set tvImageNum from image_count_format with 5.
     */
    private void showImages(List avFiles, final Context context, ViewHolder holder) {
        if (avFiles != null && !avFiles.isEmpty()) {
            holder.llImage.setVisibility(View.VISIBLE);
            final int num;
            ImageView[] imageViews = null;
            int size = avFiles.size();
            if (1 == size) {
                num = 1;
                imageViews = new ImageView[num];
                imageViews[0] = holder.iv01;
                holder.iv02.setVisibility(View.INVISIBLE);
                holder.iv03.setVisibility(View.INVISIBLE);
                holder.tvImageNum.setText("");
                holder.tvImageNum.setVisibility(View.GONE);
            } else if (2 == size) {
                num = 2;
                imageViews = new ImageView[num];
                imageViews[0] = holder.iv01;
                imageViews[1] = holder.iv02;
                holder.iv03.setVisibility(View.INVISIBLE);
                holder.tvImageNum.setText("");
                holder.tvImageNum.setVisibility(View.GONE);
            } else if (3 == size) {
                num = 3;
                imageViews = new ImageView[num];
                imageViews[0] = holder.iv01;
                imageViews[1] = holder.iv02;
                imageViews[2] = holder.iv03;
                holder.tvImageNum.setText("");
                holder.tvImageNum.setVisibility(View.GONE);
            } else if (size > 3) {
                num = 3;
                imageViews = new ImageView[]{holder.iv01, holder.iv02, holder.iv03};
                holder.tvImageNum.setVisibility(View.VISIBLE);
                holder.tvImageNum.setText(context.getString(R.string.image_count_format, size));
            } else {
                // The list is non-empty here, so this branch only gives num a value; imageViews
                // stays null and the loop below is skipped.
                num = size;
            }
            if (imageViews != null) {
                for (int i = 0; i < num; i++) {
                    ImageView iv = imageViews[i];
                    AVFile avFile = (AVFile) avFiles.get(i);
                    // Clearing first stops a recycled view from briefly showing the previous row's
                    // image.
                    GlideHelper.clear(context, iv);
                    if (avFile != null) {
                        GlideHelper.showSquareViewForThumb(context, avFile.getUrl(), iv);
                    } else {
                        // A missing file still clears the slot by loading an empty URL.
                        GlideHelper.showSquareViewForThumb(context, "", iv);
                    }
                    iv.setVisibility(View.VISIBLE);
                    // The tag keeps the slot index, so the viewer opens at the tapped image.
                    iv.setTag(i);
                    iv.setOnClickListener(v -> {
                        ArrayList<String> images = new ArrayList<>();
                        // All image URLs go to the viewer, including those beyond the three shown.
                        for (int j = 0; j < avFiles.size(); j++) {
                            AVFile avImage = (AVFile) avFiles.get(j);
                            images.add(avImage.getUrl());
                        }
                        Intent intent = new Intent();
                        intent.setClass(context, PhotoViewActivity.class);
                        Object tag = v.getTag();
                        if (tag != null && tag instanceof Integer) {
                            Integer position = (Integer) tag;
                            intent.putExtra("position", position);
                        }
                        intent.putStringArrayListExtra("list", images);
                        context.startActivity(intent);
                    });
                }
            }
        } else {
            // No images: clear and hide every slot and the count, then collapse the whole strip.
            GlideHelper.clear(context, holder.iv01);
            GlideHelper.clear(context, holder.iv02);
            GlideHelper.clear(context, holder.iv03);
            holder.iv01.setVisibility(View.INVISIBLE);
            holder.iv02.setVisibility(View.INVISIBLE);
            holder.iv03.setVisibility(View.INVISIBLE);
            holder.tvImageNum.setText("");
            holder.tvImageNum.setVisibility(View.GONE);
            holder.llImage.setVisibility(View.GONE);
        }
    }

    /**
     * Like state lives in three tags on tvLike: key_count holds the shown count, key_state is
     * non-null when liked, and key_id holds the PostsLikes id. A tap reads key_state to choose
     * between praise and dispraise.
     */
    private void showPraise(final AVObject avPosts, final Context context, final TextView tvLike) {
        boolean isPraise = avPosts.getBoolean(Posts.IS_PRAISE);
        if (isPraise) {
            tvLike.setTextColor(context.getResources().getColor(R.color.color_orange));
            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_orange, 0, 0, 0);
        } else {
            tvLike.setTextColor(context.getResources().getColor(R.color.text_color_grey));
            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_grey, 0, 0, 0);
        }
        int praise = avPosts.getInt(Posts.PRAISE);
        tvLike.setText(String.valueOf(praise));
        tvLike.setTag(R.id.key_count, praise);
        tvLike.setTag(R.id.key_state, isPraise ? new Object() : null);
        // Null for unliked posts, in which case dispraise would find no id.
        tvLike.setTag(R.id.key_id, postsLikesIds.get(avPosts.getObjectId()));
        tvLike.setOnClickListener(v -> {
            Object stateTag = v.getTag(R.id.key_state);
            if (stateTag == null) {
                praise(avPosts, context, tvLike);
            } else {
                dispraise(avPosts, context, tvLike);
            }
        });
    }

    /**
     * Saves a PostsLikes row that links the current user to the post, and on success updates the
     * row through increment. A failed save leaves the display unchanged.
     */
    private void praise(final AVObject avPosts, final Context context, final TextView tvLike) {
        AVUser avUser = AVUser.getCurrentUser();
        final AVObject avPostsLikes = new AVObject(PostsLikes.CLASS_NAME);
        avPostsLikes.put(PostsLikes.USER, avUser);
        // A bare pointer that holds only the post's id, used as the like's POST value.
        AVObject avObject = AVObject.createWithoutData(Posts.CLASS_NAME, avPosts.getObjectId());
        avPostsLikes.put(PostsLikes.POST, avObject);
        avPostsLikes.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    increment(avPosts, avPostsLikes, context, tvLike);
                }
            }
        });
    }

    /**
     * Records the new like id in the tag and the map, then adds one to the count. For example, a
     * shown count of 4 becomes 5, and it is stored on avPosts as well, so a rebind through
     * showPraise shows the same state.
     */
    private void increment(AVObject avPosts, AVObject avPostsLikes, Context context, TextView tvLike) {
        // dispraise deletes by this id.
        tvLike.setTag(R.id.key_id, avPostsLikes.getObjectId());
        postsLikesIds.put(avPosts.getObjectId(), avPostsLikes.getObjectId());
        Object tagCount = tvLike.getTag(R.id.key_count);
        if (tagCount != null && tagCount instanceof Integer) {
            int count = (Integer) tagCount;
            count += 1;
            tvLike.setTag(R.id.key_count, count);
            tvLike.setText(String.valueOf(count));
            avPosts.put(Posts.PRAISE, count);
        }
        // A non-null state makes the next tap go to dispraise.
        tvLike.setTag(R.id.key_state, new Object());
        tvLike.setTextColor(context.getResources().getColor(R.color.color_orange));
        tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_orange, 0, 0, 0);
        avPosts.put(Posts.IS_PRAISE, true); //用于post状态判断
    }

    /**
     * Deletes the like row by the id in key_id, using a cloud query built from
     * delete_from_cloud_format, and calls decrement only on success. With no String id nothing
     * happens.
     */
    private void dispraise(final AVObject avPosts, final Context context, final TextView tvLike) {
        Object tagId = tvLike.getTag(R.id.key_id);
        if (tagId != null && tagId instanceof String) {
            String sql = context.getString(R.string.delete_from_cloud_format, PostsLikes.CLASS_NAME, tagId);
            AVQuery.doCloudQueryInBackground(sql, new CloudQueryCallback<AVCloudQueryResult>() {
                @Override
                public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                    if (e == null) {
                        decrement(avPosts, context, tvLike);
                    }
                }
            });
        }
    }

    /**
     * Subtracts one but never goes below zero: 1 gives 0, and 0 stays 0. It clears key_state so
     * the next tap likes again, and mirrors the count and flag onto avPosts for later rebinds.
     */
    private void decrement(AVObject avPosts, Context context, TextView tvLike) {
        Object tagCount = tvLike.getTag(R.id.key_count);
        if (tagCount != null && tagCount instanceof Integer) {
            int count = (Integer) tagCount;
            if (count > 0) {
                count -= 1;
            }
            if (count < 0) {
                count = 0;
            }
            tvLike.setTag(R.id.key_count, count);
            tvLike.setText(String.valueOf(count));
            avPosts.put(Posts.PRAISE, count);
            tvLike.setTag(R.id.key_state, null);
            tvLike.setTextColor(context.getResources().getColor(R.color.text_color_grey));
            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_grey, 0, 0, 0);
            avPosts.put(Posts.IS_PRAISE, false); //用于post状态判断
        }
    }

    /**
     * A non-null ivReport tag means this post was already reported. saveReportInfo sets it only
     * after a successful save.
     */
    private void showPopupWindow(final AVObject avPosts, final BaseActivity activity, final ImageView ivReport, final int position) {
        // Restores the reported state for a recycled row from reportedIds, because a tag set on
        // another post's view must not carry over.
        ivReport.setTag(reportedIds.contains(avPosts.getObjectId()) ? new Object() : null);
        ivReport.setOnClickListener(v -> {
            final AVUser avUser = AVUser.getCurrentUser();
            Object tag = ivReport.getTag();
            if (tag == null) {
                ReportPopWindow reportPopWindow = new ReportPopWindow(activity);
                reportPopWindow.setOnReportClickListener(reportView -> {
                    ReportBottomWindow.Builder builder = new ReportBottomWindow.Builder(activity);
                    // Confirming in the bottom window saves the report; the tag is set only after
                    // the save succeeds.
                    builder.setOnConfirmClickListener(confirmView -> saveReportInfo(avPosts,activity, ivReport));
                    ReportBottomWindow reportBottomWindow = builder.create();
                    reportBottomWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                });
                // The delete entry is offered only when the post's creator is the signed-in user.
                if (showDelete(avUser, avPosts)) {
                    reportPopWindow.setOnDeleteClickListener(deleteView -> showDialogForDelete(activity, position));
                }
                reportPopWindow.show(v);
            } else {
                ToastUtil.showWrongToast(activity, R.string.tip_report_already);
            }
        });
    }

    /**
     * Saves a ReportInfo row with the reporter, the post type and a pointer to the post. On
     * success it marks the icon and reportedIds so that a second tap shows tip_report_already. A
     * failure shows nothing.
     */
    private void saveReportInfo(AVObject avPosts,final Activity activity, final ImageView ivReport) {
        final AVObject avObject = new AVObject(ReportInfo.CLASS_NAME);
        AVUser avUser = AVUser.getCurrentUser();
        avObject.put(ReportInfo.CREATER, avUser);
        avObject.put(ReportInfo.TYPE, AppConstants.REPORT_TYPE.POST);
        avObject.put(ReportInfo.POST, AVObject.createWithoutData(Posts.CLASS_NAME, avPosts.getObjectId()));
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    ivReport.setTag(new Object());
                    reportedIds.add(avPosts.getObjectId());
                    ToastUtil.showSquareToast(activity,R.string.tip_report_success);
                }
            }
        });
    }

    /**
     * Compares the post creator's object id with the current user's. It returns false when either
     * the user or the post is null, or when the creator or its id is missing.
     */
    private boolean showDelete(AVUser avCurrentUser, AVObject avPosts) {
        boolean isCurrentUser = false;
        if (avCurrentUser == null || avPosts == null) {
            return isCurrentUser;
        }
        AVUser avUser = avPosts.getAVUser(Posts.CREATER);
        if (avUser != null) {
            String objectId = avUser.getObjectId();
            if (!TextUtils.isEmpty(objectId) && objectId.equals(avCurrentUser.getObjectId())) {
                isCurrentUser = true;
            }
        }
        return isCurrentUser;
    }

    private void showDialogForDelete(final BaseActivity activity, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.tip_delete_posts);
        builder.setNegativeButton(R.string.cancel, null);
        // Only the confirm button goes on to delete; cancel just closes the dialog.
        builder.setPositiveButton(R.string.confirm, (dialogInterface, which) -> deleteAVObject(activity,position));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Soft delete: sets ACTIVE to 1 and saves, which makes the post fall out of queryPosts. On
     * success the row is removed from the adapter and skip drops by one.
     */
    private void deleteAVObject(final BaseActivity activity, final int position) {
        final AVObject avObject = dataAdapter.getItem(position);
        if (avObject != null) {
            activity.showProgressDialog(R.string.tip_deleting);
            avObject.put(Posts.ACTIVE, 1);
            final boolean isPraise = avObject.getBoolean(Posts.IS_PRAISE);
            // IS_PRAISE is a local marker set by queryPraise and increment. It is removed so that
            // the save does not write it, and it is put back if the save fails.
            avObject.remove(Posts.IS_PRAISE);
            avObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    // The progress dialog is closed on both outcomes, before the result is
                    // checked.
                    activity.dismissProgressDialog();
                    if (e == null) {
                        dataAdapter.removeItem(position);
                        // The post left the query, so the next page starts one row earlier.
                        skip--;
                        dataAdapter.notifyDataSetChanged();
                        ToastUtil.showSquareToast(activity, R.string.tip_delete_success);
                    } else {
                        // Restores the local like flag so that the row still shows the right like
                        // state.
                        avObject.put(Posts.IS_PRAISE, isPraise);
                        ToastUtil.showWrongToast(activity, R.string.tip_delete_fail);
                    }
                }
            });
        }
    }
}
