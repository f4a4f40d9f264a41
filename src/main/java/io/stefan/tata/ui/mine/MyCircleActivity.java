/*
 * Shows the signed-in user's own circle statuses in a pull-to-refresh, pageable list and lets the
 * user like, unlike, report or delete each one. autoRefresh in onPostCreate starts loadData, which
 * queries one page of statuses; queryPraise then marks which of them the user has liked, and a
 * shared callback fills or extends DataAdapter. DataAdapter.getView binds each row and wires its
 * like and report buttons. Like state is kept in tags on tvLike and in statusLikesIds, report
 * state in a tag on ivReport and in reportedIds. Deleting saves the status as inactive, then drops
 * its row from the adapter.
 */
package io.stefan.tata.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyCircleActivity extends BaseActivity {
    /**
     * Shown, with smartLayout hidden, when a refresh returns no statuses or the last row is
     * deleted.
     */
    @BindView(R.id.llEmpty)
    LinearLayout llEmpty;
    @BindView(R.id.smartLayout)
    SmartRefreshLayout smartLayout;
    @BindView(R.id.listView)
    ListView listView;

    /**
     * Paging offset into the query results. It is reset to 0 on refresh, advanced only by the
     * number of rows actually returned, so a failed load leaves it unchanged and the next
     * load-more retries the same page, and lowered by one for each status deleted.
     */
    private int skip = 0;
    /**
     * Created by the first non-empty page that arrives, so it stays null until a load succeeds
     * with rows.
     */
    private DataAdapter dataAdapter;
    // The current user's StatusLikes id by status id, and the ids of the statuses reported
    private Map<String, String> statusLikesIds = new HashMap<>();
    private Set<String> reportedIds = new HashSet<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // ButterKnife.bind has to follow setContentView, because the bound views are looked up in
        // the layout it inflates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_circle_activity);
        ButterKnife.bind(this);
        bindActivity(this);
        initView();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.my_circle);
        // Fires the refresh listener set in initView, which runs loadData(REFRESH). That is why it has
        // to come after the listeners are set.
        smartLayout.autoRefresh();
    }

    /**
     * Only ibLeft is routed here; tapping it finishes the activity.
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
     * A pull-down reloads from the first page and a pull-up appends the next page, both through
     * loadData.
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

    /**
     * Passing true stops further load-more; a later page of full size passes false, which turns it
     * back on.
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
     * Used for a refresh: the adapter's rows are replaced by this page.
     */
    private void setDataAdapter(List<AVObject> items) {
        if (dataAdapter == null) {
            dataAdapter = new DataAdapter(this, items);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.setData(items);
            dataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Used for load-more: the page is appended; the adapter is created here if no earlier page has
     * created it.
     */
    private void notifyAdapter(List<AVObject> items) {
        if (dataAdapter == null) {
            dataAdapter = new DataAdapter(this, items);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.addData(items);
            dataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads one page of the current user's statuses. loadType REFRESH is a refresh that resets the
     * offset and replaces the list; any other value appends the next page.
     */
    private void loadData(final int loadType) {
        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
            skip = 0;
        }
        AVUser avUser = AVUser.getCurrentUser();
        if (avUser != null) {
            AVQuery<AVObject> avQuery;
            // A non-empty invitation code limits the query to the three categories below; without
            // one, statuses of any category match.
            String invitationCode = avUser.getString(_User.INVITATION_CODE);
            if (!TextUtils.isEmpty(invitationCode)) {
                AVQuery<AVObject> normalQuery = new AVQuery<>(UserStatus.CLASS_NAME);
                normalQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.NORMAL);
                AVQuery<AVObject> merchantQuery = new AVQuery<>(UserStatus.CLASS_NAME);
                merchantQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.MERCHANT);
                AVQuery<AVObject> pushQuery = new AVQuery<>(UserStatus.CLASS_NAME);
                pushQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.PUSH);
                // PUSH statuses match only when their STATE is 0, while NORMAL and MERCHANT
                // statuses match whatever their state.
                pushQuery.whereEqualTo(UserStatus.STATE, 0);
                // The three queries are joined with OR; the constraints added next apply on top of
                // the joined query.
                avQuery = AVQuery.or(Arrays.asList(normalQuery, merchantQuery, pushQuery));
            } else {
                avQuery = new AVQuery<>(UserStatus.CLASS_NAME);
            }
            avQuery.whereEqualTo(UserStatus.CREATER, avUser);
            // ACTIVE 0 marks statuses not deleted; deleteAVObject sets it to 1, so deleted
            // statuses drop out of later pages.
            avQuery.whereEqualTo(UserStatus.ACTIVE, 0);
            // Newest first, so each skip offset continues the same ordering from the previous
            // page.
            avQuery.orderByDescending("createdAt");
            avQuery.limit(AppConstants.LIMIT);
            avQuery.skip(skip);
            // Creator, the creator's detail object (the dotted key) and the images come back in
            // the same response, so getView can read them without further requests.
            avQuery.include(UserStatus.CREATER);
            String key = String.format("%1$s.%2$s", UserStatus.CREATER, _User.DETAIL);
            avQuery.include(key);
            avQuery.include(UserStatus.IMAGES);
            if (AppConstants.useCache) {
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
            }
            // Final step for one load, called either with the raw query result or by queryPraise
            // once likes are marked. It updates the list and the refresh state for the three
            // cases: rows, no rows, and error.
            final FindCallback<AVObject> showCallback = new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    if (e == null) {
                        if (list != null && !list.isEmpty()) {
                            skip = skip + list.size();
                            if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                                setDataAdapter(list);
                                finishRefresh();
                            } else {
                                notifyAdapter(list);
                                finishLoadMore();
                            }
                            // The page size is LIMIT (10), and a short page means nothing is left. For
                            // example, 23 statuses load as 10, 10 and 3, with skip going 10, 20,
                            // 23; the third page turns off load-more.
                            loadMoreFinished(list.size() < AppConstants.LIMIT);
                        } else {
                            // An empty refresh replaces the list area with the empty view.
                            if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                                finishRefresh();
                                setSmartLayoutVisibility(View.GONE);
                                setEmptyVisibility(View.VISIBLE);
                            } else {
                                // An empty load-more means the previous page ended exactly at the
                                // last row, so load-more is turned off.
                                finishLoadMore();
                                loadMoreFinished(true);
                            }
                        }
                    } else {
                        // On error skip and the shown rows stay as they were; only the spinner is
                        // stopped.
                        ToastUtil.showSquareToast(mContext, R.string.tip_load_fail);
                        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                            finishRefresh();
                        } else {
                            finishLoadMore();
                        }
                    }
                }
            };
            // The likes lookup runs only for a non-empty page; an empty page or a failure goes
            // straight to showCallback.
            avQuery.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    if (e == null && list != null && !list.isEmpty()) {
                        queryPraise(avUser, list, showCallback);
                    } else {
                        showCallback.done(list, e);
                    }
                }
            });
        }
    }

    /**
     * Looks up the current user's likes of the page's statuses, then shows the page. A failed
     * lookup shows it as not liked.
     */
    private void queryPraise(AVUser avUser, List<AVObject> list, FindCallback<AVObject> showCallback) {
        // Finds the current user's StatusLikes rows whose status is one of this page's statuses.
        AVQuery<AVObject> avQuery = new AVQuery<>(StatusLikes.CLASS_NAME);
        avQuery.whereEqualTo(StatusLikes.USER, avUser);
        avQuery.whereContainedIn(StatusLikes.STATUS, list);
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> likes, AVException e) {
                // Entries for this page are cleared first so that a like missing from this lookup
                // does not survive from an earlier load.
                for (AVObject avUserStatus : list) {
                    statusLikesIds.remove(avUserStatus.getObjectId());
                }
                if (e == null) {
                    for (AVObject avStatusLikes : likes) {
                        statusLikesIds.put(avStatusLikes.getAVObject(StatusLikes.STATUS).getObjectId(), avStatusLikes.getObjectId());
                    }
                }
                for (AVObject avUserStatus : list) {
                    // IS_PRAISE is put on each status object so that showPraise can read it when
                    // the row is bound.
                    avUserStatus.put(UserStatus.IS_PRAISE, statusLikesIds.containsKey(avUserStatus.getObjectId()));
                }
                showCallback.done(list, null);
            }
        });
    }

    /**
     * The badges follow authLevel: 1 shows only ivIdentity, 2 only ivGod, 3 both, and any other
     * value neither. For example, authLevel 3 makes both badges visible.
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
        boolean isRealAuth = avUser.getBoolean(_User.PERSON_AUTH_CODE);
        if (isRealAuth) {
            holder.ivRealPerson.setVisibility(View.VISIBLE);
        } else {
            holder.ivRealPerson.setVisibility(View.GONE);
        }
    }

    /**
     * Every branch sets both the avatar and the name. A recycled row therefore shows nothing from
     * the previous status when the detail, the file or the text is missing.
     */
    private void showUserDetail(AVObject avUserDetail, Context context, ViewHolder holder) {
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
     * The tag stores the expand state on the view between binds. The listener clears it when the
     * text expands and sets it when the text collapses, and setText gets true exactly when the tag
     * is null.
     */
    private void showContent(String content, ExpandableTextView expandableTextView) {
        Object tag = expandableTextView.getTag();
        expandableTextView.setText(content, tag == null);
        expandableTextView.setOnExpandStateChangeListener(isExpanded ->
                expandableTextView.setTag(isExpanded ? null : new Object()));
    }

    /**
     * The image list comes from include(IMAGES) in loadData.
     */
    private void showImages(AVObject avUserStatus, ViewHolder holder) {
        List<AVFile> avFiles = avUserStatus.getList(UserStatus.IMAGES);
        holder.llImage.setImages(avFiles);
    }

    /**
     * Three tags on tvLike hold the row's like state: key_count the shown count, key_state
     * non-null while liked, and key_id the StatusLikes id or null. A tap calls praise or dispraise
     * according to key_state.
     */
    private void showPraise(AVObject avUserStatus, Context context, TextView tvLike) {
        boolean isPraise = avUserStatus.getBoolean(UserStatus.IS_PRAISE);
        if (isPraise) {
            tvLike.setTextColor(context.getResources().getColor(R.color.color_orange));
            tvLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.like_orange);
        } else {
            tvLike.setTextColor(context.getResources().getColor(R.color.text_color_grey));
            tvLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.like_grey);
        }
        int praise = avUserStatus.getInt(UserStatus.PRAISE);
        tvLike.setText(String.valueOf(praise));
        tvLike.setTag(R.id.key_count, praise);
        tvLike.setTag(R.id.key_state, isPraise ? new Object() : null);
        // This is null when the lookup found no like for this status.
        tvLike.setTag(R.id.key_id, statusLikesIds.get(avUserStatus.getObjectId()));
        tvLike.setOnClickListener(v -> {
            Object tag = v.getTag(R.id.key_state);
            if (tag == null) {
                praise(avUserStatus, context, tvLike);
            } else {
                dispraise(avUserStatus, context, tvLike);
            }
        });
    }

    /**
     * Saves a new StatusLikes row that points at the current user and at the status through a
     * pointer built from its id. The count and the icon change only after the save succeeds; on
     * failure nothing changes and no message is shown.
     */
    private void praise(AVObject avUserStatus, Context context, TextView tvLike) {
        AVUser avUser = AVUser.getCurrentUser();
        AVObject avStatusLikes = new AVObject(StatusLikes.CLASS_NAME);
        avStatusLikes.put(StatusLikes.USER, avUser);
        AVObject avObject = AVObject.createWithoutData(UserStatus.CLASS_NAME, avUserStatus.getObjectId());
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
     * The saved like's objectId goes into key_id and statusLikesIds, so dispraise can delete it
     * and showPraise can restore it when the row is bound again.
     */
    private void increment(AVObject avUserStatus, AVObject avStatusLikes, Context context, TextView tvLike) {
        tvLike.setTag(R.id.key_id, avStatusLikes.getObjectId());
        statusLikesIds.put(avUserStatus.getObjectId(), avStatusLikes.getObjectId());
        Object tag = tvLike.getTag(R.id.key_count);
        if (tag != null && tag instanceof Integer) {
            // For example, a stored count of 4 becomes 5. PRAISE is written only on the local
            // status object, so a rebind shows 5.
            int count = ((Integer) tag) + 1;
            tvLike.setTag(R.id.key_count, count);
            tvLike.setText(String.valueOf(count));
            avUserStatus.put(UserStatus.PRAISE, count);
        }
        tvLike.setTag(R.id.key_state, new Object());
        tvLike.setTextColor(context.getResources().getColor(R.color.color_orange));
        tvLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.like_orange);
        avUserStatus.put(UserStatus.IS_PRAISE, true);
    }

    /**
     * Nothing is sent unless key_id holds a String. showPraise stores the looked-up like's id
     * there, and increment the new one.
     */
    private void dispraise(AVObject avUserStatus, Context context, TextView tvLike) {
        // The delete statement is built from a string resource, with the StatusLikes class name
        // and the like's id as arguments, and runs as a cloud query. The UI is reset only after
        // the query succeeds.
        Object tagId = tvLike.getTag(R.id.key_id);
        if (tagId != null && tagId instanceof String) {
            String sql = context.getString(R.string.delete_from_cloud_format, StatusLikes.CLASS_NAME, tagId);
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
     * The count never goes below 0: 1 becomes 0, and 0 stays 0. The icon, the colour and IS_PRAISE
     * are reset only when key_count holds an Integer, which showPraise always stores.
     */
    private void decrement(AVObject avUserStatus, Context context, TextView tvLike) {
        Object tag = tvLike.getTag(R.id.key_count);
        if (tag != null && tag instanceof Integer) {
            int count = (Integer) tag;
            if (count > 0) {
                count--;
            }
            count = count < 0 ? 0 : count;
            tvLike.setTag(R.id.key_count, count);
            tvLike.setText(String.valueOf(count));
            avUserStatus.put(UserStatus.PRAISE, count);
            tvLike.setTag(R.id.key_state, null);
            tvLike.setTextColor(context.getResources().getColor(R.color.text_color_grey));
            tvLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.like_grey);
            avUserStatus.put(UserStatus.IS_PRAISE, false);
        }
    }

    /**
     * A non-null tag on ivReport means this row's status was already reported here. Reporting again
     * only shows a toast.
     */
    private void showPopupWindow(AVObject avUserStatus, BaseActivity activity, ImageView ivReport, int position) {
        // Row views are recycled, so the tag is set again from reportedIds on every bind instead
        // of being kept from another status.
        ivReport.setTag(reportedIds.contains(avUserStatus.getObjectId()) ? new Object() : null);
        ivReport.setOnClickListener(v -> {
            AVUser avUser = AVUser.getCurrentUser();
            Object tag = ivReport.getTag();
            if (tag == null) {
                // The flow runs from the pop window's report item to a bottom sheet, whose confirm
                // button calls saveReportInfo.
                ReportPopWindow reportPopWindow = new ReportPopWindow(activity);
                reportPopWindow.setOnReportClickListener(view -> {
                    ReportBottomWindow.Builder builder = new ReportBottomWindow.Builder(activity);
                    builder.setOnConfirmClickListener(vw -> saveReportInfo(avUserStatus, activity, ivReport));
                    ReportBottomWindow reportBottomWindow = builder.create();
                    reportBottomWindow.showAtLocation(activity.getWindow().getDecorView(),
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                });
                // The delete item gets its listener only when the current user created this
                // status.
                if (showDelete(avUser, avUserStatus)) {
                    reportPopWindow.setOnDeleteClickListener(vi -> showDialogForDelete(activity, position));
                }
                reportPopWindow.show(v);
            } else {
                ToastUtil.showWrongToast(activity, R.string.tip_report_already);
            }
        });
    }

    /**
     * Saves a ReportInfo row with the current user as creator, type STATUS and a pointer to the
     * status. Only after a successful save do the tag and reportedIds mark the status, so later
     * taps only show a toast; a failed save changes nothing.
     */
    private void saveReportInfo(AVObject avUserStatus, Activity activity, ImageView ivReport) {
        AVObject avObject = new AVObject(ReportInfo.CLASS_NAME);
        AVUser avUser = AVUser.getCurrentUser();
        avObject.put(ReportInfo.CREATER, avUser);
        avObject.put(ReportInfo.TYPE, AppConstants.REPORT_TYPE.STATUS);
        avObject.put(ReportInfo.STATUS, AVObject.createWithoutData(UserStatus.CLASS_NAME, avUserStatus.getObjectId()));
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
     * Returns true only when both arguments are non-null and the status creator's non-empty
     * objectId equals the current user's objectId.
     */
    private boolean showDelete(AVUser avCurrentUser, AVObject avUserStatus) {
        boolean show = false;
        if (avCurrentUser != null && avUserStatus != null) {
            AVUser avUser = avUserStatus.getAVUser(UserStatus.CREATER);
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
     * The cancel button has no listener, so it only closes the dialog; confirm starts
     * deleteAVObject for the row at position.
     */
    private void showDialogForDelete(BaseActivity activity, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.tip_delete_circle_status);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> deleteAVObject(activity, position));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A soft delete: ACTIVE is set to 1 and the status is saved, which keeps it out of loadData's
     * ACTIVE 0 query. position is the row index passed in from getView when the row was bound.
     */
    private void deleteAVObject(BaseActivity activity, int position) {
        AVObject avObject = dataAdapter.getItem(position);
        if (avObject != null) {
            avObject.put(UserStatus.ACTIVE, 1);
            boolean isPraise = avObject.getBoolean(UserStatus.IS_PRAISE);
            // The praise flag is left out of the save and put back if saving fails
            avObject.remove(UserStatus.IS_PRAISE);
            // The progress dialog stays up until the save callback, which dismisses it whatever
            // the result.
            activity.showProgressDialog(R.string.tip_deleting);
            avObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    activity.dismissProgressDialog();
                    if (e == null) {
                        // The row is removed only after the server accepts the change, so a failed
                        // save leaves the list untouched.
                        dataAdapter.removeItem(position);
                        dataAdapter.notifyDataSetChanged();
                        // The status has left the query, so the next page starts one row earlier.
                        skip--;
                        // Deleting the last row switches to the empty view, as an empty refresh
                        // does.
                        if (dataAdapter.isEmpty()) {
                            setSmartLayoutVisibility(View.GONE);
                            setEmptyVisibility(View.VISIBLE);
                        }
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
     * Keeps its own list of the status objects it is given. Indexes in this list are the positions
     * that getView and deleteAVObject use.
     */
    private class DataAdapter extends BaseAdapter {
        private BaseActivity activity;
        private List<AVObject> items = new ArrayList<>();

        /**
         * The given rows are copied into this adapter's list, so later changes to the caller's
         * list do not reach the adapter.
         */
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused: a new view is inflated only when convertView is null, and its
            // ViewHolder is stored in the view's tag.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.my_circle_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AVObject avUserStatus = getItem(position);
            AVUser avUser = avUserStatus.getAVUser(UserStatus.CREATER);
            if (avUser != null) {
                showAuthLevel(avUser, holder);
                AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
                showUserDetail(avUserDetail, activity, holder);
            }
            // Opens PersonalActivity with the creator as the "user" extra and, when the detail has
            // a non-empty avatar URL, that URL as "avatar". With no creator it starts with no
            // extras.
            holder.flHead.setOnClickListener(v -> {
                Intent intent = new Intent();
                if (avUser != null) {
                    AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
                    if (avUserDetail != null) {
                        AVFile avFile = avUserDetail.getAVFile(UserDetail.AVATAR);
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
            // Distance is shown only when both the status point and the stored location exist, and
            // is measured between them; otherwise the field is cleared.
            AVGeoPoint avGeoPoint = avUserStatus.getAVGeoPoint(UserStatus.GEO);
            LatLng latLng = DataUtil.getInstance().getLatLng();
            if (avGeoPoint != null && latLng != null) {
                double distance = DistanceUtil.getDistance(new LatLng(avGeoPoint.getLatitude(), avGeoPoint.getLongitude()), latLng);
                String strDistance = DistanceConvertUtil.getDistanceInKm(activity, distance);
                holder.tvDistance.setText(strDistance);
            } else {
                holder.tvDistance.setText("");
            }
            showContent(avUserStatus.getString(UserStatus.CONTENT), holder.expandableTextView);
            showImages(avUserStatus, holder);
            showPraise(avUserStatus, activity, holder.tvLike);
            Date createDate = avUserStatus.getCreatedAt();
            if (createDate != null) {
                String strTime = TimeUtil.convertTime(createDate.getTime());
                // An empty converted time clears the field rather than keeping a recycled row's
                // text.
                if (!TextUtils.isEmpty(strTime)) {
                    holder.tvTime.setText(strTime);
                } else {
                    holder.tvTime.setText("");
                }
            }
            // The row's position is passed so that a confirmed delete removes this row.
            showPopupWindow(avUserStatus, activity, holder.ivReport, position);
            return convertView;
        }
    }

    /**
     * Holds the views of one list row, bound once when the row view is inflated and then reused
     * with it.
     */
    static class ViewHolder {
        @BindView(R.id.flHead)
        FrameLayout flHead;
        @BindView(R.id.ivAvatar)
        ImageView ivAvatar;
        @BindView(R.id.ivIdentity)
        ImageView ivIdentity;
        @BindView(R.id.ivRealPerson)
        ImageView ivRealPerson;
        @BindView(R.id.ivGod)
        ImageView ivGod;
        @BindView(R.id.tvName)
        TextView tvName;
        @BindView(R.id.tvDistance)
        TextView tvDistance;
        @BindView(R.id.expandableTextView)
        ExpandableTextView expandableTextView;
        @BindView(R.id.llImage)
        ImageItemLayout llImage;
        @BindView(R.id.tvLike)
        TextView tvLike;
        @BindView(R.id.tvTime)
        TextView tvTime;
        @BindView(R.id.ivReport)
        ImageView ivReport;

        public ViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
        }
    }
}
