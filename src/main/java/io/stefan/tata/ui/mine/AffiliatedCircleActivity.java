/*
 * Shows a paged, pull-to-refresh list of statuses posted by users whose invitation code equals the
 * current user's, and lets the viewer like, unlike, report or delete them. A refresh first finds
 * those users in loadData. Then queryUserStatus fetches one page of statuses, and queryPraise
 * checks each status in turn for a like row of the current user, collecting the results in
 * dataList. When that chain ends, a MSG_COMPLETE message makes MsgHandler hand dataList to the
 * adapter, which replaces its rows on refresh or appends them on load-more. The skip offset,
 * dataList, statusLikesIds and reportedIds are shared across these callbacks and the list rows.
 */
package io.stefan.tata.ui.mine;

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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.ReportInfo;
import io.stefan.tata.po.StatusLikes;
import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.po._User;
import io.stefan.tata.ui.vicinity.PersonalActivity;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.DistanceConvertUtil;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.TimeUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.widget.ExpandableTextView;
import io.stefan.tata.widget.ImageItemLayout;
import io.stefan.tata.widget.ReportBottomWindow;
import io.stefan.tata.widget.ReportPopWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rows of DataAdapter are bound by the activity's own show and report methods, so per-status state
 * such as like row ids and reported ids lives in activity fields rather than in the recycled row
 * views.
 */
public class AffiliatedCircleActivity extends BaseActivity {

    /**
     * Message codes sent by queryPraise to msgHandler: MSG_RUNNING each time a like check starts,
     * and MSG_COMPLETE once the whole page has been checked.
     */
    private static final int MSG_RUNNING = 1;
    private static final int MSG_COMPLETE = 2;

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.smartLayout)
    SmartRefreshLayout smartLayout;
    @BindView(R.id.llEmpty)
    LinearLayout llEmpty;

    /**
     * Offset passed to the status query. A refresh resets it to 0, each delivered page raises it
     * by the page size, and each successful delete lowers it by one.
     */
    private int skip = 0;
    /**
     * Users sharing the current user's invitation code, found by loadData. The status query
     * matches creators against this list, and it is kept so load-more can skip the user lookup.
     */
    private List<AVUser> avUsers;
    /**
     * Scratch list for the page in flight. It is cleared at the start of every status query,
     * filled by queryPraise, then handed to the adapter, which copies it.
     */
    private List<AVObject> dataList = new ArrayList<>();
    // The current user's StatusLikes id by status id, and the ids of the statuses reported
    private Map<String, String> statusLikesIds = new HashMap<>();
    /**
     * No shown code clears this set, so a status reported on this screen still shows as reported
     * after a refresh rebinds its row.
     */
    private Set<String> reportedIds = new HashSet<>();
    /**
     * True only after loadData found at least one user; the load-more listener queries only while
     * it is true.
     */
    private boolean canUseQueryAVUsers = false;
    private DataAdapter dataAdapter;
    /**
     * Receives the end of the like-check chain; it is bound to the looper of onCreate's thread, so
     * its work on views runs on the main thread.
     */
    private MsgHandler msgHandler;

    /**
     * Caches the views of one list row; one is made per inflated row view and stored as that
     * view's tag.
     */
    static class ViewHolder {
        @BindView(R.id.flHead)
        FrameLayout flHead;
        @BindView(R.id.ivAvatar)
        ImageView ivAvatar;
        @BindView(R.id.ivIdentity)
        ImageView ivIdentity;
        @BindView(R.id.ivGod)
        ImageView ivGod;
        @BindView(R.id.ivRealPerson)
        ImageView ivRealPerson;
        @BindView(R.id.tvName)
        TextView tvName;
        @BindView(R.id.tvDistance)
        TextView tvDistance;
        @BindView(R.id.tvTime)
        TextView tvTime;
        @BindView(R.id.tvLike)
        TextView tvLike;
        @BindView(R.id.llImage)
        ImageItemLayout llImage;
        @BindView(R.id.expandableTextView)
        ExpandableTextView expandableTextView;
        @BindView(R.id.ivReport)
        ImageView ivReport;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * ButterKnife.bind must follow setContentView so the bound views exist, and initData creates
     * msgHandler before initView wires the listeners whose loads end by messaging it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.affiliated_circle_activity);
        ButterKnife.bind(this);
        bindActivity(this);
        initData();
        initView();
    }

    /**
     * The first load starts here, through autoRefresh, which fires the refresh listener set in
     * initView and so runs loadData.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.status_of_circle);
        setTitleRightButtonText(R.string.my_subordinates);
        smartLayout.autoRefresh();
    }

    /**
     * The left button closes the screen; the right title text opens the subordinates screen.
     */
    @OnClick({R.id.ibLeft, R.id.tvRight})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.tvRight:
                //下一级
                startNextActivity(this, MySubordinatesActivity.class);
                break;
        }
    }

    /**
     * Binds msgHandler to the calling thread's looper. Because this runs from onCreate, completion
     * messages are handled on the main thread, where the adapter and views may be changed.
     */
    private void initData() {
        Looper looper = Looper.myLooper();
        msgHandler = new MsgHandler(this, looper);
    }

    /**
     * Pull-to-refresh restarts from the user lookup in loadData. Load-more goes straight to the
     * status query, because the user list is already known.
     */
    private void initView() {
        smartLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                loadData();
            }
        });
        smartLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                //已经加载成功一次，允许加载更多; otherwise nothing loads and the footer closes, so a
                // refresh can run again
                if (canUseQueryAVUsers) queryUserStatus(AppConstants.LOAD_TYPE.MORE);
                else finishLoadMore();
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
     * True hides further load-more; it is set when a page comes back shorter than
     * AppConstants.LIMIT or empty.
     */
    private void loadMoreFinished(boolean finished) {
        smartLayout.setLoadmoreFinished(finished);
    }

    /**
     * 设置空视图可见性
     *
     * @param visibility
     */
    private void setEmptyVisibility(int visibility) {
        llEmpty.setVisibility(visibility);
    }

    /**
     * 设置smartLayout可见性
     *
     * @param visibility
     */
    private void setSmartLayoutVisibility(int visibility) {
        smartLayout.setVisibility(visibility);
    }

    /**
     * 设置数据为投放到adapter中
     *
     * @param items
     */
    private void setDataAdapter(List<AVObject> items) {
        // Used for refresh results. The first call creates and attaches the adapter, and later
        // calls replace all of its rows. The adapter copies the list, so clearing dataList
        // afterwards does not empty the screen.
        if (dataAdapter == null) {
            dataAdapter = new DataAdapter(this, items);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.setData(items);
            dataAdapter.notifyDataSetChanged();
        }
        // A refresh resets skip to 0 first, so after this skip equals the number of rows listed.
        // Example: a refresh of 10 gives skip 10; a load-more of 4 gives skip 14 and disables
        // load-more because 4 < 10.
        skip += items.size();
        finishRefresh();
        loadMoreFinished(items.size() < AppConstants.LIMIT);
    }

    /**
     * 数据改变后通知adapter
     */
    private void notifyAdapter(List<AVObject> items) {
        // Used for load-more results: appends the page to the existing rows instead of replacing
        // them, then closes the footer instead of the header.
        if (dataAdapter == null) {
            dataAdapter = new DataAdapter(this, items);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.addData(items);
            dataAdapter.notifyDataSetChanged();
        }
        // The same bookkeeping as for a refresh: skip grows by the page size, and load-more stops
        // once a page is shorter than AppConstants.LIMIT.
        skip += items.size();
        finishLoadMore();
        loadMoreFinished(items.size() < AppConstants.LIMIT);
    }

    private void loadData() {
        // Step one of a refresh is to find every user with the current user's invitation code.
        // When there is no current user, this method does nothing.
        AVUser avUser = AVUser.getCurrentUser();
        if (avUser != null) {
            String invitationCode = avUser.getString(_User.INVITATION_CODE);
            // Without an invitation code there is no circle to show, so the empty view replaces
            // the list without running any query.
            if (TextUtils.isEmpty(invitationCode)) {
                setSmartLayoutVisibility(View.GONE);
                setEmptyVisibility(View.VISIBLE);
            } else {
                AVQuery<AVUser> avQuery = AVUser.getQuery();
                avQuery.whereEqualTo(_User.INVITATION_CODE, invitationCode);
                // Cache policy and maximum age come from AppConstants and apply only while
                // useCache is on; the status query uses the same settings.
                if (AppConstants.useCache) {
                    avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                    avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
                }
                avQuery.findInBackground(new FindCallback<AVUser>() {
                    @Override
                    public void done(List<AVUser> list, AVException e) {
                        if (e == null) {
                            // With no matching users, load-more is blocked and the empty view
                            // replaces the list.
                            if (list == null || list.isEmpty()) {
                                canUseQueryAVUsers = false;
                                finishRefresh();
                                setSmartLayoutVisibility(View.GONE);
                                setEmptyVisibility(View.VISIBLE);
                            } else {
                                // The users are kept for later load-more calls, and the first page
                                // of statuses is requested as a refresh.
                                avUsers = list;
                                canUseQueryAVUsers = true;
                                queryUserStatus(AppConstants.LOAD_TYPE.REFRESH);
                            }
                        } else {
                            // After a failed lookup, load-more stays blocked until a later refresh
                            // succeeds.
                            canUseQueryAVUsers = false;
                            finishRefresh();
                            ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                        }
                    }
                });
            }
        }
    }

    private void queryUserStatus(final int loadType) {
        // Needs the user list from loadData and returns at once when it is null or empty.
        if (avUsers == null || avUsers.isEmpty()) return;
        // A refresh starts over at offset 0, while load-more keeps the offset left by earlier
        // pages. dataList is emptied either way, because it only holds the page being checked.
        if (AppConstants.LOAD_TYPE.REFRESH == loadType) skip = 0;
        dataList.clear();

        // Three alternatives are ORed together: normal and merchant statuses in any state, and
        // push statuses only in state 0.
        AVQuery<AVObject> normalQuery = new AVQuery<>(UserStatus.CLASS_NAME);
        normalQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.NORMAL);

        AVQuery<AVObject> merchantQuery = new AVQuery<>(UserStatus.CLASS_NAME);
        merchantQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.MERCHANT);

        AVQuery<AVObject> pushQuery = new AVQuery<>(UserStatus.CLASS_NAME);
        pushQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.PUSH);
        pushQuery.whereEqualTo(UserStatus.STATE, 0);

        final AVQuery<AVObject> avQuery = AVQuery.or(Arrays.asList(normalQuery,
                merchantQuery, pushQuery));
        // Filters on the combined query: the creator must be one of avUsers, ACTIVE must be 0
        // (deleteAVObject sets it to 1), and one page of LIMIT rows is read from offset skip. For
        // example, if LIMIT were 10 and skip 20, matches 21 to 30 would come back.
        avQuery.whereContainedIn(UserStatus.CREATER, avUsers);
        avQuery.whereEqualTo(UserStatus.ACTIVE, 0);
        avQuery.limit(AppConstants.LIMIT);
        avQuery.skip(skip);
        //发布者级联查询
        avQuery.include(UserStatus.CREATER);
        //用户详情级联查询
        String key = String.format("%1$s.%2$s", UserStatus.CREATER, _User.DETAIL);
        // The dotted key creator.detail brings each creator's detail object along with the status,
        // since row binding reads the avatar and name from it without further queries.
        avQuery.include(key);
        // Image files arrive with the status, so showImages can hand the list straight to the row.
        avQuery.include(UserStatus.IMAGES);
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // An empty first page shows the empty view, while an empty later page only
                    // ends load-more.
                    if (list == null || list.isEmpty()) {
                        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                            finishRefresh();
                            setSmartLayoutVisibility(View.GONE);
                            setEmptyVisibility(View.VISIBLE);
                        } else {
                            finishLoadMore();
                            loadMoreFinished(true);
                        }
                    } else {
                        // A non-empty page goes on to the like check. The refresh header or
                        // load-more footer is closed later, by setDataAdapter or notifyAdapter
                        // once the handler gets MSG_COMPLETE.
                        queryPraise(list, loadType);
                    }
                } else {
                    // On failure, the indicator that is open is closed and the rows already shown
                    // are left as they are.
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

    /**
     * 查询点赞情况
     */
    private void queryPraise(final List<AVObject> list, final int loadType) {
        // Runs as a chain of callbacks. Each call removes the first status, asks for the current
        // user's StatusLikes row for it, and the callback records the answer and calls again with
        // the shorter list. For a page of 3 statuses, 3 queries run one after another, and the
        // fourth call finds the list empty and posts MSG_COMPLETE. The list passed in is consumed.
        if (list != null && !list.isEmpty()) {
            final AVObject avUserStatus = list.remove(0);
            AVUser avUser = AVUser.getCurrentUser();
            AVQuery<AVObject> avQuery = new AVQuery<>(StatusLikes.CLASS_NAME);
            avQuery.whereEqualTo(StatusLikes.USER, avUser);
            avQuery.whereEqualTo(StatusLikes.STATUS, avUserStatus);
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // Any error, including finding no row, counts as not liked. The like row's id,
                    // or null, is kept in statusLikesIds so the row can be unliked later.
                    avUserStatus.put(UserStatus.IS_PRAISE, e == null && avObject != null);
                    statusLikesIds.put(avUserStatus.getObjectId(), e == null && avObject != null ? avObject.getObjectId() : null);
                    // Statuses are appended in the order they were checked, which is the order the
                    // query returned them.
                    dataList.add(avUserStatus);
                    queryPraise(list, loadType);
                }
            });
            msgHandler.sendEmptyMessage(MSG_RUNNING);
        } else {
            // Reached once every status has been checked; arg1 carries loadType so the handler can
            // tell a refresh from a load-more.
            Message msg = new Message();
            msg.what = MSG_COMPLETE;
            msg.arg1 = loadType;
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * 显示认证的信息
     *
     * @param avUser
     * @param holder
     */
    private void showAuthLevel(AVUser avUser, ViewHolder holder) {
        // authLevel 1 shows only ivIdentity, 2 only ivGod, 3 both, and any other value neither.
        // Each branch sets both views so a recycled row drops the badges of its earlier status.
        // ivRealPerson follows PERSON_AUTH_CODE alone.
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

        boolean isRealAuth = avUser.getBoolean(_User.PERSON_AUTH_CODE);
        if (isRealAuth) {
            holder.ivRealPerson.setVisibility(View.VISIBLE);
        } else {
            holder.ivRealPerson.setVisibility(View.GONE);
        }
    }

    /**
     * 显示用户详情
     *
     * @param avUserDetail
     * @param context
     * @param holder
     */
    private void showUserDetail(AVObject avUserDetail, Context context, ViewHolder holder) {
        // Every path sets both the avatar and the name, clearing whichever is missing, so a
        // recycled row does not keep the previous creator's picture or name.
        if (avUserDetail == null) {
            GlideHelper.clear(context, holder.ivAvatar);
            holder.tvName.setText("");
        } else {
            AVFile avFile = avUserDetail.getAVFile(UserDetail.AVATAR);
            if (avFile != null) {
                String avatar = avFile.getUrl();
                if (!TextUtils.isEmpty(avatar)) {
                    GlideHelper.showAvatar(context, avatar, holder.ivAvatar);
                } else {
                    GlideHelper.clear(context, holder.ivAvatar);
                }
            } else {
                GlideHelper.clear(context, holder.ivAvatar);
            }
            String name = avUserDetail.getString(UserDetail.NAME);
            if (!TextUtils.isEmpty(name)) {
                holder.tvName.setText(name);
            } else {
                holder.tvName.setText("");
            }
        }
    }

    /**
     * 显示内容
     *
     * @param content
     * @param expandableTextView
     */
    private void showContent(String content, ExpandableTextView expandableTextView) {
        // A non-null tag marks the view as expanded; the listener below keeps the tag in step with
        // each expand or collapse, and setText gets true when the tag is null.
        final Object tag = expandableTextView.getTag();
        expandableTextView.setText(content, tag == null);
        expandableTextView.setOnExpandStateChangeListener(isExpanded ->
                expandableTextView.setTag(isExpanded ? new Object() : null));
    }

    /**
     * 显示发表的图片
     *
     * @param avUserStatus
     * @param holder
     */
    private void showImages(AVObject avUserStatus, ViewHolder holder) {
        // The raw IMAGES list, fetched together with the status through include, is passed to
        // ImageItemLayout unchanged.
        List avFiles = avUserStatus.getList(UserStatus.IMAGES);
        holder.llImage.setImages(avFiles);
    }

    /**
     * 显示点赞效果
     *
     * @param avUserStatus
     * @param context
     * @param tvLike
     */
    private void showPraise(final AVObject avUserStatus, final Context context, final TextView tvLike) {
        // IS_PRAISE is set locally on the status by queryPraise and updated by increment and
        // decrement.
        boolean isPraise = avUserStatus.getBoolean(UserStatus.IS_PRAISE);
        //更新UI
        if (isPraise) {
            tvLike.setTextColor(context.getResources().getColor(R.color.color_orange));
            tvLike.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, R.drawable.like_orange);
        } else {
            tvLike.setTextColor(context.getResources().getColor(R.color.text_color_grey));
            tvLike.setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, 0, R.drawable.like_grey);
        }
        // The count and liked state are copied into tags so later clicks can work from the button
        // alone, without rereading the status.
        int praise = avUserStatus.getInt(UserStatus.PRAISE);
        tvLike.setText(String.valueOf(praise));
        // The like button keeps its own state in tags: key_count holds the shown count, key_state
        // is non-null while liked, and key_id holds the id of the current user's like row of the
        // status, found at load or made in increment.
        tvLike.setTag(R.id.key_count, praise);
        tvLike.setTag(R.id.key_state, isPraise ? new Object() : null);
        tvLike.setTag(R.id.key_id, statusLikesIds.get(avUserStatus.getObjectId()));
        // Each click reads key_state at click time, so the button switches between praise and
        // dispraise as each server call succeeds.
        tvLike.setOnClickListener(v -> {
            Object stateTag = v.getTag(R.id.key_state);
            if (stateTag == null) {
                praise(avUserStatus, context, tvLike);
            } else {
                dispraise(avUserStatus, context, tvLike);
            }
        });
    }

    /**
     * 赞
     *
     * @param avUserStatus
     * @param context
     * @param tvLike
     */
    private void praise(final AVObject avUserStatus, final Context context, TextView tvLike) {
        // Creates a StatusLikes row linking the current user to the status. The button changes
        // only after the save succeeds, so a failed save leaves it unliked and shows no message.
        final AVUser avUser = AVUser.getCurrentUser();
        final AVObject avStatusLikes = new AVObject(StatusLikes.CLASS_NAME);
        avStatusLikes.put(StatusLikes.USER, avUser);
        // createWithoutData gives a reference to the status by id alone, so the like row points at
        // the status without carrying its fields.
        AVObject avObject = AVObject.createWithoutData(UserStatus.CLASS_NAME,
                avUserStatus.getObjectId());
        avStatusLikes.put(StatusLikes.STATUS, avObject);
        avStatusLikes.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    increment(avUserStatus, avStatusLikes, context, tvLike);
                }
            }
        });
    }

    /**
     * Runs after a like row is saved. It records the row's id on the button and in statusLikesIds,
     * so an unlike or a later rebind can find it, then raises the count. For example, a key_count
     * of 5 becomes 6, is shown, and is written into the status's PRAISE locally. If the tag holds
     * no Integer, the count is left alone but the button still turns liked.
     */
    private void increment(AVObject avUserStatus, AVObject avStatusLikes,
                           Context context, TextView tvLike) {
        //存储标记
        tvLike.setTag(R.id.key_id, avStatusLikes.getObjectId());
        statusLikesIds.put(avUserStatus.getObjectId(), avStatusLikes.getObjectId());
        Object tagCount = tvLike.getTag(R.id.key_count);
        if (tagCount != null && tagCount instanceof Integer) {
            int count = (int) tagCount;
            //自增1
            count += 1;
            tvLike.setTag(R.id.key_count, count);
            tvLike.setText(String.valueOf(count));
            avUserStatus.put(UserStatus.PRAISE, count);
        }
        tvLike.setTag(R.id.key_state, new Object());
        tvLike.setTextColor(context.getResources().getColor(R.color.color_orange));
        tvLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.like_orange);
        //存储数据
        avUserStatus.put(UserStatus.IS_PRAISE, true);
    }

    /**
     * 取消赞
     *
     * @param avUserStatus
     * @param context
     * @param tvLike
     */
    private void dispraise(final AVObject avUserStatus, final Context context, final TextView tvLike) {
        // Unliking needs the like row's id from key_id, set on bind and by increment; without it no
        // request is sent and the button stays liked.
        Object tagId = tvLike.getTag(R.id.key_id);
        // The like row is removed by a cloud query built from the delete_from_cloud_format string
        // with the class name and the row id. The button reverts only if that delete succeeds.
        if (tagId != null && tagId instanceof String) {
            String sql = context.getString(R.string.delete_from_cloud_format,
                    StatusLikes.CLASS_NAME, tagId);
            AVQuery.doCloudQueryInBackground(sql, new CloudQueryCallback<AVCloudQueryResult>() {
                @Override
                public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                    if (e == null) {
                        decrement(avUserStatus, context, tvLike);
                    }
                }
            });
        }
    }

    /**
     * Lowers the shown count by one but not below zero, so 6 becomes 5 and 0 stays 0. Every
     * change, including the unliked state and colours, is made only when key_count holds an
     * Integer.
     */
    private void decrement(AVObject avUserStatus, Context context, TextView tvLike) {
        Object tagCount = tvLike.getTag(R.id.key_count);
        if (tagCount != null && tagCount instanceof Integer) {
            int count = (int) tagCount;
            if (count > 0) count = count - 1;
            if (count < 0) count = 0;
            tvLike.setTag(R.id.key_count, count);
            tvLike.setText(String.valueOf(count));
            avUserStatus.put(UserStatus.PRAISE, count);
            tvLike.setTag(R.id.key_state, null);
            tvLike.setTextColor(context.getResources().getColor(R.color.text_color_grey));
            tvLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.like_grey);
            //存储数据
            avUserStatus.put(UserStatus.IS_PRAISE, false);
        }
    }

    private void showPopupWindow(final AVObject avUserStatus, final BaseActivity activity,
                                 final ImageView ivReport, final int position) {
        // The reported tag is rebuilt from reportedIds on each bind, because the recycled view may
        // have shown another status before.
        ivReport.setTag(reportedIds.contains(avUserStatus.getObjectId()) ? new Object() : null);
        // For a status not yet reported, a click opens a menu whose report entry leads to a
        // confirmation sheet that calls saveReportInfo.
        ivReport.setOnClickListener(v -> {
            AVUser avUser = AVUser.getCurrentUser();
            // Set after a successful report and on each bind of a reported status; while set, a
            // second report of that status is refused with a tip.
            Object tag = ivReport.getTag();
            if (tag == null) {
                ReportPopWindow reportPopWindow = new ReportPopWindow(activity);
                //举报
                reportPopWindow.setOnReportClickListener(view -> {
                    ReportBottomWindow.Builder builder = new ReportBottomWindow.Builder(activity);
                    builder.setOnConfirmClickListener(view1 ->
                            saveReportInfo(avUserStatus, activity, ivReport));
                    ReportBottomWindow reportBottomWindow = builder.create();
                    reportBottomWindow.showAtLocation(activity.getWindow().getDecorView(),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                });
                // The delete entry gets a handler only when the current user created the status;
                // it asks before deleting the row at the position captured at bind time.
                if (showDelete(avUser, avUserStatus)) {
                    //删除
                    reportPopWindow.setOnDeleteClickListener(view -> {
                        //删除
                        showDialogForDelete(activity, position);
                    });
                }
                reportPopWindow.show(v);
            } else {
                ToastUtil.showWrongToast(activity, R.string.tip_report_already);
            }
        });
    }

    /**
     * 保存举报信息
     *
     * @param avUserStatus
     * @param activity
     * @param ivReport
     */
    private void saveReportInfo(AVObject avUserStatus, final Activity activity, final ImageView ivReport) {
        // Saves a ReportInfo row of type STATUS that points at the status by id. Only after a
        // successful save is the status marked reported, on the button and in reportedIds, so
        // after a failed save the user can report it again.
        AVObject avObject = new AVObject(ReportInfo.CLASS_NAME);
        AVUser avUser = AVUser.getCurrentUser();
        avObject.put(ReportInfo.CREATER, avUser);
        avObject.put(ReportInfo.TYPE, AppConstants.REPORT_TYPE.STATUS);
        AVObject avUserStatusNew = AVObject.createWithoutData(UserStatus.CLASS_NAME,
                avUserStatus.getObjectId());
        avObject.put(ReportInfo.STATUS, avUserStatusNew);
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    ivReport.setTag(new Object());
                    reportedIds.add(avUserStatus.getObjectId());
                    ToastUtil.showSquareToast(activity, R.string.tip_report_success);
                }
            }
        });
    }

    /**
     * Returns true only when both arguments are non-null, the status has a creator, and the
     * creator's object id is non-empty and equals the current user's; anything else gives false.
     */
    private boolean showDelete(AVUser avCurrentUser, AVObject avUserStatus) {
        boolean isOwner = false;
        if (!(avCurrentUser == null || avUserStatus == null)) {
            AVUser avUser = avUserStatus.getAVUser(UserStatus.CREATER);
            if (avUser != null) {
                String objectId = avUser.getObjectId();
                if (!TextUtils.isEmpty(objectId) &&
                        objectId.equals(avCurrentUser.getObjectId())) {
                    isOwner = true;
                }
            }
        }
        return isOwner;
    }

    /**
     * Only the positive button goes on to delete; cancel just closes the dialog.
     */
    private void showDialogForDelete(final BaseActivity activity, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.tip_delete_circle_status);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, (dialogInterface, i) ->
                deleteAVObject(activity, position));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void deleteAVObject(final BaseActivity activity, final int position) {
        // Deletion is soft: ACTIVE becomes 1, which drops the status out of the status query,
        // since that query requires 0.
        AVObject avObject = dataAdapter.getItem(position);
        if (avObject != null) {
            avObject.put(UserStatus.ACTIVE, 1);
            final boolean isPraise = avObject.getBoolean(UserStatus.IS_PRAISE);
            // IS_PRAISE is a local flag, so it is taken off before the save and put back if the
            // save fails, keeping the row's liked state.
            avObject.remove(UserStatus.IS_PRAISE);
            activity.showProgressDialog(R.string.tip_deleting);
            avObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    activity.dismissProgressDialog();
                    if (e == null) {
                        // The row is removed from the list only after the server accepts the
                        // change.
                        dataAdapter.removeItem(position);
                        dataAdapter.notifyDataSetChanged();
                        // The row has left the query, so the next page starts one row earlier.
                        skip--;
                        ToastUtil.showSquareToast(activity, R.string.tip_delete_success);
                    } else {
                        avObject.put(UserStatus.IS_PRAISE, isPraise);
                        ToastUtil.showWrongToast(activity, R.string.tip_delete_fail);
                    }
                }
            });
        }
    }

    /**
     * Keeps its own copy of the rows, so the activity can clear dataList for the next page without
     * affecting what is shown.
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when no recycled view is offered, and its ViewHolder
            // is kept in that view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(
                        R.layout.affiliated_circle_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AVObject avUserStatus = getItem(position);
            final AVUser avUser = avUserStatus.getAVUser(UserStatus.CREATER);
            // Badges, avatar and name are set only when the creator came back with the status.
            if (avUser != null) {
                //显示认证
                showAuthLevel(avUser, holder);
                AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
                //显示用户详情
                showUserDetail(avUserDetail, activity, holder);
            }

            // Opens the creator's personal page, passing the avatar URL when one exists and the
            // user object. With no creator, the page opens without those extras.
            holder.flHead.setOnClickListener(v -> {
                Intent intent = new Intent();
                if (avUser != null) {
                    AVObject userDetail = avUser.getAVObject(_User.DETAIL);
                    if (userDetail != null) {
                        AVFile avFile = userDetail.getAVFile(UserDetail.AVATAR);
                        if (avFile != null) {
                            String avatar = avFile.getUrl();
                            if (!TextUtils.isEmpty(avatar)) {
                                intent.putExtra("avatar", avatar);
                            }
                        }
                    }
                    intent.putExtra("user", avUser);
                }
                intent.setClass(activity, PersonalActivity.class);
                activity.startActivity(intent);
            });
            //显示距离
            AVGeoPoint avGeoPoint = avUserStatus.getAVGeoPoint(UserStatus.GEO);
            // The distance between the location held by DataUtil and the status's GEO point is
            // computed by DistanceUtil and formatted in kilometres; the text is blank when either
            // point is missing.
            LatLng latLng = DataUtil.getInstance().getLatLng();
            if (avGeoPoint != null && latLng != null) {
                double distance = DistanceUtil.getDistance(
                        new LatLng(avGeoPoint.getLatitude(), avGeoPoint.getLongitude()), latLng);
                String strDistance = DistanceConvertUtil.getDistanceInKm(activity, distance);
                holder.tvDistance.setText(strDistance);
            } else {
                holder.tvDistance.setText("");
            }
            showContent(avUserStatus.getString(UserStatus.CONTENT), holder.expandableTextView);
            //显示图片
            showImages(avUserStatus, holder);
            //显示点赞的效果
            showPraise(avUserStatus, activity, holder.tvLike);
            // The creation time is formatted by TimeUtil, and an empty result clears the text.
            Date createDate = avUserStatus.getCreatedAt();
            if (createDate != null) {
                String strTime = TimeUtil.convertTime(createDate.getTime());
                if (!TextUtils.isEmpty(strTime)) {
                    holder.tvTime.setText(strTime);
                } else {
                    holder.tvTime.setText("");
                }
            }
            // The popup gets this row's position so that a delete acts on the row as it was bound.
            showPopupWindow(avUserStatus, activity, holder.ivReport, position);
            return convertView;
        }
    }

    /**
     * Static, holding only a weak reference, so a pending message does not keep a closed activity
     * alive; messages that arrive after the activity is gone or finishing are dropped.
     */
    private static class MsgHandler extends Handler {

        private WeakReference<AffiliatedCircleActivity> activityRef;

        MsgHandler(AffiliatedCircleActivity activity, Looper looper) {
            super(looper);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AffiliatedCircleActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) return;

            switch (msg.what) {
                case MSG_COMPLETE:
                    // arg1 carries the load type set in queryPraise: a refresh replaces the
                    // adapter's rows, and any other value appends them.
                    if (AppConstants.LOAD_TYPE.REFRESH == msg.arg1) {
                        activity.setDataAdapter(activity.dataList);
                    } else {
                        activity.notifyAdapter(activity.dataList);
                    }
                    break;
            }
        }
    }
}
