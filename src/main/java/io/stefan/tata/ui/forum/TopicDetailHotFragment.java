/*
 * Shows the posts of one forum topic in a pull-to-refresh list, most-liked first and then by
 * comment count, one page at a time. Each page is fetched with AVQuery. queryPraise then checks,
 * one post at a time, whether the current user liked it and collects the posts into dataList.
 * MsgHandler hands that page to setDataAdapter for a refresh or to notifyAdapter for a load-more,
 * and both update the adapter and the skip offset. Each row lets the user like or unlike a post,
 * report it, delete their own post and open its images. initView must register the listeners
 * before autoRefresh starts the first load.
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
import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po._User;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.ui.mine.MerchantProfileActivity;
import io.stefan.tata.ui.mine.ProfileActivity;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.TimeUtil;
import io.stefan.tata.util.ToastUtil;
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
 * Must be created through newInstance so the topic arrives in the arguments, and must be hosted by
 * TopicDetailActivity, since setDataAdapter and notifyAdapter cast the activity to that type.
 */
public class TopicDetailHotFragment extends BaseFragment {

    /**
     * Codes for messages sent to msgHandler. MSG_COMPLETE carries the load type in arg1, and
     * handleMessage uses it to choose between replacing the list and appending to it.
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
     * Read from the arguments in onCreate. The post query filters on it, and the add button passes
     * it on to PostActivity when it is not null.
     */
    private AVObject avTopic;
    /**
     * Offset of the next load-more page. It grows with each page received and drops by one for
     * each post deleted from the list.
     */
    private int skip = 0;
    private DataAdapter dataAdapter;
    /**
     * Filled by the queryPraise callbacks in the order the server returned the posts, then passed
     * to the adapter when MSG_COMPLETE arrives.
     */
    private List<AVObject> dataList = new ArrayList<>();
    // The current user's PostsLikes id by post id, and the ids of the posts reported
    private Map<String, String> postsLikesIds = new HashMap<>();
    private Set<String> reportedIds = new HashSet<>();
    /**
     * Created in onCreate and needed before any page finishes loading, because queryPraise posts
     * its results through it.
     */
    private MsgHandler msgHandler;

    /**
     * Stores the topic under the "target" key, which onCreate reads back. AVObject is passed as a
     * Parcelable.
     */
    public static TopicDetailHotFragment newInstance(AVObject avTopic) {
        Bundle args = new Bundle();
        args.putParcelable("target", avTopic);
        TopicDetailHotFragment fragment = new TopicDetailHotFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            avTopic = args.getParcelable("target");
        }

        // onCreate runs on the main thread, so the handler delivers messages on the main looper,
        // where touching the list views is allowed.
        Looper looper = Looper.myLooper();
        msgHandler = new MsgHandler(this, looper);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.topic_detail_hot_fragment, container, false);
        ButterKnife.bind(this, layout);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        // initView must run first so the refresh listener is registered when autoRefresh fires it,
        // which starts with loadData(LOAD_TYPE.REFRESH).
        smartLayout.autoRefresh();
    }

    /**
     * The add button leads to one of three places. A user who is not logged in goes to login. A
     * user without a nickname goes to a profile screen chosen by client type. Anyone else goes to
     * PostActivity with the topic attached.
     */
    @OnClick({
            R.id.fabAdd
    })
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAdd:
                AVUser avUser = AVUser.getCurrentUser();
                if (avUser == null) {
                    startNextActivity(getContext(), LoginActivity.class);
                } else {
                    // If the client type is neither "client" nor "merchant", no screen opens, but
                    // the toast below still appears.
                    if (DataUtil.getInstance().noNickname()) {
                        String clientType = avUser.getString(_User.CLIENT_TYPE);
                        if ("client".equals(clientType)) {
                            startNextActivity(getContext(), ProfileActivity.class);
                        } else if ("merchant".equals(clientType)) {
                            startNextActivity(getContext(), MerchantProfileActivity.class);
                        }

                        ToastUtil.showWrongToast(getContext(), R.string.tip_no_nickname);
                    } else {
                        Intent intent = new Intent();
                        if (avTopic != null) {
                            intent.putExtra("target", avTopic);
                        }
                        startNextActivity(getContext(), PostActivity.class, intent);
                    }
                }
                break;
        }
    }

    /**
     * Opens the tapped post in PostsDetailActivity, passing the post object under "target".
     */
    @OnItemClick({
            R.id.listView
    })
    public void onItemClick(int position) {
        // Covers a tap before the first page has arrived, when there is no adapter or the list is
        // empty.
        if (dataAdapter == null || dataAdapter.isEmpty()) {
            return;
        }

        AVObject avPosts = dataAdapter.getItem(position);
        Intent intent = new Intent();
        intent.putExtra("target", avPosts);
        startNextActivity(getContext(), PostsDetailActivity.class, intent);
    }

    /**
     * Wires refresh and load-more to loadData, and hides or shows the add button depending on the
     * scroll direction.
     */
    private void initView() {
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

        // The ListView forwards its raw scroll events to this helper, which works out a scroll
        // direction and calls the callback below with it.
        AbsListViewCompat<ListView> absListViewCompat = new AbsListViewCompat<>();
        absListViewCompat.setScrollView(listView);
        absListViewCompat.setOnScrollCallback((state, direction, position) -> {
            // Scrolling up hides the button and scrolling down shows it. The visibility check makes
            // each animation run only once per change.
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
     * Passing true tells the refresh layout there are no more pages. A full refresh page passes
     * false and turns load-more back on.
     */
    private void loadMoreFinished(boolean finished) {
        smartLayout.setLoadmoreFinished(finished);
    }

    /**
     * Handles a refresh page. It builds the adapter on first use and otherwise replaces the
     * adapter's rows with this page, then resets skip and ends the refresh animation.
     */
    private void setDataAdapter(List<AVObject> items) {
        if (dataAdapter == null) {
            // The adapter needs a BaseActivity for inflating rows and showing dialogs, which is
            // why the host must be TopicDetailActivity.
            TopicDetailActivity activity = (TopicDetailActivity) getActivity();
            dataAdapter = new DataAdapter(activity, items);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.setData(items);
            dataAdapter.notifyDataSetChanged();
        }

        // skip is the rows received since this refresh. After a refresh of 10 rows skip is 10, so
        // the next load-more fetches rows 10 to 19.
        skip = items.size();

        finishRefresh();
        // With LIMIT at 10, a page of 7 disables load-more, while a page of exactly 10 leaves it
        // on.
        loadMoreFinished(items.size() < AppConstants.LIMIT);
    }

    /**
     * Handles a load-more page. It appends the page to the adapter's rows instead of replacing
     * them, and advances skip by the page size.
     */
    private void notifyAdapter(List<AVObject> items) {
        if (dataAdapter == null) {
            TopicDetailActivity activity = (TopicDetailActivity) getActivity();
            dataAdapter = new DataAdapter(activity, items);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.addData(items);
            dataAdapter.notifyDataSetChanged();
        }

        // If skip is 10 and this page holds 10 rows, skip becomes 20 and the next request starts
        // at row 20.
        skip += items.size();

        finishLoadMore();
        loadMoreFinished(items.size() < AppConstants.LIMIT);
    }

    private void loadData(int loadType) {
        // A refresh (1) restarts from the first row; a load-more (2) continues from skip. skip
        // changes only when a page arrives.
        // dataList collects only the current page. It can be cleared here because the adapter
        // copies items into its own list.
        dataList.clear();

        // Fetches one page of this topic's live posts, most-liked first, with ties broken by
        // comment count.
        AVQuery<AVObject> avQuery = new AVQuery<>(Posts.CLASS_NAME);
        avQuery.whereEqualTo(Posts.TOPIC, avTopic);
        // Only posts with ACTIVE equal to 0 are listed. deleteAVObject sets ACTIVE to 1, which
        // removes a post from these results.
        avQuery.whereEqualTo(Posts.ACTIVE, 0);
        avQuery.addDescendingOrder(Posts.PRAISE);
        avQuery.addDescendingOrder(Posts.COMMENT_COUNT);
        avQuery.limit(AppConstants.LIMIT);
        // A load-more uses skip unchanged, so it must not run until the previous page has updated
        // skip.
        avQuery.skip(AppConstants.LOAD_TYPE.REFRESH == loadType ? 0 : skip);
        avQuery.include(Posts.CREATER);
        // Joins the creator field and the detail field with a dot, so the creator's detail object
        // is included as well. setAdapterItem reads the avatar, name, gender and birthday from it
        // without a second fetch.
        String key = String.format("%1$s.%2$s", Posts.CREATER, _User.DETAIL);
        avQuery.include(key);
        avQuery.include(Posts.IMAGES);

        // Caching applies only when the app-wide flag is on, using the shared policy and maximum
        // age.
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }

        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // An empty refresh ends the spinner and shows a toast, leaving the old rows in
                    // place. An empty load-more ends paging.
                    if (list == null || list.isEmpty()) {
                        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                            finishRefresh();
                            ToastUtil.showWrongToast(getContext(), R.string.empty_result);
                        } else {
                            finishLoadMore();
                            loadMoreFinished(true);
                        }
                    } else {
                        // A non-empty page is not shown yet. The like states are looked up first,
                        // and the page reaches the adapter later through MSG_COMPLETE.
                        queryPraise(list, loadType);
                    }
                } else {
                    // On an error only the animation for the current load type stops. The list and
                    // skip stay as they were.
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

    // Checks the like state of the posts one after another, then hands the collected list to the handler
    private void queryPraise(List<AVObject> list, int loadType) {
        // Base case: every post has been checked, so the collected page is sent to the handler
        // with its load type.
        if (list == null || list.isEmpty()) {
            Message msg = new Message();
            msg.what = MSG_COMPLETE;
            msg.arg1 = loadType;
            msgHandler.sendMessage(msg);
            return;
        }

        // Removes posts from the front of the query's own result list. The list gets one item
        // shorter per step and ends empty. For 3 posts, 3 lookups run one after another before
        // MSG_COMPLETE is sent.
        AVObject avPosts = list.remove(0);
        AVUser avUser = AVUser.getCurrentUser();
        AVQuery<AVObject> avQuery = new AVQuery<>(PostsLikes.CLASS_NAME);
        avQuery.whereEqualTo(PostsLikes.USER, avUser);
        avQuery.whereEqualTo(PostsLikes.POST, avPosts);
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                // A lookup error and a missing row both count as "not liked". The flag is stored
                // only on the local object, and showPraise reads it.
                avPosts.put(Posts.IS_PRAISE, e == null && avObject != null);
                // For a post the user has not liked, the stored value is null. That makes the
                // key_id tag null later, so dispraise does nothing for that post until a like is
                // saved.
                postsLikesIds.put(avPosts.getObjectId(), e == null && avObject != null ? avObject.getObjectId() : null);
                dataList.add(avPosts);

                queryPraise(list, loadType);
            }
        });

        msgHandler.sendEmptyMessage(MSG_RUNNING);
    }

    /**
     * Fills one recycled row from a post. Every field is set or cleared, so values from the row's
     * previous post do not remain.
     */
    private void setAdapterItem(BaseActivity activity, int position, ViewHolder holder, AVObject avPosts) {
        AVUser avUser = avPosts.getAVUser(Posts.CREATER);
        if (avUser != null) {
            AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
            showUserDetail(avUserDetail, activity, holder);
        } else {
            showUserDetail(null, activity, holder);
        }

        // An empty title still sets the text, which clears any title left in the recycled row.
        String title = avPosts.getString(Posts.TITLE);
        if (!TextUtils.isEmpty(title)) {
            holder.tvTitle.setText(title);
        } else {
            holder.tvTitle.setText("");
        }

        // The images come with the post because of the include in loadData, so each element is
        // cast to AVFile in showImages.
        List avFiles = avPosts.getList(Posts.IMAGES);
        showImages(avFiles, activity, holder);

        // The text is set only when a creation date exists. Without one, tvTime is not touched.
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

        // The like and report controls keep their state in view tags and in the fragment's shared
        // maps, so they are rebuilt on every bind.
        showPraise(avPosts, activity, holder.tvLike);
        showPopupWindow(avPosts, activity, holder.ivReport, position);
    }

    /**
     * Maps the author's auth level to two badges: 1 shows ivIdentity only, 2 shows ivGod only, 3
     * shows both, and any other value hides both.
     */
    private void showAuthLevel(AVUser avUser, ViewHolder holder) {
        int authLevel = avUser.getInt(_User.AUTH_LEVEL);
        if (authLevel == 1) {
            holder.ivIdentity.setVisibility(View.VISIBLE);
            holder.ivGod.setVisibility(View.GONE);
        } else if (authLevel == 2) {
            holder.ivIdentity.setVisibility(View.GONE);
            holder.ivGod.setVisibility(View.VISIBLE);
        } else if (authLevel == 3) {
            holder.ivIdentity.setVisibility(View.VISIBLE);
            holder.ivGod.setVisibility(View.VISIBLE);
        } else {
            holder.ivIdentity.setVisibility(View.GONE);
            holder.ivGod.setVisibility(View.GONE);
        }

        // The real-person badge depends only on the PERSON_AUTH_CODE flag, whatever the auth level
        // is.
        boolean isRealAuth = avUser.getBoolean(_User.PERSON_AUTH_CODE);
        if (isRealAuth) {
            holder.ivRealPerson.setVisibility(View.VISIBLE);
        } else {
            holder.ivRealPerson.setVisibility(View.GONE);
        }
    }

    /**
     * With no detail object, the avatar and all text fields are cleared. Otherwise each field
     * falls back on its own, so a missing avatar file or an empty avatar URL shows the default
     * icon.
     */
    private void showUserDetail(AVObject avUserDetail, Context context, ViewHolder holder) {
        if (avUserDetail == null) {
            // Clearing stops any image load still pending for a recycled view, so an old avatar
            // cannot appear later.
            GlideHelper.clear(context, holder.ivAvatar);
            holder.tvGender.setText("");
            holder.tvName.setText("");
            holder.tvAge.setText("");
        } else {
            AVFile avFile = avUserDetail.getAVFile(UserDetail.AVATAR);
            if (avFile != null) {
                String avatar = avFile.getUrl();
                if (!TextUtils.isEmpty(avatar)) {
                    GlideHelper.showAvatar(context, avatar, holder.ivAvatar);
                } else {
                    GlideHelper.showLocalImageResource(context, R.drawable.lcim_default_avatar_icon, holder.ivAvatar);
                }
            } else {
                GlideHelper.showLocalImageResource(context, R.drawable.lcim_default_avatar_icon, holder.ivAvatar);
            }

            String gender = avUserDetail.getString(UserDetail.GENDER);
            // Only "female" and "male" map to labels. Any other value, including null, leaves the
            // gender blank.
            if ("female".equals(gender)) {
                holder.tvGender.setText(R.string.girl);
            } else if ("male".equals(gender)) {
                holder.tvGender.setText(R.string.boy);
            } else {
                holder.tvGender.setText("");
            }

            String name = avUserDetail.getString(UserDetail.NAME);
            if (!TextUtils.isEmpty(name)) {
                holder.tvName.setText(name);
            } else {
                holder.tvName.setText("");
            }

            // The age is worked out from the birthday by TimeUtil and put into the age_format
            // string resource.
            Date birthDate = avUserDetail.getDate(UserDetail.BIRTHDAY);
            if (birthDate != null) {
                int age = TimeUtil.getAge(birthDate);
                holder.tvAge.setText(context.getString(R.string.age_format, age));
            } else {
                holder.tvAge.setText("");
            }
        }
    }

    /**
     * Shows up to three thumbnails in iv01 to iv03 and hides the unused slots. If there are more
     * than three, tvImageNum shows the total count.
     */
    private void showImages(List avFiles, Context context, ViewHolder holder) {
        if (avFiles != null && !avFiles.isEmpty()) {
            holder.llImage.setVisibility(View.VISIBLE);
            int size = avFiles.size();
            ImageView[] imageViews = null;
            // Unused slots become INVISIBLE instead of GONE, so the visible thumbnails keep their
            // positions in the row.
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
                imageViews = new ImageView[3];
                imageViews[0] = holder.iv01;
                imageViews[1] = holder.iv02;
                imageViews[2] = holder.iv03;

                holder.tvImageNum.setVisibility(View.VISIBLE);
                holder.tvImageNum.setText(context.getString(R.string.image_count_format, size));
                size = 3;
            }

            // At this point size is between 1 and 3 and matches the length of imageViews, so the
            // loop stays inside both arrays.
            if (imageViews != null) {
                for (int i = 0; i < size; i++) {
                    ImageView iv = imageViews[i];
                    AVFile avFile = (AVFile) avFiles.get(i);
                    // Cancels the load left by the view's previous post before starting this one.
                    // A null file is loaded with an empty URL.
                    GlideHelper.clear(context, iv);
                    if (avFile != null) {
                        GlideHelper.showSquareViewForThumb(context, avFile.getUrl(), iv);
                    } else {
                        GlideHelper.showSquareViewForThumb(context, "", iv);
                    }
                    iv.setVisibility(View.VISIBLE);
                    // The slot index, 0 to 2, is kept in the tag so the click handler can tell the
                    // photo viewer which image to open first.
                    iv.setTag(i);
                    // The viewer gets the URLs of every image in the post, not just the three
                    // shown. With 5 images, tapping iv02 opens the full list of 5 at position 1.
                    iv.setOnClickListener(v -> {
                        ArrayList<String> images = new ArrayList<String>();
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
     * Draws the like button and stores its state in three tags. key_count holds the shown count,
     * key_state is non-null when the user has liked the post, and key_id holds the user's like row
     * id or null. Those tags are the only state the click handler reads.
     */
    private void showPraise(AVObject avPosts, Context context, TextView tvLike) {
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
        // The tags are reset on every bind because ListView reuses row views across posts.
        tvLike.setTag(R.id.key_count, praise);
        tvLike.setTag(R.id.key_state, isPraise ? new Object() : null);
        tvLike.setTag(R.id.key_id, postsLikesIds.get(avPosts.getObjectId()));

        // A null key_state means "not liked", so the click likes the post. Otherwise it unlikes
        // it. Users who are not logged in are sent to login.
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
     * Saves a new like row linking the current user to the post. The button changes only after the
     * save succeeds. A failed save leaves the row exactly as it was.
     */
    private void praise(AVObject avPosts, Context context, TextView tvLike) {
        AVUser avUser = AVUser.getCurrentUser();
        AVObject avPostsLikes = new AVObject(PostsLikes.CLASS_NAME);
        avPostsLikes.put(PostsLikes.USER, avUser);    //用户ID
        // Makes a pointer to the post from its object id alone, so only the reference is saved
        // with the like row.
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
     * Stores the new like row's id in the tag and in postsLikesIds. Both are needed so that
     * dispraise, and later rebinds of this post, can find the row to delete.
     */
    private void increment(AVObject avPosts, AVObject avPostsLikes, Context context, TextView tvLike) {
        tvLike.setTag(R.id.key_id, avPostsLikes.getObjectId());
        postsLikesIds.put(avPosts.getObjectId(), avPostsLikes.getObjectId());
        Object tagCount = tvLike.getTag(R.id.key_count);
        // The count goes up by one on the screen and in the local post. Putting it in avPosts
        // keeps the new value when the row is rebound.
        if (tagCount != null && tagCount instanceof Integer) {
            int count = (Integer) tagCount + 1;
            tvLike.setTag(R.id.key_count, count);

            tvLike.setText(String.valueOf(count));
            avPosts.put(Posts.PRAISE, count);
        }

        tvLike.setTag(R.id.key_state, new Object());
        tvLike.setTextColor(context.getResources().getColor(R.color.color_orange));
        tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_orange, 0, 0, 0);

        avPosts.put(Posts.IS_PRAISE, true);
    }

    /**
     * Removes the like by deleting the like row with a cloud query. The screen changes only after
     * the query succeeds.
     */
    private void dispraise(AVObject avPosts, Context context, TextView tvLike) {
        Object tagId = tvLike.getTag(R.id.key_id);
        // Unliking only happens when key_id holds a String, the post's like row id. Without it,
        // the click does nothing.
        if (tagId != null && tagId instanceof String) {
            // Builds the delete statement from a string resource template, filled with the like
            // class name and the row id.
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
     * Lowers the shown and local like counts by one, never going below zero, and returns the
     * button to the unliked style.
     */
    private void decrement(AVObject avPosts, Context context, TextView tvLike) {
        Object tagCount = tvLike.getTag(R.id.key_count);
        if (tagCount != null && tagCount instanceof Integer) {
            int count = (Integer) tagCount;
            // A count of 4 becomes 3. A count of 0 stays 0, because the decrement is skipped and
            // the clamp keeps the value at zero.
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
            avPosts.put(Posts.IS_PRAISE, false);
        }
    }

    /**
     * Sets up the report button. A non-null tag means the post was already reported, and
     * reportedIds restores that tag when the post is bound again.
     */
    private void showPopupWindow(AVObject avPosts, BaseActivity activity, ImageView ivReport, int position) {
        // Rebuilding the tag from reportedIds on each bind keeps a recycled row from carrying
        // another post's reported state.
        ivReport.setTag(reportedIds.contains(avPosts.getObjectId()) ? new Object() : null);
        ivReport.setOnClickListener(v -> {
            AVUser avUser = AVUser.getCurrentUser();
            if (avUser == null) {
                Intent intent = new Intent();
                intent.setClass(activity, LoginActivity.class);
                activity.startActivity(intent);
            } else {
                Object tag = ivReport.getTag();
                if (tag == null) {
                    ReportPopWindow reportPopWindow = new ReportPopWindow(activity);
                    reportPopWindow.setOnReportClickListener(reportView -> {
                        ReportBottomWindow.Builder builder = new ReportBottomWindow.Builder(activity);
                        builder.setOnConfirmClickListener(confirmView -> saveReportInfo(avPosts, activity, ivReport));
                        ReportBottomWindow reportBottomWindow = builder.create();
                        reportBottomWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
                    });

                    // The delete entry is added to the menu only for the post's author. The
                    // position captured at bind time is later passed to deleteAVObject.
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
     * Saves a report row with the reporter, the POST report type and a pointer to the post. Only
     * after a successful save is the post marked as reported, both on the button and in
     * reportedIds.
     */
    private void saveReportInfo(AVObject avPosts, Activity activity, ImageView ivReport) {
        AVObject avObject = new AVObject(ReportInfo.CLASS_NAME);
        AVUser avUser = AVUser.getCurrentUser();
        avObject.put(ReportInfo.CREATER, avUser);    //举报人ID
        avObject.put(ReportInfo.TYPE, AppConstants.REPORT_TYPE.POST);
        avObject.put(ReportInfo.POST, AVObject.createWithoutData(Posts.CLASS_NAME, avPosts.getObjectId()));
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    ivReport.setTag(new Object());
                    reportedIds.add(avPosts.getObjectId());
                    ToastUtil.showSquareToast(activity, R.string.tip_report_success);
                }
            }
        });
    }

    /**
     * Returns true only when both users are present and the creator's non-empty object id equals
     * the current user's.
     */
    private boolean showDelete(AVUser avCurrentUser, AVObject avPosts) {
        if (avCurrentUser == null || avPosts == null) {
            return false;
        }

        AVUser avUser = avPosts.getAVUser(Posts.CREATER);
        if (avUser != null) {
            String objectId = avUser.getObjectId();
            if (!TextUtils.isEmpty(objectId) && objectId.equals(avCurrentUser.getObjectId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for confirmation before deleting. Cancel simply closes the dialog, and confirm deletes
     * the post at the given list position.
     */
    private void showDialogForDelete(BaseActivity activity, int position) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setMessage(R.string.tip_delete_posts);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> deleteAVObject(activity, position));
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes softly by saving ACTIVE as 1 instead of removing the row on the server. A progress
     * dialog stays up until the save returns.
     */
    private void deleteAVObject(BaseActivity activity, int position) {
        AVObject avObject = dataAdapter.getItem(position);
        if (avObject != null) {
            activity.showProgressDialog(R.string.tip_deleting);

            avObject.put(Posts.ACTIVE, 1);
            // IS_PRAISE is a flag set only on the local object by queryPraise. It is taken out
            // before saving so it is not saved with the post, and its value is kept so it can be
            // restored.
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
                        // When the save fails, the row stays in the list and the like flag is put
                        // back, so the row draws as it did before.
                        avObject.put(Posts.IS_PRAISE, isPraise);
                        ToastUtil.showWrongToast(activity, R.string.tip_delete_fail);
                    }
                }
            });
        }
    }

    /**
     * Holds the views of one list row. The holder is stored in the row's tag so ButterKnife binds
     * each inflated row only once.
     */
    static class ViewHolder {
        @BindView(R.id.ivAvatar)
        ImageView ivAvatar;
        @BindView(R.id.ivIdentity)
        ImageView ivIdentity;
        @BindView(R.id.ivGod)
        ImageView ivGod;
        @BindView(R.id.ivRealPerson)
        ImageView ivRealPerson;
        @BindView(R.id.tvGender)
        TextView tvGender;
        @BindView(R.id.tvName)
        TextView tvName;
        @BindView(R.id.tvAge)
        TextView tvAge;
        @BindView(R.id.ivReport)
        ImageView ivReport;
        @BindView(R.id.tvTitle)
        TextView tvTitle;
        @BindView(R.id.iv01)
        ImageView iv01;
        @BindView(R.id.iv02)
        ImageView iv02;
        @BindView(R.id.iv03)
        ImageView iv03;
        @BindView(R.id.tvImageNum)
        TextView tvImageNum;
        @BindView(R.id.llImage)
        LinearLayout llImage;
        @BindView(R.id.tvTime)
        TextView tvTime;
        @BindView(R.id.tvComment)
        TextView tvComment;
        @BindView(R.id.tvLike)
        TextView tvLike;

        ViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Holds its own copy of the rows, which is what allows loadData to clear dataList while the
     * adapter still shows the previous page.
     */
    private class DataAdapter extends BaseAdapter {

        private BaseActivity activity;
        private List<AVObject> items = new ArrayList<>();

        DataAdapter(BaseActivity activity, List<AVObject> items) {
            this.activity = activity;
            // Copying the items, instead of keeping the list passed in, keeps later changes to
            // that list from affecting the adapter.
            this.items.addAll(items);
        }

        void setData(List<AVObject> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        void addData(List<AVObject> items) {
            this.items.addAll(items);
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
            // Rows have no stable ids, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no view to reuse. Every row, new or reused, is
            // then refilled by setAdapterItem.
            AVObject avPosts = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.topic_detail_hot_list_item, parent, false);

                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            setAdapterItem(activity, position, holder, avPosts);

            return convertView;
        }
    }

    /**
     * Holds the fragment only through a weak reference, so a message still waiting in the queue
     * does not keep a destroyed fragment in memory.
     */
    private static class MsgHandler extends Handler {
        private WeakReference<TopicDetailHotFragment> wr;

        MsgHandler(TopicDetailHotFragment instance, Looper looper) {
            super(looper);

            this.wr = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TopicDetailHotFragment theInstance = wr.get();
            // The fragment may be gone by the time a page arrives; then the page is dropped.
            if (theInstance == null || !theInstance.isAdded()) {
                return;
            }

            switch (msg.what) {
                default:
                    break;
                // arg1 holds the load type that queryPraise attached. A refresh replaces the list
                // and a load-more appends to it, and both read the page from the fragment's
                // dataList.
                case MSG_COMPLETE:
                    if (AppConstants.LOAD_TYPE.REFRESH == msg.arg1) {
                        theInstance.setDataAdapter(theInstance.dataList);
                    } else {
                        theInstance.notifyAdapter(theInstance.dataList);
                    }
                    break;
            }
        }
    }
}
