/*
 * Shows a paged list of active posts, most commented first, with pull-to-refresh and load-more,
 * and lets the user open, like, unlike, report or soft-delete a post. Each page comes from a
 * background query. queryPraise then looks up the current user's like for each post, one at a
 * time, and collects the posts in dataList. A message on msgHandler hands the finished page to the
 * adapter, which replaces its rows on refresh and appends them on load-more. The skip offset,
 * postsLikesIds and reportedIds are shared state that recycled rows read again on every bind.
 * Likes and reports change the row's view tags and the post object only after the server call
 * succeeds.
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
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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
import io.stefan.tata.common.BaseFragment;
import io.stefan.tata.common.PhotoViewActivity;
import io.stefan.tata.po.Posts;
import io.stefan.tata.po.PostsLikes;
import io.stefan.tata.po.ReportInfo;
import io.stefan.tata.po.Topics;
import io.stefan.tata.po._User;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.mine.MerchantProfileActivity;
import io.stefan.tata.ui.mine.ProfileActivity;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.TimeUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.vo.PostsExtra;
import io.stefan.tata.widget.AbsListViewCompat;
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
 * Must be hosted in MainActivity, because creating the adapter casts the host activity to that
 * class.
 */
public class HotPostsFragment extends BaseFragment {

    /**
     * Request code for the detail screen. onActivityResult applies a result only for this code and
     * only with RESULT_OK.
     */
    private static final int REQUEST_CODE_DETAIL = 1;

    /**
     * Message kinds sent to msgHandler by queryPraise. MSG_RUNNING goes out once for each post
     * looked up. MSG_COMPLETE goes out once when the page is ready, with the load type in arg1.
     */
    private static final int MSG_RUNNING = 1;
    private static final int MSG_COMPLETE = 2;

    @BindView(R.id.smartLayout)
    SmartRefreshLayout smartLayout;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.fabAdd)
    FloatingActionButton fabAdd;

    /**
     * Created in onCreate on the looper of the calling thread, which for a fragment lifecycle call
     * is the main thread, so page delivery and adapter updates run there.
     */
    private MsgHandler msgHandler;

    /**
     * Server offset for the next load-more page. It grows with each page received and drops by one
     * for each post deleted here.
     */
    private int skip = 0;

    /**
     * Filled one post at a time by queryPraise callbacks, in query order, then handed to the
     * adapter when MSG_COMPLETE arrives.
     */
    private List<AVObject> dataList = new ArrayList<>();
    /**
     * Null until the first page arrives. setDataAdapter and notifyAdapter both create it when
     * needed.
     */
    private DataAdapter dataAdapter;
    /**
     * Row tapped last, so onActivityResult knows which row to update. It is -1 until a row is
     * tapped.
     */
    private int currentPosition = -1;
    // The current user's PostsLikes id by post id, and the ids of the posts reported
    private Map<String, String> postsLikesIds = new HashMap<>();
    private Set<String> reportedIds = new HashSet<>();

    /**
     * Creates the fragment with an empty arguments bundle; the fragment reads no arguments.
     */
    public static HotPostsFragment newInstance() {
        Bundle args = new Bundle();
        HotPostsFragment fragment = new HotPostsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Looper looper = Looper.myLooper();
        msgHandler = new MsgHandler(this, looper);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.hot_posts_fragment, container, false);
        // Binds the @BindView fields and the @OnClick and @OnItemClick handlers to the inflated
        // layout. initView and all later code depend on these fields being set.
        ButterKnife.bind(this, layout);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();

        // Must run after initView, because autoRefresh fires the refresh listener set there, which
        // calls loadData(LOAD_TYPE.REFRESH).
        smartLayout.autoRefresh();
    }

    /**
     * Brings the tapped row in line with what changed on the detail screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Applied only when there is data, the adapter has rows and a tapped row is still
        // recorded.
        if (Activity.RESULT_OK == resultCode) {
            if (REQUEST_CODE_DETAIL == requestCode) {
                if (data != null) {
                    if (dataAdapter != null && !dataAdapter.isEmpty() && -1 != currentPosition) {
                        AVObject avPosts = dataAdapter.getItem(currentPosition);
                        if (avPosts != null) {
                            // The detail screen returns a PostsExtra under "target" that carries
                            // the current PostsLikes id and the comment count.
                            PostsExtra postsExtra = data.getParcelableExtra("target");
                            if (postsExtra != null) {
                                String postsLikesId = postsExtra.getPostsLikesId();
                                boolean isPraise = avPosts.getBoolean(Posts.IS_PRAISE);
                                // A non-empty PostsLikes id from the detail screen is taken as
                                // liked. When that differs from the row, one is added to the count
                                // or taken off, floored at 0. Example: 3 becomes 4 when liked, and
                                // 0 stays 0 when unliked.
                                if (!TextUtils.isEmpty(postsLikesId) && !isPraise) {
                                    int praise = avPosts.getInt(Posts.PRAISE);
                                    praise += 1;
                                    avPosts.put(Posts.PRAISE, praise);
                                    avPosts.put(Posts.IS_PRAISE, true);
                                } else if (TextUtils.isEmpty(postsLikesId) && isPraise) {
                                    int praise = avPosts.getInt(Posts.PRAISE);
                                    praise -= 1;
                                    if (praise < 0) {
                                        praise = 0;
                                    }
                                    avPosts.put(Posts.PRAISE, praise);
                                    avPosts.put(Posts.IS_PRAISE, false);
                                }
                                // Stores the returned id, which is null or empty when the post is
                                // not liked. showPraise puts it in the like view's tag, so a later
                                // unlike can delete that record.
                                postsLikesIds.put(avPosts.getObjectId(), postsLikesId);
                                // The comment count is copied from the detail screen as it is,
                                // whatever the like state.
                                avPosts.put(Posts.COMMENT_COUNT, postsExtra.getCommentCount());
                                // Writing the item back and notifying the adapter rebinds the row,
                                // so showPraise picks up the new count, state and id.
                                dataAdapter.setItem(currentPosition, avPosts);
                                dataAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }

    @OnClick({R.id.fabAdd})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAdd:
                // Posting needs a signed-in user with a nickname. Without a user, the login screen
                // opens.
                AVUser avUser = AVUser.getCurrentUser();
                if (avUser == null) {
                    startNextActivity(getContext(), LoginActivity.class);
                } else if (DataUtil.getInstance().noNickname()) {
                    String clientType = avUser.getString(_User.CLIENT_TYPE);
                    if ("client".equals(clientType)) {
                        startNextActivity(getContext(), ProfileActivity.class);
                    } else if ("merchant".equals(clientType)) {
                        startNextActivity(getContext(), MerchantProfileActivity.class);
                    }
                    ToastUtil.showWrongToast(getContext(), R.string.tip_no_nickname);
                } else {
                    startNextActivity(getContext(), PostActivity.class);
                }
                break;
        }
    }

    @OnItemClick(R.id.listView)
    public void onItemClick(int position) {
        if (dataAdapter != null && !dataAdapter.isEmpty()) {
            AVObject avPosts = dataAdapter.getItem(position);
            Intent intent = new Intent();
            intent.putExtra("target", avPosts);
            startNextActivityForResult(getContext(), PostsDetailActivity.class, intent, REQUEST_CODE_DETAIL);
            currentPosition = position;
        }
    }

    private void initView() {
        // Pull-to-refresh reloads from the first page. Pulling up at the end of the list asks for
        // the next page.
        smartLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                loadData(AppConstants.LOAD_TYPE.REFRESH);
            }
        });

        smartLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                loadData(AppConstants.LOAD_TYPE.MORE);
            }
        });

        // AbsListViewCompat works out the scroll direction from the scroll events forwarded below
        // and reports it to the callback.
        final AbsListViewCompat<ListView> absListViewCompat = new AbsListViewCompat<>();
        absListViewCompat.setScrollView(listView);
        // hide the add button when scrolling up, show it again when scrolling down
        absListViewCompat.setOnScrollCallback((state, direction, position) -> {
            if (AbsListViewCompat.SCROLL_DIRECTION_UP == direction) {
                if (fabAdd.getVisibility() == View.VISIBLE) {
                    fabAdd.setVisibility(View.GONE);
                    Animation fadingOut = AnimationUtils.loadAnimation(getContext(), R.anim.fading_out);
                    fabAdd.startAnimation(fadingOut);
                }
            } else if (AbsListViewCompat.SCROLL_DIRECTION_DOWN == direction) {
                if (View.GONE == fabAdd.getVisibility()) {
                    fabAdd.setVisibility(View.VISIBLE);
                    Animation fadingIn = AnimationUtils.loadAnimation(getContext(), R.anim.fading_in);
                    fabAdd.startAnimation(fadingIn);
                }
            }
        });
        // This listener only forwards events to absListViewCompat. Because setOnScrollListener
        // keeps a single listener, it replaces any other scroll listener on listView.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                absListViewCompat.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                absListViewCompat.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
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
     * True stops further load-more requests. False allows them again, which happens after any page
     * with a full LIMIT of rows.
     */
    private void loadMoreFinished(boolean finished) {
        smartLayout.setLoadmoreFinished(finished);
    }

    /**
     * Handles a refresh page: the adapter's rows become exactly this page, and the refresh
     * animation ends.
     */
    private void setDataAdapter(List<AVObject> items) {
        if (dataAdapter == null) {
            MainActivity activity = (MainActivity) getActivity();
            dataAdapter = new DataAdapter(activity, items);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.setData(items);
            dataAdapter.notifyDataSetChanged();
        }
        // A refresh sets skip to the number of rows received, a load-more adds them. Example: a
        // refresh returning 10 gives skip 10. A load-more returning 4 then gives skip 14.
        skip = items.size();

        finishRefresh();
        // A page shorter than AppConstants.LIMIT means there are no more rows, so load-more is
        // turned off. A full page turns it back on.
        loadMoreFinished(items.size() < AppConstants.LIMIT);
    }

    /**
     * Handles a load-more page: appends it after the rows already shown and ends the load-more
     * animation. If no adapter exists yet, the page becomes the first rows.
     */
    private void notifyAdapter(List<AVObject> items) {
        if (dataAdapter == null) {
            MainActivity activity = (MainActivity) getActivity();
            dataAdapter = new DataAdapter(activity, items);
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
     * Delivers finished pages on the looper given in onCreate. It holds the fragment through a
     * weak reference, so a pending message does not keep a destroyed fragment alive.
     */
    private static class MsgHandler extends Handler {
        private WeakReference<HotPostsFragment> wr;

        MsgHandler(HotPostsFragment instance, Looper looper) {
            super(looper);
            wr = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HotPostsFragment theInstance = wr.get();
            // The fragment may be gone by the time a page arrives; then the page is dropped.
            if (theInstance == null || !theInstance.isAdded()) {
                return;
            }
            switch (msg.what) {
                case MSG_COMPLETE:
                    // LOAD_TYPE.REFRESH replaces the adapter contents. Any other value appends the page.
                    if (AppConstants.LOAD_TYPE.REFRESH == msg.arg1) {
                        theInstance.setDataAdapter(theInstance.dataList);
                    } else {
                        theInstance.notifyAdapter(theInstance.dataList);
                    }
                    break;
            }
        }
    }

    private void loadData(final int loadType) {
        // A refresh starts again from the first page. A load-more keeps the offset accumulated so
        // far. skip itself changes only when a page arrives, so a failed or empty refresh keeps the
        // offset of the rows still shown.
        // dataList only holds the page being prepared. The adapter copies items, so clearing this
        // list does not empty the rows on screen.
        dataList.clear();
        AVQuery<AVObject> avQuery = new AVQuery<>(Posts.CLASS_NAME);
        avQuery.orderByDescending(Posts.COMMENT_COUNT);
        // Only posts whose ACTIVE is 0 are listed. deleteAVObject sets ACTIVE to 1 to drop a post
        // from this query.
        avQuery.whereEqualTo(Posts.ACTIVE, 0);
        avQuery.limit(AppConstants.LIMIT);
        // Example: after two pages of 10, skip is 20, so a load-more asks for rows from 20 on. A
        // refresh always asks from 0.
        avQuery.skip(AppConstants.LOAD_TYPE.REFRESH == loadType ? 0 : skip);
        // Topic and images are included so each row can read the topic title and the image files
        // without another fetch.
        avQuery.include(Posts.TOPIC);
        avQuery.include(Posts.IMAGES);
        // With caching on, the app-wide cache policy and maximum cache age apply to this query.
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // An empty refresh leaves the rows on screen as they were and shows a toast.
                    // An empty load-more marks the list as complete.
                    if (list == null || list.isEmpty()) {
                        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                            finishRefresh();
                            ToastUtil.showWrongToast(getContext(), R.string.empty_result);
                        } else {
                            finishLoadMore();
                            loadMoreFinished(true);
                        }
                    } else {
                        // A non-empty page goes through queryPraise before it is shown, so every
                        // row knows whether the current user liked it.
                        queryPraise(list, loadType);
                    }
                } else {
                    // On failure only the running animation ends. The rows, skip and the load-more
                    // state stay unchanged.
                    if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                        finishRefresh();
                    } else {
                        finishLoadMore();
                    }
                    ToastUtil.showWrongToast(getContext(), R.string.tip_load_fail);
                }
            }
        });
    }

    /**
     * Each call takes the first post off list and queries PostsLikes for the current user and that
     * post. Its callback records the result and calls again with the shorter list. When list is
     * empty, MSG_COMPLETE is sent with loadType. Example: a page of 3 runs 3 lookups, dataList
     * grows to 1, 2 and then 3 posts, and the fourth call sends MSG_COMPLETE.
     */
    private void queryPraise(final List<AVObject> list, int loadType) {
        if (list != null && !list.isEmpty()) {
            // Removing from the front uses up the query's result list and keeps dataList in query
            // order.
            final AVObject avPosts = list.remove(0);
            AVUser avUser = AVUser.getCurrentUser();
            AVQuery<AVObject> avQuery = new AVQuery<>(PostsLikes.CLASS_NAME);
            avQuery.whereEqualTo(PostsLikes.USER, avUser);
            avQuery.whereEqualTo(PostsLikes.POST, avPosts);
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // A failed lookup counts as not liked, the same as finding no record:
                    // IS_PRAISE is false and the stored id is null.
                    avPosts.put(Posts.IS_PRAISE, e == null && avObject != null);
                    postsLikesIds.put(avPosts.getObjectId(), e == null && avObject != null ? avObject.getObjectId() : null);
                    dataList.add(avPosts);
                    queryPraise(list, loadType);
                }
            });
            msgHandler.sendEmptyMessage(MSG_RUNNING);
        } else {
            Message msg = new Message();
            msg.what = MSG_COMPLETE;
            msg.arg1 = loadType;
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * Keeps its own copy of the rows, so later changes to dataList do not reach it. setData
     * replaces the copy and addData appends to it. Each change needs a notifyDataSetChanged call
     * from the caller.
     */
    private class DataAdapter extends BaseAdapter {

        private List<AVObject> items = new ArrayList<>();
        private BaseActivity activity;

        DataAdapter(BaseActivity activity, List<AVObject> items) {
            this.activity = activity;
            this.items.addAll(items);
        }

        void setData(List<AVObject> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        void addData(List<AVObject> items) {
            this.items.addAll(items);
        }

        void setItem(int position, AVObject avObject) {
            items.set(position, avObject);
        }

        void removeItem(int position) {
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
         * Reuses convertView and its ViewHolder when one is given. So setAdapterItem must set
         * every field the row shows, not only the fields this post has.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            AVObject avPosts = getItem(position);

            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.hot_posts_list_item, parent, false);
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
     * Label, title, images, counts, the like view and the report view are all reset here, with
     * empty text where a value is missing, so a reused row does not keep the previous post's
     * content.
     */
    private void setAdapterItem(final BaseActivity activity, final int position, ViewHolder holder, final AVObject avPosts) {

        // label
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

        // title
        String title = avPosts.getString(Posts.TITLE);
        if (!TextUtils.isEmpty(title)) {
            holder.tvTitle.setText(title);
        } else {
            holder.tvTitle.setText("");
        }

        // images
        List avFiles = avPosts.getList(Posts.IMAGES);
        showImages(avFiles, activity, holder);

        // createdAt
        Date createDate = avPosts.getCreatedAt();
        if (createDate != null) {
            long time = createDate.getTime();
            String strTime = TimeUtil.convertTime(time);
            if (!TextUtils.isEmpty(strTime)) {
                holder.tvTime.setText(strTime);
            } else {
                holder.tvTime.setText("");
            }
        }

        // comment
        int commentCount = avPosts.getInt(Posts.COMMENT_COUNT);
        holder.tvComment.setText(String.valueOf(commentCount));

        // like
        showPraise(avPosts, activity, holder.tvLike);

        // report
        showPopupWindow(avPosts, activity, holder.ivReport, position);
    }

    /**
     * Shows up to three thumbnails. Slots without an image are INVISIBLE, not GONE, so the images
     * shown keep their places. With no images the whole strip is GONE. Example: 5 images fill all
     * three slots, the count text is formatted with 5, and only the first three images are loaded.
     */
    @SuppressWarnings("unchecked")
    private void showImages(List avFiles, final Context context, ViewHolder holder) {
        if (avFiles != null && !avFiles.isEmpty()) {
            holder.llImage.setVisibility(View.VISIBLE);
            ImageView[] imageViews = null;

            int size = avFiles.size();
            if (1 == size) {
                imageViews = new ImageView[size];
                imageViews[0] = holder.iv01;
                holder.iv02.setVisibility(View.INVISIBLE);
                holder.iv03.setVisibility(View.INVISIBLE);
                holder.tvImageNum.setText("");
                holder.tvImageNum.setVisibility(View.GONE);
            } else if (2 == size) {
                imageViews = new ImageView[size];
                imageViews[0] = holder.iv01;
                imageViews[1] = holder.iv02;
                holder.iv03.setVisibility(View.INVISIBLE);
                holder.tvImageNum.setText("");
                holder.tvImageNum.setVisibility(View.GONE);
            } else if (3 == size) {
                imageViews = new ImageView[size];
                imageViews[0] = holder.iv01;
                imageViews[1] = holder.iv02;
                imageViews[2] = holder.iv03;
                holder.tvImageNum.setText("");
                holder.tvImageNum.setVisibility(View.GONE);
            } else if (size > 3) {
                imageViews = new ImageView[]{holder.iv01, holder.iv02, holder.iv03};
                holder.tvImageNum.setVisibility(View.VISIBLE);
                holder.tvImageNum.setText(context.getString(R.string.image_count_format, size));
                // Caps the loop below at three views, while the count text keeps the real total.
                size = 3;
            }

            if (imageViews != null) {
                for (int i = 0; i < size; i++) {
                    ImageView iv = imageViews[i];
                    AVFile avFile = (AVFile) avFiles.get(i);
                    // Clears the reused view before loading this post's thumbnail. A missing file
                    // gets an empty URL instead.
                    GlideHelper.clear(context, iv);
                    if (avFile != null) {
                        GlideHelper.showSquareViewForThumb(context, avFile.getUrl(), iv);
                    } else {
                        GlideHelper.showSquareViewForThumb(context, "", iv);
                    }
                    iv.setVisibility(View.VISIBLE);
                    // The slot index in the tag becomes the "position" extra. The viewer then
                    // opens on the tapped image and gets the URLs of all the post's images, not
                    // only the three shown.
                    iv.setTag(i);
                    iv.setOnClickListener(v -> {
                        ArrayList<String> images = new ArrayList<>();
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
     * Keeps the like state in view tags: key_count holds the count, key_state is non-null when
     * liked, and key_id holds the PostsLikes id from postsLikesIds. The click handler, increment
     * and decrement read and change these tags, and each bind resets them from the post.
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
        tvLike.setTag(R.id.key_id, postsLikesIds.get(avPosts.getObjectId()));
        // A signed-out user goes to login. Otherwise the state tag chooses between like and
        // unlike.
        tvLike.setOnClickListener(v -> {
            AVUser avUser = AVUser.getCurrentUser();
            if (avUser == null) {
                Intent intent = new Intent();
                intent.setClass(context, LoginActivity.class);
                context.startActivity(intent);
            } else {
                Object stateTag = v.getTag(R.id.key_state);
                if (stateTag == null) {
                    praise(avPosts, context, tvLike);
                } else {
                    dispraise(avPosts, context, tvLike);
                }
            }
        });
    }

    /**
     * Creates a PostsLikes record for the current user and this post, which it points to by id
     * only. The row changes only after the save succeeds. On failure nothing changes and no
     * message is shown.
     */
    private void praise(final AVObject avPosts, final Context context, final TextView tvLike) {
        AVUser avUser = AVUser.getCurrentUser();
        // create PostLikes
        final AVObject avPostsLikes = new AVObject(PostsLikes.CLASS_NAME);
        avPostsLikes.put(PostsLikes.USER, avUser);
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
     * Runs only after a successful save, so the new record has an id. The id goes into the tag and
     * into postsLikesIds, so a later unlike can delete the record, even after the row is rebound.
     */
    private void increment(AVObject avPosts, AVObject avPostsLikes, Context context, TextView tvLike) {
        tvLike.setTag(R.id.key_id, avPostsLikes.getObjectId());
        postsLikesIds.put(avPosts.getObjectId(), avPostsLikes.getObjectId());

        // count increment 1
        Object tagCount = tvLike.getTag(R.id.key_count);
        // Counts from the tag, not from the post, and writes the result back to both. Example: a
        // tag of 7 shows 8 and stores PRAISE as 8.
        if (tagCount != null && tagCount instanceof Integer) {
            int count = (Integer) tagCount;
            ++count;
            tvLike.setTag(R.id.key_count, count);
            tvLike.setText(String.valueOf(count));
            avPosts.put(Posts.PRAISE, count);
        }

        // state = true
        tvLike.setTag(R.id.key_state, new Object());

        tvLike.setTextColor(context.getResources().getColor(R.color.color_orange));
        tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_orange, 0, 0, 0);

        // Keeps the post object in step, so a rebind of this row shows it as liked.
        avPosts.put(Posts.IS_PRAISE, true);
    }

    /**
     * Deletes the record named by the key_id tag through a cloud query built from a string format
     * with the class name and the id. Without a String id nothing is sent. The row changes only
     * after the delete succeeds.
     */
    private void dispraise(final AVObject avPosts, final Context context, final TextView tvLike) {
        Object tagId = tvLike.getTag(R.id.key_id);
        if (tagId != null && tagId instanceof String) {
            // delete PostsLikes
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
     * Example: a count of 1 becomes 0, and a count of 0 stays 0. The state, colour and IS_PRAISE
     * are reset only when the count tag is an Integer.
     */
    private void decrement(AVObject avPosts, Context context, TextView tvLike) {
        // count decrement 1 min value is 0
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

            // state = null
            tvLike.setTag(R.id.key_state, null);

            tvLike.setTextColor(context.getResources().getColor(R.color.text_color_grey));
            tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_grey, 0, 0, 0);

            avPosts.put(Posts.IS_PRAISE, false);
        }
    }

    /**
     * The tag on ivReport is rebuilt from reportedIds on each bind. The menu offers reporting,
     * confirmed in a bottom window. It offers deleting only to the post's creator, and the delete
     * uses the position this row had when it was bound.
     */
    private void showPopupWindow(final AVObject avPosts, final BaseActivity activity, final ImageView ivReport, final int position) {
        ivReport.setTag(reportedIds.contains(avPosts.getObjectId()) ? new Object() : null);
        ivReport.setOnClickListener(v -> {
            AVUser avUser = AVUser.getCurrentUser();
            if (avUser == null) {
                Intent intent = new Intent();
                intent.setClass(activity, LoginActivity.class);
                activity.startActivity(intent);
            } else {
                // Any non-null tag, set after a successful report and on each bind of a reported
                // post, blocks another report of that post.
                Object tag = ivReport.getTag();
                if (tag == null) {
                    ReportPopWindow reportPopWindow = new ReportPopWindow(activity);
                    // Choosing report opens a bottom window. Only its confirm button saves the
                    // report.
                    reportPopWindow.setOnReportClickListener(reportView -> {
                        ReportBottomWindow.Builder builder = new ReportBottomWindow.Builder(activity);
                        builder.setOnConfirmClickListener(confirmView -> saveReportInfo(avPosts, activity, ivReport));
                        ReportBottomWindow reportBottomWindow = builder.create();
                        reportBottomWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    });
                    if (showDelete(avUser, avPosts)) {
                        reportPopWindow.setOnDeleteClickListener(deleteView -> showDialogForDelete(activity, position));
                    }
                    reportPopWindow.show(v);
                } else {
                    ToastUtil.showWrongToast(activity, R.string.tip_report_already);
                }
            }
        });
    }

    /**
     * Saves a ReportInfo record that names the current user, the post report type and the post by
     * id. On failure the post can still be reported and no message is shown.
     */
    private void saveReportInfo(AVObject avPosts, final Activity activity, final ImageView ivReport) {
        AVObject avObject = new AVObject(ReportInfo.CLASS_NAME);
        AVUser avUser = AVUser.getCurrentUser();
        avObject.put(ReportInfo.CREATER, avUser);
        avObject.put(ReportInfo.TYPE, AppConstants.REPORT_TYPE.POST);
        avObject.put(ReportInfo.POST, AVObject.createWithoutData(Posts.CLASS_NAME, avPosts.getObjectId()));
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    // Marks the view and the post as reported for the check in showPopupWindow.
                    ivReport.setTag(new Object());
                    reportedIds.add(avPosts.getObjectId());
                    ToastUtil.showSquareToast(activity, R.string.tip_report_success);
                }
            }
        });
    }

    /**
     * True only when both arguments are given and the post's creator has a non-empty id equal to
     * the current user's id.
     */
    private boolean showDelete(@Nullable AVUser avCurrentUser, @Nullable AVObject avPosts) {
        boolean show = false;
        if (avCurrentUser != null && avPosts != null) {
            AVUser avUser = avPosts.getAVUser(Posts.CREATER);
            if (avUser != null) {
                String objectId = avUser.getObjectId();
                if (!TextUtils.isEmpty(objectId) && objectId.equals(avCurrentUser.getObjectId())) {
                    show = true;
                }
            }
        }
        return show;
    }

    /**
     * Asks before deleting. Cancel just closes the dialog.
     */
    private void showDialogForDelete(final BaseActivity activity, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.tip_delete_posts);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> deleteAVObject(activity, position));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Soft-deletes the post by setting ACTIVE to 1, which takes it out of loadData's query, then
     * removes the row once the save succeeds. A progress dialog covers the save and is dismissed
     * whether it succeeds or fails.
     */
    private void deleteAVObject(final BaseActivity activity, final int position) {
        final AVObject avObject = dataAdapter.getItem(position);
        if (avObject != null) {
            activity.showProgressDialog(R.string.tip_deleting);
            avObject.put(Posts.ACTIVE, 1);
            // IS_PRAISE is set on the client by queryPraise. It is removed before saving and put
            // back if the save fails, so the row still shows its like state.
            boolean isPraise = avObject.getBoolean(Posts.IS_PRAISE);
            avObject.remove(Posts.IS_PRAISE);
            avObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    activity.dismissProgressDialog();
                    if (e == null) {
                        dataAdapter.removeItem(position);
                        // The post left the query, so the next page starts one row earlier.
                        skip--;
                        dataAdapter.notifyDataSetChanged();
                        ToastUtil.showSquareToast(activity, R.string.tip_delete_success);
                    } else {
                        avObject.put(Posts.IS_PRAISE, isPraise);
                        ToastUtil.showWrongToast(activity, R.string.tip_delete_fail);
                    }
                }
            });
        }
    }

    /**
     * Holds a row's views. ButterKnife binds it once for each inflated row, and getView keeps it
     * in the row's tag.
     */
    static class ViewHolder {
        @BindView(R.id.ivReport)
        ImageView ivReport;
        @BindView(R.id.tvLabel)
        TextView tvLabel;
        @BindView(R.id.tvTitle)
        TextView tvTitle;
        @BindView(R.id.iv01)
        ImageView iv01;
        @BindView(R.id.iv02)
        ImageView iv02;
        @BindView(R.id.iv03)
        ImageView iv03;
        @BindView(R.id.tvTime)
        TextView tvTime;
        @BindView(R.id.tvComment)
        TextView tvComment;
        @BindView(R.id.tvLike)
        TextView tvLike;
        @BindView(R.id.llImage)
        LinearLayout llImage;
        @BindView(R.id.tvImageNum)
        TextView tvImageNum;

        ViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }
    }
}
