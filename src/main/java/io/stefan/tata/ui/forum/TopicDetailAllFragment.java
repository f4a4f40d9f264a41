/*
 * Shows the posts of one topic as a paged list with pull-to-refresh and load-more, fetched from
 * the cloud backend through AVQuery. A refresh or load-more gesture calls loadData, and the page
 * it returns goes to queryPraise. queryPraise checks the current user's like on each post, one
 * request after another, and collects the posts in dataList. When the chain ends it posts
 * MSG_COMPLETE to MsgHandler, which on the main looper either replaces the adapter's rows or
 * appends to them and advances skip. Each row is bound by setAdapterItem, which also wires the
 * like toggle, the report popup and the owner-only soft delete. Fragment-wide state shared across
 * these steps is skip, dataList, postsLikesIds and reportedIds.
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
 * Built through newInstance, which places the topic in the arguments that onCreate reads back.
 */
public class TopicDetailAllFragment extends BaseFragment {
    @BindView(R.id.smartLayout)
    SmartRefreshLayout smartLayout;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.fabAdd)
    FloatingActionButton fabAdd;

    /**
     * Created in onCreate, and used by queryPraise to hand the finished page back to the looper
     * that created this fragment.
     */
    private MsgHandler msgHandler;

    /**
     * Message codes for msgHandler; only MSG_COMPLETE carries the load type, in arg1.
     */
    private final static int MSG_RUNNING = 1;
    private final static int MSG_COMPLETE = 2;

    /**
     * The topic whose posts are listed. It stays null when no arguments were set. It is the filter
     * in loadData and is forwarded to PostActivity when a new post is written.
     */
    private AVObject avTopic;

    /**
     * Number of posts already delivered for the current listing, used as the query offset for
     * load-more.
     */
    private int skip = 0;
    /**
     * Collects the posts of the page in progress, in query order. loadData clears it, queryPraise
     * fills it, and MsgHandler hands it to the adapter, which copies it.
     */
    private List<AVObject> dataList = new ArrayList<>();
    private DataAdapter dataAdapter;
    // The current user's PostsLikes id by post id, and the ids of the posts reported
    private Map<String, String> postsLikesIds = new HashMap<>();
    /**
     * Outlives row binding, so a recycled row for a post already reported still gets the reported
     * tag in showPopupWindow.
     */
    private Set<String> reportedIds = new HashSet<>();

    /**
     * Stores the topic as a Parcelable under "target", the key onCreate reads.
     */
    public static TopicDetailAllFragment newInstance(AVObject avTopic) {
        Bundle args = new Bundle();
        args.putParcelable("target", avTopic);

        TopicDetailAllFragment fragment = new TopicDetailAllFragment();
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

        // onCreate runs on the main thread, so the handler delivers to the main looper, where the
        // adapter and views may be touched.
        Looper looper = Looper.myLooper();
        msgHandler = new MsgHandler(this, looper);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.topic_detail_all_fragment, container, false);
        ButterKnife.bind(this, layout);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run before autoRefresh, because autoRefresh fires the refresh listener
        // that initView registers, and that listener starts the first loadData.
        initView();
        smartLayout.autoRefresh();
    }

    @OnClick({R.id.fabAdd})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fabAdd:
                // Writing a post needs a signed-in user with a nickname; the branches below route
                // to login, to the matching profile screen, or to PostActivity.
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
                    Intent intent = new Intent();
                    if (avTopic != null) {
                        intent.putExtra("target", avTopic);
                    }
                    startNextActivity(getContext(), PostActivity.class, intent);
                }
                break;

            default:
                break;
        }
    }

    @OnItemClick({R.id.listView})
    public void onItemClick(int position) {
        // The adapter exists only after the first non-empty page arrives, so taps before then are
        // ignored.
        if (dataAdapter != null && !dataAdapter.isEmpty()) {
            AVObject avPosts = dataAdapter.getItem(position);
            Intent intent = new Intent();
            intent.putExtra("target", avPosts);
            startNextActivity(getContext(), PostsDetailActivity.class, intent);
        }
    }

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

        // A ListView keeps a single OnScrollListener, so the listener set below forwards both
        // callbacks into this helper, which reports the scroll direction used to show or hide
        // fabAdd.
        AbsListViewCompat<ListView> absListViewCompat = new AbsListViewCompat<>();
        absListViewCompat.setScrollView(listView);
        absListViewCompat.setOnScrollCallback(((state, direction, pos) -> {
            // Scrolling up hides the button and down shows it. The visibility checks stop the fade
            // animation from restarting on every scroll callback.
            if (AbsListViewCompat.SCROLL_DIRECTION_UP == direction) {
                // 隐藏
                if (fabAdd.getVisibility() == View.VISIBLE) {
                    fabAdd.setVisibility(View.GONE);
                    Animation fadingOut = AnimationUtils.loadAnimation(getContext(), R.anim.fading_out);
                    fabAdd.startAnimation(fadingOut);
                }
            } else if (AbsListViewCompat.SCROLL_DIRECTION_DOWN == direction) {
                // 显示
                if (View.GONE == fabAdd.getVisibility()) {
                    fabAdd.setVisibility(View.VISIBLE);
                    Animation fadingIn = AnimationUtils.loadAnimation(getContext(), R.anim.fading_in);
                    fabAdd.startAnimation(fadingIn);
                }
            }
        }));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                absListViewCompat.onScrollStateChanged(absListView, scrollState);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                absListViewCompat.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    private void finishRefresh() {
        smartLayout.finishRefresh();
    }

    private void finishLoadMore() {
        smartLayout.finishLoadmore();
    }

    private void loadMoreFinished(boolean noMoreData) {
        smartLayout.setLoadmoreFinished(noMoreData);
    }

    /**
     * Refresh path: the rows are replaced by the new page. The adapter is created lazily on the
     * first page, and the cast requires the host activity to be TopicDetailActivity or it throws.
     */
    private void setDataAdapter(List<AVObject> list) {
        if (dataAdapter == null) {
            TopicDetailActivity activity = (TopicDetailActivity) getActivity();
            dataAdapter = new DataAdapter(activity, list);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.setData(list);
            dataAdapter.notifyDataSetChanged();
        }

        // skip counts the posts delivered since this refresh. After a refresh of 10, the next
        // load-more asks for posts 10 to 19.
        skip = list.size();
        finishRefresh();
        // A page shorter than AppConstants.LIMIT is taken as the last one, so load-more is
        // switched off. With a limit of 10, a refresh returning 7 posts sets skip to 7 and
        // disables load-more.
        loadMoreFinished(list.size() < AppConstants.LIMIT);
    }

    /**
     * Load-more path: the page is appended and skip advances by its size. For example, skip 10
     * plus a page of 10 gives 20.
     */
    private void notifyAdapter(List<AVObject> list) {
        if (dataAdapter == null) {
            TopicDetailActivity activity = (TopicDetailActivity) getActivity();
            dataAdapter = new DataAdapter(activity, list);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.addData(list);
            dataAdapter.notifyDataSetChanged();
        }

        skip = skip + list.size();
        finishLoadMore();
        loadMoreFinished(list.size() < AppConstants.LIMIT);
    }

    /**
     * loadType 1 is a pull-to-refresh that restarts at 0, and skip is set only when its page
     * arrives; 2 is load-more from the current skip. Pages are 10 posts, newest first, with ACTIVE
     * 0 only, so posts deleted in deleteAVObject (ACTIVE set to 1) stay out.
     */
    private void loadData(int loadType) {
        // Cleared up front because queryPraise appends to it. The adapter holds its own copy, so
        // the rows on screen are not affected.
        dataList.clear();
        AVQuery<AVObject> avQuery = new AVQuery<>(Posts.CLASS_NAME);
        avQuery.whereEqualTo(Posts.TOPIC, avTopic);
        avQuery.whereEqualTo(Posts.ACTIVE, 0);
        avQuery.orderByDescending("createdAt");
        avQuery.limit(AppConstants.LIMIT);
        avQuery.skip(AppConstants.LOAD_TYPE.REFRESH == loadType ? 0 : skip);
        avQuery.include(Posts.CREATER);
        // Joins the creator field and the user detail field with a dot, so the creator's detail
        // object comes back with each post. setAdapterItem can then read avatar, name, gender and
        // birthday without further requests.
        String key = String.format("%1$s.%2$s", Posts.CREATER, _User.DETAIL);
        avQuery.include(key);
        avQuery.include(Posts.IMAGES);
        // Cache policy and age are applied only when the app-wide cache flag is on; otherwise the
        // query uses the library's default policy.
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (null == e) {
                    // A non-empty page is not shown yet: it first passes through the like check,
                    // which ends in MSG_COMPLETE.
                    if (list != null && !list.isEmpty()) {
                        queryPraise(list, loadType);
                    } else {
                        // Empty refresh: rows and skip keep their previous values and a toast is
                        // shown. Empty load-more: the footer stops and load-more is disabled.
                        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                            finishRefresh();
                            ToastUtil.showWrongToast(getContext(), R.string.empty_result);
                        } else {
                            finishLoadMore();
                            loadMoreFinished(true);
                        }
                    }
                } else {
                    // On failure only the spinner matching the load type stops. Rows and skip are
                    // left unchanged, so the same page can be retried.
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
     * Consumes the list it is given by taking the head post and asking for the current user's
     * PostsLikes record on it. The callback records the result and recurses on the remainder, so
     * exactly one request runs at a time and dataList keeps the query order. For three posts,
     * three lookups run in series, then the empty-list branch sends a single MSG_COMPLETE.
     */
    private void queryPraise(List<AVObject> list, int loadType) {
        if (list != null && !list.isEmpty()) {
            AVObject avPosts = list.remove(0);
            AVUser avUser = AVUser.getCurrentUser();
            AVQuery<AVObject> avQuery = new AVQuery<>(PostsLikes.CLASS_NAME);
            avQuery.whereEqualTo(PostsLikes.USER, avUser);
            avQuery.whereEqualTo(PostsLikes.POST, avPosts);
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // Any lookup error, including no matching record, counts as not liked, so a
                    // failing request never stops the chain.
                    boolean isPraise = false;
                    if (e == null && avObject != null) {
                        isPraise = true;
                    }
                    // Unliked posts map to null, which showPraise copies into key_id; the like
                    // record id is what dispraise needs to delete the record.
                    postsLikesIds.put(avPosts.getObjectId(), isPraise ? avObject.getObjectId() : null);
                    // IS_PRAISE is a display flag kept on the post object. showPraise reads it,
                    // and deleteAVObject strips it before saving the post.
                    avPosts.put(Posts.IS_PRAISE, isPraise);
                    dataList.add(avPosts);
                    queryPraise(list, loadType);
                }
            });
            msgHandler.sendEmptyMessage(MSG_RUNNING);
        } else {
            // arg1 carries the load type so MsgHandler can choose between replacing and appending
            // the rows.
            Message msg = new Message();
            msg.what = MSG_COMPLETE;
            msg.arg1 = loadType;
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * Binds one row and runs on every getView, including for recycled views. That is why most
     * fields are set on both branches, with blanks written when data is missing, so a previous
     * post's values don't show through.
     */
    private void setAdapterItem(BaseActivity activity, int position, ViewHolder holder, AVObject avPosts) {
        AVUser avUser = avPosts.getAVUser(Posts.CREATER);
        if (avUser != null) {
            AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
            showUserDetail(avUserDetail, activity, holder);
            showAuthLevel(avUser, holder);
        } else {
            showUserDetail(null, activity, holder);
        }

        String title = avPosts.getString(Posts.TITLE);
        if (!TextUtils.isEmpty(title)) {
            holder.tvTitle.setText(title);
        } else {
            holder.tvTitle.setText("");
        }

        // Raw list from the post; its elements are cast to AVFile in showImages.
        List avFiles = avPosts.getList(Posts.IMAGES);
        showImages(avFiles, activity, holder);

        Date createDate = avPosts.getCreatedAt();
        if (createDate != null) {
            // The display string comes from TimeUtil.convertTime on the creation time in epoch
            // milliseconds; an empty result leaves the field blank.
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
        // The row position is passed through so the delete dialog can remove the same adapter row.
        showPopupWindow(avPosts, activity, holder.ivReport, position);
    }

    /**
     * Maps the creator's auth level to two badges: 1 shows only ivIdentity, 2 only ivGod, 3 both,
     * and any other value, including a missing field read as 0, shows neither.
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

        // A separate boolean field controls the real-person badge, independent of the auth level.
        boolean isRealAuth = avUser.getBoolean(_User.PERSON_AUTH_CODE);
        if (isRealAuth) {
            holder.ivRealPerson.setVisibility(View.VISIBLE);
        } else {
            holder.ivRealPerson.setVisibility(View.GONE);
        }
    }

    /**
     * A null detail clears the avatar and blanks the name, gender and age. Otherwise the avatar
     * falls back to the bundled default icon when there is no file or the file has an empty URL.
     */
    private void showUserDetail(AVObject avUserDetail, Context context, ViewHolder holder) {
        if (avUserDetail == null) {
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
            // Only the exact values "female" and "male" map to a label; anything else leaves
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

            Date birthDate = avUserDetail.getDate(UserDetail.BIRTHDAY);
            if (birthDate != null) {
                // Age comes from TimeUtil.getAge on the birthday and is formatted with a string
                // resource.
                int age = TimeUtil.getAge(birthDate);
                holder.tvAge.setText(context.getString(R.string.age_format, age));
            } else {
                holder.tvAge.setText("");
            }
        }
    }

    /**
     * Shows at most three thumbnails in iv01 to iv03. For one or two images the unused slots are
     * made INVISIBLE, which keeps the row layout. For more than three, tvImageNum shows the total;
     * with 5 images, the first three are shown and the label is formatted with 5.
     */
    private void showImages(List avFiles, Context context, ViewHolder holder) {
        if (avFiles != null && !avFiles.isEmpty()) {
            holder.llImage.setVisibility(View.VISIBLE);

            int size = avFiles.size();
            ImageView[] imageViews = null;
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

                // Caps the loop count at the three available views, while avFiles still holds
                // every image for the viewer.
                size = 3;
            }

            if (imageViews != null) {
                for (int i = 0; i < size; i ++) {
                    ImageView iv = imageViews[i];
                    AVFile avFile = (AVFile) avFiles.get(i);
                    // The slot is cleared before loading so a recycled view doesn't briefly show
                    // the previous row's image.
                    GlideHelper.clear(context, iv);
                    if (avFile != null) {
                        GlideHelper.showSquareViewForThumb(context, avFile.getUrl(), iv);
                    } else {
                        // A null file entry still gets a thumbnail request, with an empty URL.
                        GlideHelper.showSquareViewForThumb(context, "", iv);
                    }
                    iv.setVisibility(View.VISIBLE);
                    // The slot index becomes the start position in PhotoViewActivity, while the
                    // list passed there holds every image URL of the post, not just the three
                    // shown.
                    iv.setTag(i);
                    iv.setOnClickListener(v -> {
                        ArrayList<String> images = new ArrayList<>();
                        for (int j = 0; j < avFiles.size(); j ++) {
                            AVFile avImage = (AVFile) avFiles.get(j);
                            images.add(avImage.getUrl());
                        }
                        Intent intent = new Intent();
                        intent.setClass(context, PhotoViewActivity.class);
                        Object tag = v.getTag();
                        if (tag != null && (tag instanceof Integer)) {
                            Integer position = (Integer) tag;
                            intent.putExtra("position", position);
                        }
                        intent.putStringArrayListExtra("list", images);
                        context.startActivity(intent);
                    });
                }
            }
        } else {
            // Posts without images clear and hide all three slots and the whole image strip.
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
     * State lives in three tags on tvLike. key_count holds the shown count, key_state is non-null
     * when liked, and key_id holds the like record id. The click handler reads these tags rather
     * than the post, so a toggle done here is seen by the next click.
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
        tvLike.setTag(R.id.key_count, praise);
        // Any non-null object marks the liked state; only null versus non-null is checked.
        tvLike.setTag(R.id.key_state, isPraise ? new Object(): null);
        tvLike.setTag(R.id.key_id, postsLikesIds.get(avPosts.getObjectId()));
        tvLike.setOnClickListener(v -> {
            AVUser avUser = AVUser.getCurrentUser();
            // A signed-out user is sent to login, and the like state is left unchanged.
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
     * Saves a PostsLikes record pointing at the post by id only. The row changes only after the
     * save succeeds, so a failed save leaves the count and the color as they were.
     */
    private void praise(AVObject avPosts, Context context, TextView tvLike) {
        AVUser avUser = AVUser.getCurrentUser();
        AVObject avPostsLikes = new AVObject(PostsLikes.CLASS_NAME);
        avPostsLikes.put(PostsLikes.USER, avUser);
        AVObject avObject = AVObject.createWithoutData(Posts.CLASS_NAME, avPosts.getObjectId());
        avPostsLikes.put(PostsLikes.POST, avObject);
        avPostsLikes.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (null == e) {
                    increment(avPosts, avPostsLikes, context, tvLike);
                }
            }
        });
    }

    /**
     * Updates both the view tags and the post object, so a later rebind through showPraise shows
     * the same count, color and record id. For example, a tagged count of 4 becomes 5 in the tag,
     * the text and Posts.PRAISE.
     */
    private void increment(AVObject avPosts, AVObject avPostsLikes, Context context, TextView tvLike) {
        // key_id and postsLikesIds keep the like record's id; dispraise needs it to delete that
        // record.
        tvLike.setTag(R.id.key_id, avPostsLikes.getObjectId());
        postsLikesIds.put(avPosts.getObjectId(), avPostsLikes.getObjectId());

        Object tagCount = tvLike.getTag(R.id.key_count);
        if (tagCount != null && (tagCount instanceof Integer)) {
            int count = (Integer) tagCount;
            count ++;
            tvLike.setTag(R.id.key_count, count);
            tvLike.setText(String.valueOf(count));
            avPosts.put(Posts.PRAISE, count);
        }

        tvLike.setTag(R.id.key_state, new Object());
        tvLike.setTextColor(context.getResources().getColor(R.color.color_orange));
        tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_orange, 0, 0, 0);
        avPosts.put(Posts.IS_PRAISE, true);
    }

    private void dispraise(AVObject avPosts, Context context, TextView tvLike) {
        Object tagId = tvLike.getTag(R.id.key_id);
        // Does nothing unless key_id holds a String, the post's like record id.
        if (tagId != null && (tagId instanceof String)) {
            // The delete statement is built from a string resource format with the PostsLikes
            // class name and the stored record id, and is run as a cloud query.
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
     * Lowers the count by one without going below zero: 5 becomes 4 and 0 stays 0. The liked flag
     * is cleared on both the view and the post. Nothing changes unless key_count holds an Integer.
     */
    private void decrement(AVObject avPosts, Context context, TextView tvLike) {
        Object tagCount = tvLike.getTag(R.id.key_count);
        if (tagCount != null && (tagCount instanceof Integer)) {
            int count = (Integer) tagCount;
            if (count > 0) {
                count --;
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
     * The tag is reset on every bind from reportedIds because ivReport belongs to a recycled row
     * view.
     */
    private void showPopupWindow(AVObject avPosts, BaseActivity activity, ImageView ivReport, int position) {
        ivReport.setTag(reportedIds.contains(avPosts.getObjectId()) ? new Object() : null);
        ivReport.setOnClickListener(v -> {
            AVUser avUser = AVUser.getCurrentUser();
            if (avUser == null) {
                Intent intent = new Intent();
                intent.setClass(activity, LoginActivity.class);
                activity.startActivity(intent);
            } else {
                Object tag = ivReport.getTag();
                // A non-null tag on ivReport means a report was already sent for this post.
                // saveReportInfo sets the tag only after a successful save.
                if (tag == null) {
                    ReportPopWindow reportPopWindow = new ReportPopWindow(activity);
                    // Reporting takes two steps: the popup's report item opens a bottom sheet, and
                    // only its confirm button saves the report.
                    reportPopWindow.setOnReportClickListener(reportView -> {
                        ReportBottomWindow.Builder builder = new ReportBottomWindow.Builder(activity);
                        builder.setOnConfirmClickListener(confirmView -> saveReportInfo(avPosts, activity, ivReport));
                        ReportBottomWindow reportBottomWindow = builder.create();
                        reportBottomWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    });
                    // The delete item is offered only when the signed-in user created the post.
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
     * Saves a ReportInfo record of the post type, pointing to the post by id only. Only on success
     * is the button tagged and the id remembered, so a failed save lets the user report again.
     */
    private void saveReportInfo(AVObject avPosts, Activity activity, ImageView ivReport) {
        AVObject avObject = new AVObject(ReportInfo.CLASS_NAME);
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
                    ToastUtil.showSquareToast(activity, R.string.tip_report_success);
                }
            }
        });
    }

    /**
     * Compares the post creator's object id with the current user's. It returns false for a null
     * user, a null post, a missing creator or an empty id.
     */
    private boolean showDelete(AVUser avCurrentUser, AVObject avPosts) {
        boolean show = false;
        if (avCurrentUser != null && avPosts != null) {
            AVUser avUser = avPosts.getAVUser(Posts.CREATER);
            if (avUser != null) {
                String objectId = avUser.getObjectId();
                if (!TextUtils.isEmpty(objectId)) {
                    if (objectId.equals(avCurrentUser.getObjectId())) {
                        show = true;
                    }
                }
            }
        }
        return show;
    }

    private void showDialogForDelete(BaseActivity activity, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.tip_delete_posts);
        builder.setNegativeButton(R.string.cancel, null);
        // The negative button has no listener and only dismisses; confirm runs the soft delete.
        builder.setPositiveButton(R.string.confirm, ((dialogInterface, which) -> deleteAVObject(activity, position)));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Soft delete: sets ACTIVE to 1 and saves, which keeps the post out of the ACTIVE 0 query in
     * loadData. The position is the one captured when the row was bound.
     */
    private void deleteAVObject(BaseActivity activity, int position) {
        AVObject avObject = dataAdapter.getItem(position);
        if (avObject != null) {
            activity.showProgressDialog(R.string.tip_deleting);

            avObject.put(Posts.ACTIVE, 1);
            // IS_PRAISE is removed before the save and put back if the save fails, so the row
            // keeps its like state after an error.
            boolean isPraise = avObject.getBoolean(Posts.IS_PRAISE);
            avObject.remove(Posts.IS_PRAISE);
            avObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    // The progress dialog is dismissed on both outcomes before the result is
                    // checked.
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
     * Row views bound once per inflated row. The holder is stored as the row view's tag and reused
     * when the view is recycled.
     */
    static class ViewHolder {
        @BindView(R.id.ivAvatar)
        ImageView ivAvatar;
        @BindView(R.id.ivRealPerson)
        ImageView ivRealPerson;
        @BindView(R.id.ivIdentity)
        ImageView ivIdentity;
        @BindView(R.id.ivGod)
        ImageView ivGod;
        @BindView(R.id.tvName)
        TextView tvName;
        @BindView(R.id.ivReport)
        ImageView ivReport;
        @BindView(R.id.tvGender)
        TextView tvGender;
        @BindView(R.id.tvAge)
        TextView tvAge;
        @BindView(R.id.tvTitle)
        TextView tvTitle;
        @BindView(R.id.iv01)
        ImageView iv01;
        @BindView(R.id.iv02)
        ImageView iv02;
        @BindView(R.id.iv03)
        ImageView iv03;
        @BindView(R.id.llImage)
        LinearLayout llImage;
        @BindView(R.id.tvImageNum)
        TextView tvImageNum;
        @BindView(R.id.tvTime)
        TextView tvTime;
        @BindView(R.id.tvComment)
        TextView tvComment;
        @BindView(R.id.tvLike)
        TextView tvLike;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Keeps its own list, filled with addAll, so clearing dataList in loadData does not empty the
     * rows on screen.
     */
    private class DataAdapter extends BaseAdapter {
        private List<AVObject> items = new ArrayList<>();
        private BaseActivity activity;

        DataAdapter(BaseActivity activity, List<AVObject> list) {
            this.activity = activity;
            this.items.addAll(list);
        }

        /**
         * Replaces the contents on refresh; callers must call notifyDataSetChanged afterwards, as
         * setDataAdapter does.
         */
        void setData(List<AVObject> list) {
            items.clear();
            items.addAll(list);
        }

        void addData(List<AVObject> list) {
            items.addAll(list);
        }

        /**
         * Index-based removal, used by deleteAVObject after a successful save.
         */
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AVObject avPosts = getItem(position);

            ViewHolder holder;
            // Inflates and binds a holder only when no recycled view is offered; otherwise the
            // holder is taken from the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.topic_detail_all_list_item, parent, false);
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
     * Holds the fragment weakly, so a queued message does not keep a destroyed fragment reachable.
     */
    private static class MsgHandler extends Handler {
        private WeakReference<TopicDetailAllFragment> wr;

        MsgHandler(TopicDetailAllFragment instance, Looper looper) {
            super(looper);
            wr = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            TopicDetailAllFragment theInstance = wr.get();
            // The fragment may be gone by the time a page arrives; then the page is dropped.
            if (theInstance == null || !theInstance.isAdded()) {
                return;
            }
            switch (msg.what) {
                case MSG_COMPLETE:
                    // arg1 LOAD_TYPE.REFRESH replaces the rows (refresh); any other value appends them
                    // (load-more).
                    if (AppConstants.LOAD_TYPE.REFRESH == msg.arg1) {
                        // Both branches pass dataList, whose rows the adapter copies.
                        theInstance.setDataAdapter(theInstance.dataList);
                    } else {
                        theInstance.notifyAdapter(theInstance.dataList);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
