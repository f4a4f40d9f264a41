/*
 * Shows the current user's own posts (CREATER is the current user, ACTIVE is 0) as a paged list
 * with pull-to-refresh and load-more. loadData queries one page. queryPraise then looks up the
 * user's PostsLikes row for each post, one post after another, marks IS_PRAISE and stages the post
 * in dataList. When the page is used up, a MSG_COMPLETE message carrying the load type reaches
 * MsgHandler, which replaces or appends the adapter rows and advances skip. Each row can be liked
 * or unliked, reported, or soft-deleted by setting ACTIVE to 1. postsLikesIds and reportedIds keep
 * like and report state across row recycling.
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
import io.stefan.tata.ui.forum.PostsDetailActivity;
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
 * @Description: 我的帖子
 */
public class MyTopicActivity extends BaseActivity {

    @BindView(R.id.listView)
    ListView listView;
    /**
     * Empty-state view, shown in place of smartLayout when a refresh returns no posts or the last
     * row is deleted.
     */
    @BindView(R.id.llEmpty)
    LinearLayout llEmpty;
    @BindView(R.id.smartLayout)
    SmartRefreshLayout smartLayout;

    /**
     * Offset of the next page; reset to 0 on refresh, advanced by the size of each page shown and
     * lowered by one for each post deleted. After a refresh of 10 rows and a load-more of 4, skip
     * is 14.
     */
    private int skip = 0;
    /**
     * Null until the first page arrives, so onItemClick checks it before use; setDataAdapter or
     * notifyAdapter creates it on first use.
     */
    private DataAdapter dataAdapter;
    /**
     * Staging list for the load in progress, filled post by post by queryPraise. The adapter
     * copies it with addAll, so the clear at the start of the next load does not empty the shown
     * rows.
     */
    private List<AVObject> dataList = new ArrayList<>();
    // The current user's PostsLikes id by post id, and the ids of the posts reported
    private Map<String, String> postsLikesIds = new HashMap<>();
    /**
     * Nothing in this class clears either collection, so like ids and report marks survive a
     * refresh.
     */
    private Set<String> reportedIds = new HashSet<>();

    /**
     * MSG_RUNNING is sent each time queryPraise starts a like lookup; MSG_COMPLETE is sent once a
     * whole page has been processed, with arg1 holding the load type.
     */
    private static final int MSG_RUNNING = 0x01;
    private static final int MSG_COMPLETE = 0x02;
    private MsgHandler msgHandler;

    /**
     * initData must run before any load, because queryPraise posts to msgHandler. The first load
     * starts from onPostCreate, after both init steps.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_topic_activity);
        ButterKnife.bind(this);
        bindActivity(this);

        initData();
        initView();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.my_topic);

        // Triggers the refresh listener, so the first page loads through loadData(REFRESH).
        smartLayout.autoRefresh();
    }

    /**
     * The title bar's left button closes the screen.
     */
    @OnClick({R.id.ibLeft})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;

        }
    }

    /**
     * Passes the tapped post as the "target" extra to the detail screen; the guard ignores taps
     * while there is no adapter or no row.
     */
    @OnItemClick({R.id.listView})
    public void onItemClick(int position) {
        if (dataAdapter != null && !dataAdapter.isEmpty()) {
            AVObject avPosts = dataAdapter.getItem(position);
            Intent intent = new Intent();
            intent.putExtra("target", avPosts);
            startNextActivity(mContext, PostsDetailActivity.class, intent);
        }
    }

    /**
     * Looper.myLooper() here is the looper of the thread running onCreate, the main thread, so
     * handleMessage runs there and may touch views.
     */
    private void initData() {
        Looper looper = Looper.myLooper();
        msgHandler = new MsgHandler(this, looper);
    }

    /**
     * Both gestures go through loadData; the load type decides whether skip resets and which
     * adapter path handles the result.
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
    }

    private void finishRefresh() {
        smartLayout.finishRefresh();
    }

    private void finishLoadMore() {
        smartLayout.finishLoadmore();
    }

    private void loadMoreFinished(boolean isFinished) {
        smartLayout.setLoadmoreFinished(isFinished);
    }

    private void setEmptyVisibility(int visibility) {
        llEmpty.setVisibility(visibility);
    }

    private void setSmartLayoutVisibility(int visibility) {
        smartLayout.setVisibility(visibility);
    }

    /**
     * Refresh path: replaces all rows. loadData has just reset skip to 0, so afterwards skip
     * equals the page size. A page shorter than LIMIT turns off load-more, for example 7 rows when
     * LIMIT is 10.
     */
    private void setDataAdapter(List<AVObject> list) {
        if (dataAdapter == null) {
            dataAdapter = new DataAdapter(this, list);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.setData(list);
            dataAdapter.notifyDataSetChanged();
        }
        skip += list.size();
        finishRefresh();
        loadMoreFinished(list.size() < AppConstants.LIMIT);
    }

    /**
     * Load-more path: appends the page and advances skip past it. If no adapter exists yet, one is
     * created from this page alone.
     */
    private void notifyAdapter(List<AVObject> list) {
        if (dataAdapter == null) {
            dataAdapter = new DataAdapter(this, list);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.addData(list);
            dataAdapter.notifyDataSetChanged();
        }
        skip += list.size();
        finishLoadMore();
        loadMoreFinished(list.size() < AppConstants.LIMIT);
    }

    /**
     * loadType REFRESH is a refresh from offset 0; any other value loads the next page from the current
     * skip.
     */
    private void loadData(int loadType) {
        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
            skip = 0;
        }

        // Clears rows staged by an earlier load, so queryPraise starts from an empty list.
        dataList.clear();
        AVQuery<AVObject> avQuery = new AVQuery<>(Posts.CLASS_NAME);
        avQuery.limit(AppConstants.LIMIT);
        avQuery.skip(skip);
        // include returns the topic and image file objects with each post, so setAdapterItem can
        // read the topic title and file URLs without more queries.
        avQuery.include(Posts.TOPIC);
        avQuery.include(Posts.IMAGES);
        AVUser avUser = AVUser.getCurrentUser();
        avQuery.whereEqualTo(Posts.CREATER, avUser);
        // deleteAVObject sets ACTIVE to 1, which keeps a deleted post out of this query from then
        // on.
        avQuery.whereEqualTo(Posts.ACTIVE, 0);
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }

        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (null == e) {
                    // An empty first page swaps the list for the empty view. An empty later page
                    // only stops the footer and turns off load-more.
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
                        queryPraise(list, loadType);
                    }
                } else {
                    // On failure skip is left unchanged, so the next pull retries the same offset.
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
     * Consumes the list from the front: each lookup's callback stages the post and calls back in.
     * The posts are therefore checked one at a time and staged in query order. For a page of 3
     * posts there are 3 chained lookups, then the empty-list branch sends MSG_COMPLETE. A failed
     * lookup, or no PostsLikes row for the post, counts as not liked.
     */
    private void queryPraise(List<AVObject> list, int loadType) {
        if (list != null && !list.isEmpty()) {
            // remove(0) shrinks the list passed in, which is what ends the recursion.
            AVObject avPosts = list.remove(0);
            AVUser avUser = AVUser.getCurrentUser();
            AVQuery<AVObject> avQuery = new AVQuery<>(PostsLikes.CLASS_NAME);
            avQuery.whereEqualTo(PostsLikes.USER, avUser);
            avQuery.whereEqualTo(PostsLikes.POST, avPosts);
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    if (null == e && avObject != null) {
                        avPosts.put(Posts.IS_PRAISE, true);
                    } else {
                        avPosts.put(Posts.IS_PRAISE, false);
                    }
                    // Stores null for posts that are not liked, so showPraise gives them a null
                    // key_id tag.
                    postsLikesIds.put(avPosts.getObjectId(), null == e && avObject != null ? avObject.getObjectId() : null);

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
     * Binds one row. Rows are recycled, so each text field falls back to an empty string when its
     * value is missing; otherwise text left from another post would remain.
     */
    private void setAdapterItem(BaseActivity activity, ViewHolder holder, AVObject avPosts, int position) {
        AVObject avTopic = avPosts.getAVObject(Posts.TOPIC);
        if (null == avTopic) {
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

        List avFiles = avPosts.getList(Posts.IMAGES);
        showImages(avFiles, activity, holder);

        Date createDate = avPosts.getCreatedAt();
        if (null != createDate) {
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
     * Shows up to three thumbnails. With more than three, it shows the first three and a count
     * label; for example, 5 images fill iv01 to iv03, the label is formatted with 5, and size is
     * capped to 3 for the loop. Tapping a thumbnail opens PhotoViewActivity with the URLs of all
     * images and the tapped index.
     */
    private void showImages(List avFiles, Context context, ViewHolder holder) {
        if (avFiles != null && !avFiles.isEmpty()) {
            // Set every time, because a recycled row may have hidden the image strip.
            holder.llImage.setVisibility(View.VISIBLE);
            int size = avFiles.size();
            ImageView[] imageViews = null;
            if (1 == size) {//一张图片
                imageViews = new ImageView[size];
                imageViews[0] = holder.iv01;
                // INVISIBLE, unlike GONE, keeps the space of unused slots in the layout.
                holder.iv02.setVisibility(View.INVISIBLE);
                holder.iv03.setVisibility(View.INVISIBLE);
                holder.tvImageNum.setText("");
                holder.tvImageNum.setVisibility(View.GONE);
            } else if (2 == size) {//两张图片
                imageViews = new ImageView[size];
                imageViews[0] = holder.iv01;
                imageViews[1] = holder.iv02;
                holder.iv03.setVisibility(View.INVISIBLE);
                holder.tvImageNum.setText("");
                holder.tvImageNum.setVisibility(View.GONE);
            } else if (3 == size) {//三张图片
                imageViews = new ImageView[size];
                imageViews[0] = holder.iv01;
                imageViews[1] = holder.iv02;
                imageViews[2] = holder.iv03;
                holder.tvImageNum.setText("");
                holder.tvImageNum.setVisibility(View.GONE);
            } else if (size > 3) {//不止三张图片
                imageViews = new ImageView[3];
                imageViews[0] = holder.iv01;
                imageViews[1] = holder.iv02;
                imageViews[2] = holder.iv03;
                holder.tvImageNum.setVisibility(View.VISIBLE);
                holder.tvImageNum.setText(context.getString(R.string.image_count_format, size));
                size = 3;//最多显示三张图片
            }

            if (imageViews != null) {
                for (int i = 0; i < size; i++) {
                    ImageView iv = imageViews[i];
                    AVFile avFile = (AVFile) avFiles.get(i);
                    // Clearing first drops any image load still bound to this recycled view from
                    // another post.
                    GlideHelper.clear(context, iv);
                    if (avFile != null) {
                        GlideHelper.showSquareViewForThumb(context, avFile.getUrl(), iv);
                    } else {
                        GlideHelper.showSquareViewForThumb(context, "", iv);
                    }
                    iv.setVisibility(View.VISIBLE);
                    // The tag carries the slot index to the click handler, which sends it as
                    // "position".
                    iv.setTag(i);
                    iv.setOnClickListener(v -> {
                        ArrayList<String> images = new ArrayList<>();
                        // Collects every image, not just the three shown, so the viewer can page
                        // past the third.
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
            // No images: clears and hides the slots and the strip, so a recycled row keeps no
            // thumbnails from another post.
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
     * Paints the like state and count from the post. key_count holds the shown count, key_state
     * is non-null while liked and key_id holds the current user's like id of the post. The click
     * toggles between praise and dispraise.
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
        tvLike.setTag(R.id.key_state, isPraise ? new Object() : null);
        // The like id comes from postsLikesIds rather than the view, so it is correct for
        // whichever post this recycled row now shows.
        tvLike.setTag(R.id.key_id, postsLikesIds.get(avPosts.getObjectId()));

        // The state is read from the tag at click time, so after increment or decrement changes
        // it, the next tap goes the other way.
        tvLike.setOnClickListener(v -> {
            Object stateTag = v.getTag(R.id.key_state);
            if (null == stateTag) {
                praise(avPosts, context, tvLike);
            } else {
                dispraise(avPosts, context, tvLike);
            }
        });
    }

    /**
     * Saves a new PostsLikes row linking the current user to a pointer to the post. The view
     * changes only after the save succeeds; a failed save leaves the row as it was.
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
                if (null == e) {//点赞成功
                    increment(avPosts, avPostsLikes, context, tvLike);
                }
            }
        });
    }

    /**
     * Records the new like id in the tag and in postsLikesIds, so a later dispraise can delete
     * that row. The count goes up by one from the key_count tag, for example 4 to 5. PRAISE and
     * IS_PRAISE are also put on the local post so a rebound row shows the same state.
     */
    private void increment(AVObject avPosts, AVObject avPostsLikes, Context context, TextView tvLike) {
        tvLike.setTag(R.id.key_id, avPostsLikes.getObjectId());
        postsLikesIds.put(avPosts.getObjectId(), avPostsLikes.getObjectId());

        Object tagCount = tvLike.getTag(R.id.key_count);
        if (tagCount != null && tagCount instanceof Integer) {
            int count = ((Integer) tagCount) + 1;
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
     * Needs the like id in key_id; when it is absent, for example after a failed lookup, the tap
     * does nothing. The cloud query text comes from the delete_from_cloud_format string resource,
     * filled with the class name and that id. The row is updated only when the query succeeds.
     */
    private void dispraise(AVObject avPosts, Context context, TextView tvLike) {
        Object tagId = tvLike.getTag(R.id.key_id);
        if (tagId != null && tagId instanceof String) {
            String sql = context.getString(R.string.delete_from_cloud_format, PostsLikes.CLASS_NAME, tagId);
            AVQuery.doCloudQueryInBackground(sql, new CloudQueryCallback<AVCloudQueryResult>() {
                @Override
                public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                    if (null == e) {//取消点赞成功
                        decrement(avPosts, context, tvLike);
                    }
                }
            });
        }
    }

    /**
     * Lowers the count but never below zero: 1 becomes 0, 0 stays 0, and a negative tag is clamped
     * to 0. Clearing key_state makes the next tap call praise.
     */
    private void decrement(AVObject avPosts, Context context, TextView tvLike) {
        Object tagCount = tvLike.getTag(R.id.key_count);
        if (tagCount != null && tagCount instanceof Integer) {
            int count = (Integer) tagCount;
            if (count > 0) {
                count--;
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
     * A non-null tag on ivReport means this row's post was already reported in this session, which
     * gives a toast instead of the menu. The delete entry is offered only to the post's creator.
     */
    private void showPopupWindow(AVObject avPosts, BaseActivity activity, ImageView ivReport, int position) {
        // Reset on every bind because the ImageView is recycled between posts; the report mark
        // comes from reportedIds.
        ivReport.setTag(reportedIds.contains(avPosts.getObjectId()) ? new Object() : null);
        ivReport.setOnClickListener(v -> {
            AVUser avUser = AVUser.getCurrentUser();
            Object tag = ivReport.getTag();
            if (null == tag) {
                ReportPopWindow reportPopWindow = new ReportPopWindow(activity);
                // The report entry opens a bottom confirmation window; only its confirm button
                // saves the report.
                reportPopWindow.setOnReportClickListener(view -> {
                    ReportBottomWindow.Builder builder = new ReportBottomWindow.Builder(activity);
                    builder.setOnConfirmClickListener(vw -> {
                        saveReportInfo(avPosts, activity, ivReport);
                    });
                    ReportBottomWindow reportBottomWindow = builder.create();
                    reportBottomWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                });
                if (showDelete(avUser, avPosts)) {
                    // position is the one captured at bind time and is used later as the adapter
                    // index to delete.
                    reportPopWindow.setOnDeleteClickListener(vi -> {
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
     * Saves a ReportInfo row of type POST, with the current user as creator and a pointer to the
     * post. On success it marks both the view tag and reportedIds, so this row and any later bind
     * of the post show the already-reported toast.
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
                if (null == e) {
                    ivReport.setTag(new Object());
                    reportedIds.add(avPosts.getObjectId());
                    ToastUtil.showSquareToast(activity, R.string.tip_report_success);
                }
            }
        });
    }

    /**
     * True only when both arguments are non-null and the post's creator has a non-empty objectId
     * equal to the current user's.
     */
    private boolean showDelete(AVUser avCurrentUser, AVObject avPosts) {
        boolean showDelete = false;
        if (avCurrentUser != null && avPosts != null) {
            AVUser avUser = avPosts.getAVUser(Posts.CREATER);
            if (avUser != null) {
                String objectId = avUser.getObjectId();
                if (!TextUtils.isEmpty(objectId) && objectId.equals(avCurrentUser.getObjectId())) {
                    showDelete = true;
                }
            }
        }
        return showDelete;
    }

    /**
     * The negative button has no listener, so it only closes the dialog; the positive button runs
     * the delete.
     */
    private void showDialogForDelete(BaseActivity activity, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.tip_delete_posts);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, ((dialog, which) -> {
            deleteAVObject(activity, position);
        }));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Soft delete: the post is saved with ACTIVE 1 rather than removed. IS_PRAISE is taken off
     * first so it is not written with the save, and it is put back if the save fails. On success
     * the row is removed and skip drops by one; if no rows remain, the empty view replaces the
     * list.
     */
    private void deleteAVObject(BaseActivity activity, int position) {
        AVObject avObject = dataAdapter.getItem(position);
        if (avObject != null) {
            activity.showProgressDialog(R.string.tip_deleting);
            avObject.put(Posts.ACTIVE, 1);
            boolean isPraise = avObject.getBoolean(Posts.IS_PRAISE);
            avObject.remove(Posts.IS_PRAISE);
            avObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    activity.dismissProgressDialog();
                    if (null == e) {
                        dataAdapter.removeItem(position);
                        dataAdapter.notifyDataSetChanged();
                        // The post has left the query, so the next page starts one row earlier.
                        skip--;
                        if (dataAdapter.isEmpty()) {
                            setSmartLayoutVisibility(View.GONE);
                            setEmptyVisibility(View.VISIBLE);
                        }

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
     * Row views bound by ButterKnife and stored as the convertView tag, so a recycled row skips
     * the lookups.
     */
    static class ViewHolder {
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
        @BindView(R.id.ivReport)
        ImageView ivReport;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Keeps its own copy of the rows: setData replaces them, addData appends, and removeItem drops
     * one by position. getItem is the lookup used by taps and by delete.
     */
    private class DataAdapter extends BaseAdapter {
        private List<AVObject> items = new ArrayList<>();
        private BaseActivity activity;

        DataAdapter(BaseActivity activity, List<AVObject> list) {
            this.activity = activity;
            items.addAll(list);
        }

        void setData(List<AVObject> list) {
            items.clear();
            items.addAll(list);
        }

        void addData(List<AVObject> list) {
            items.addAll(list);
        }

        void removeItem(int position) {
            items.remove(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public AVObject getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Inflates a row only when no recycled view is supplied. setAdapterItem rebinds every
         * field on each call, which is why it resets values that are missing.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AVObject avPosts = getItem(position);
            ViewHolder holder;
            if (null == convertView) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.my_topic_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            setAdapterItem(activity, holder, avPosts, position);
            return convertView;
        }
    }

    /**
     * Only MSG_COMPLETE is handled, while the activity is there and not finishing; arg1 REFRESH replaces
     * the rows with dataList and other values append it.
     */
    private static class MsgHandler extends Handler {
        /**
         * Held weakly, so a message still queued does not keep a closed activity alive.
         */
        private WeakReference<MyTopicActivity> activityRef;

        MsgHandler(MyTopicActivity activity, Looper looper) {
            super(looper);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyTopicActivity activity = activityRef.get();
            // Drops the page if the activity is gone or closing, so views are not touched after
            // finish.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_COMPLETE:
                    // Uses the load type from arg1 to choose between replacing the rows (refresh)
                    // and appending them (load-more).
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
