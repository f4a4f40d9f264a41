/*
 * Binds a list of cloud status objects to reusable rows. getView reads each status's creator and
 * the creator's detail object, fills the badges, avatar, name, gender and age, then the optional
 * type label, distance from the cached current location, text, images and time, and wires the
 * like, report and delete actions. A like saves a StatusLikes record and an unlike deletes it.
 * Each, once the server confirms it, rewrites the praise count and flag on the status object, so a
 * row bound again shows the same state. A report saves a ReportInfo record and remembers the id in
 * reportedIds. A delete saves ACTIVE as 1 and drops the item. Liking or opening the report menu
 * without a signed-in user opens LoginActivity instead.
 */
package io.stefan.tata.ui.vicinity;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.po.ReportInfo;
import io.stefan.tata.po.StatusLikes;
import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.po._User;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.ui.MainActivity;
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
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 附近动态列表：发布者头像、认证、昵称、性别年龄、距离、内容、图片、时间、点赞，举报或删除。
 * 保存自己的一份数据：Fragment 每次加载前会清空它自己的列表。
 */
public class VicinityCircleAdapter extends BaseAdapter {

    /**
     * Holds the row's views; ButterKnife binds them once when a row is inflated, and the holder is
     * then reused through the row view's tag.
     */
    static class ViewHolder {
        @BindView(R.id.flHead)
        FrameLayout flHead;
        @BindView(R.id.ivAvatar)
        ImageView ivAvatar;
        @BindView(R.id.ivRealPerson)
        ImageView ivRealPerson;
        @BindView(R.id.ivIdentity)
        ImageView ivIdentity;
        @BindView(R.id.ivGod)
        ImageView ivGod;
        @BindView(R.id.ivGender)
        ImageView ivGender;
        @BindView(R.id.tvName)
        TextView tvName;
        @BindView(R.id.tvAge)
        TextView tvAge;
        @BindView(R.id.tvType)
        TextView tvType;
        @BindView(R.id.tvDistance)
        TextView tvDistance;
        @BindView(R.id.expandableTextView)
        ExpandableTextView expandableTextView;
        @BindView(R.id.llImage)
        ImageItemLayout llImage;
        @BindView(R.id.tvTime)
        TextView tvTime;
        @BindView(R.id.tvLike)
        TextView tvLike;
        @BindView(R.id.ivReport)
        ImageView ivReport;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Used to inflate rows, read strings and colors, start activities and show the progress dialog
     * while deleting.
     */
    protected MainActivity activity;
    /**
     * The adapter's own list. The constructor, setData and addData copy the caller's elements into
     * it, and deleteAVObject removes from it directly. setData, addData and clearData do not call
     * notifyDataSetChanged, so the list view refreshes only when that is called.
     */
    private List<AVObject> items = new ArrayList<>();
    // 本次浏览中已举报过的动态
    private Set<String> reportedIds = new HashSet<>();

    public VicinityCircleAdapter(MainActivity activity, List<AVObject> items) {
        this.activity = activity;
        this.items.addAll(items);
    }

    /**
     * Replaces the whole contents; an empty list empties the adapter.
     */
    public void setData(List<AVObject> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public void addData(List<AVObject> items) {
        this.items.addAll(items);
    }

    public void clearData() {
        items.clear();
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
        // The position doubles as the id, so ids shift after setData or a delete.
        return position;
    }

    /**
     * 行上的类型标签（约会类型、商户类型），附近动态没有
     */
    protected String getTypeLabel(AVObject avUserStatus) {
        // Subclasses return their own label here; null or empty hides tvType in getView.
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and given a holder. A recycled row keeps its old holder, so
        // every view below is set on every call, empty values included, or it would still show the
        // previous status.
        if (convertView == null) {
            // attachToRoot is false because the list view adds the row itself; the parent is
            // passed so its layout params are used.
            convertView = LayoutInflater.from(activity).inflate(R.layout.personal_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AVObject avUserStatus = getItem(position);
        // The creator can be absent. Then the badges are hidden, the detail is null and tapping
        // the head does nothing.
        AVUser avUser = avUserStatus.getAVUser(UserStatus.CREATER);
        AVObject avUserDetail = avUser != null ? avUser.getAVObject(_User.DETAIL) : null;
        showAuthLevel(avUser, holder);
        // The click listener below captures this avatar URL and passes it to PersonalActivity only
        // when it is non-empty.
        String avatar = showUserDetail(avUserDetail, holder);
        holder.flHead.setOnClickListener(v -> {
            if (avUser != null) {
                Intent intent = new Intent(activity, PersonalActivity.class);
                intent.putExtra("user", avUser);
                if (!TextUtils.isEmpty(avatar)) {
                    intent.putExtra("avatar", avatar);
                }
                activity.startActivity(intent);
            }
        });

        String label = getTypeLabel(avUserStatus);
        holder.tvType.setText(label);
        holder.tvType.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);

        // Distance needs both the status's geo point and the location held by DataUtil, or the
        // text is blanked. For example, 1534 metres reaches DistanceConvertUtil and is formatted
        // from 1.534 km.
        AVGeoPoint avGeoPoint = avUserStatus.getAVGeoPoint(UserStatus.GEO);
        LatLng me = DataUtil.getInstance().getLatLng();
        if (avGeoPoint != null && me != null) {
            double distance = DistanceUtil.getDistance(
                    new LatLng(avGeoPoint.getLatitude(), avGeoPoint.getLongitude()), me);
            holder.tvDistance.setText(DistanceConvertUtil.getDistanceInKm(activity, distance));
        } else {
            holder.tvDistance.setText("");
        }

        holder.expandableTextView.setText(avUserStatus.getString(UserStatus.CONTENT), true);
        holder.llImage.setImages(avUserStatus.getList(UserStatus.IMAGES));

        Date createDate = avUserStatus.getCreatedAt();
        // A status without a creation date, such as one never saved, shows an empty time.
        holder.tvTime.setText(createDate != null ? TimeUtil.convertTime(createDate.getTime()) : "");

        // The like and report listeners are set again on every bind because a recycled row view
        // may now show a different status.
        showPraise(avUserStatus, holder.tvLike);
        holder.ivReport.setOnClickListener(v -> showPopupWindow(avUserStatus, v));
        return convertView;
    }

    /**
     * authLevel 1 shows only ivIdentity, 2 only ivGod and 3 both. Any other value shows neither,
     * including 0 when there is no user. The real-person badge depends only on the
     * PERSON_AUTH_CODE flag.
     */
    private void showAuthLevel(AVUser avUser, ViewHolder holder) {
        int authLevel = avUser != null ? avUser.getInt(_User.AUTH_LEVEL) : 0;
        holder.ivIdentity.setVisibility(authLevel == 1 || authLevel == 3 ? View.VISIBLE : View.GONE);
        holder.ivGod.setVisibility(authLevel == 2 || authLevel == 3 ? View.VISIBLE : View.GONE);
        boolean isRealAuth = avUser != null && avUser.getBoolean(_User.PERSON_AUTH_CODE);
        holder.ivRealPerson.setVisibility(isRealAuth ? View.VISIBLE : View.GONE);
    }

    /**
     * 显示头像、昵称、性别和年龄，返回头像地址
     */
    private String showUserDetail(AVObject avUserDetail, ViewHolder holder) {
        String avatar = null;
        AVFile avFile = avUserDetail != null ? avUserDetail.getAVFile(UserDetail.AVATAR) : null;
        if (avFile != null) {
            avatar = avFile.getUrl();
        }
        // Clearing the image when there is no URL stops a recycled row from keeping the previous
        // user's avatar.
        if (!TextUtils.isEmpty(avatar)) {
            GlideHelper.showAvatar(activity, avatar, holder.ivAvatar);
        } else {
            GlideHelper.clear(activity, holder.ivAvatar);
        }
        String name = avUserDetail != null ? avUserDetail.getString(UserDetail.NAME) : null;
        holder.tvName.setText(name);
        String gender = avUserDetail != null ? avUserDetail.getString(UserDetail.GENDER) : null;
        // Any gender that matches neither constant, null included, clears the icon with resource
        // 0.
        if (AppConstants.GENDER.FEMALE.equals(gender)) {
            holder.ivGender.setImageResource(R.drawable.sex_famale);
        } else if (AppConstants.GENDER.MALE.equals(gender)) {
            holder.ivGender.setImageResource(R.drawable.sex_male);
        } else {
            holder.ivGender.setImageResource(0);
        }
        Date birthDate = avUserDetail != null ? avUserDetail.getDate(UserDetail.BIRTHDAY) : null;
        if (birthDate != null) {
            holder.tvAge.setText(activity.getString(R.string.age_format, TimeUtil.getAge(birthDate)));
        } else {
            holder.tvAge.setText("");
        }
        return avatar;
    }

    /**
     * 赞数和是否赞过保存在 tvLike 的 tag 中（key_count、key_state）
     */
    private void showPraise(AVObject avUserStatus, TextView tvLike) {
        // Both values come from the status object, which setPraise updates locally, so they
        // include likes made in this session.
        boolean isPraise = avUserStatus.getBoolean(UserStatus.IS_PRAISE);
        int praise = avUserStatus.getInt(UserStatus.PRAISE);
        showPraiseState(tvLike, praise, isPraise);
        tvLike.setOnClickListener(v -> {
            if (AVUser.getCurrentUser() == null) {
                activity.startActivity(new Intent(activity, LoginActivity.class));
            } else if (v.getTag(R.id.key_state) == null) {
                praise(avUserStatus, tvLike);
            } else {
                dispraise(avUserStatus, tvLike);
            }
        });
    }

    private void showPraiseState(TextView tvLike, int count, boolean isPraise) {
        tvLike.setTag(R.id.key_count, count);
        // Any non-null object marks the row as liked, and null marks it as not liked.
        tvLike.setTag(R.id.key_state, isPraise ? new Object() : null);
        tvLike.setText(String.valueOf(count));
        tvLike.setTextColor(activity.getResources().getColor(isPraise ? R.color.color_orange : R.color.text_color_grey));
        tvLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, isPraise ? R.drawable.like_orange : R.drawable.like_grey);
    }

    /**
     * 本地记下赞数和是否赞过（云端的赞数由云端维护），行重新绑定时显示一致
     */
    private void setPraise(AVObject avUserStatus, TextView tvLike, int count, boolean isPraise) {
        avUserStatus.put(UserStatus.PRAISE, count);
        avUserStatus.put(UserStatus.IS_PRAISE, isPraise);
        showPraiseState(tvLike, count, isPraise);
    }

    private void praise(AVObject avUserStatus, TextView tvLike) {
        // The record points at the current user and at a status pointer built only from the object
        // id.
        AVObject avStatusLikes = new AVObject(StatusLikes.CLASS_NAME);
        avStatusLikes.put(StatusLikes.USER, AVUser.getCurrentUser());
        avStatusLikes.put(StatusLikes.STATUS,
                AVObject.createWithoutData(UserStatus.CLASS_NAME, avUserStatus.getObjectId()));
        avStatusLikes.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    // The count is read from the tag when the callback runs, so 4 becomes 5. A
                    // failed save leaves the row unchanged.
                    setPraise(avUserStatus, tvLike, (Integer) tvLike.getTag(R.id.key_count) + 1, true);
                }
            }
        });
    }

    /**
     * 取消赞：查出当前用户对该动态的点赞记录再删除
     */
    private void dispraise(AVObject avUserStatus, TextView tvLike) {
        AVQuery<AVObject> avQuery = new AVQuery<>(StatusLikes.CLASS_NAME);
        // The query matches the current user and this status, and only the first matching record
        // is fetched.
        avQuery.whereEqualTo(StatusLikes.USER, AVUser.getCurrentUser());
        avQuery.whereEqualTo(StatusLikes.STATUS, avUserStatus);
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avStatusLikes, AVException e) {
                // A failed query, or no matching record, leaves the row as it is.
                if (e != null || avStatusLikes == null) {
                    return;
                }
                // The record is deleted through a cloud query built from the
                // delete_from_cloud_format string with the class name and the record id.
                String sql = activity.getString(R.string.delete_from_cloud_format,
                        StatusLikes.CLASS_NAME, avStatusLikes.getObjectId());
                AVQuery.doCloudQueryInBackground(sql, new CloudQueryCallback<AVCloudQueryResult>() {
                    @Override
                    public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                        if (e == null) {
                            int count = (Integer) tvLike.getTag(R.id.key_count) - 1;
                            // The count is clamped at zero, so a tag count of 0 stays 0 instead of
                            // becoming -1.
                            setPraise(avUserStatus, tvLike, Math.max(count, 0), false);
                        }
                    }
                });
            }
        });
    }

    private void showPopupWindow(AVObject avUserStatus, View anchor) {
        AVUser avCurrentUser = AVUser.getCurrentUser();
        if (avCurrentUser == null) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
            return;
        }
        // This check runs before the popup is built, so a status already reported shows a toast
        // and no menu.
        if (reportedIds.contains(avUserStatus.getObjectId())) {
            ToastUtil.showWrongToast(activity, R.string.tip_report_already);
            return;
        }
        ReportPopWindow reportPopWindow = new ReportPopWindow(activity);
        // Report only opens a bottom confirm sheet; the report is saved only from its confirm
        // button.
        reportPopWindow.setOnReportClickListener(view -> {
            ReportBottomWindow.Builder builder = new ReportBottomWindow.Builder(activity);
            builder.setOnConfirmClickListener(v -> saveReportInfo(avUserStatus));
            builder.create().showAtLocation(activity.getWindow().getDecorView(),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        });
        // 只有发布者本人可以删除
        AVUser avUser = avUserStatus.getAVUser(UserStatus.CREATER);
        if (avUser != null && TextUtils.equals(avUser.getObjectId(), avCurrentUser.getObjectId())) {
            reportPopWindow.setOnDeleteClickListener(view -> showDialogForDelete(avUserStatus));
        }
        reportPopWindow.show(anchor);
    }

    private void saveReportInfo(AVObject avUserStatus) {
        // The report holds the reporter, the status report type and a pointer to the status by id.
        AVObject avObject = new AVObject(ReportInfo.CLASS_NAME);
        avObject.put(ReportInfo.CREATER, AVUser.getCurrentUser());
        avObject.put(ReportInfo.TYPE, AppConstants.REPORT_TYPE.STATUS);
        avObject.put(ReportInfo.STATUS,
                AVObject.createWithoutData(UserStatus.CLASS_NAME, avUserStatus.getObjectId()));
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    // Only a successful save marks the id as reported; after a failed save nothing
                    // is shown and the user can try again.
                    reportedIds.add(avUserStatus.getObjectId());
                    ToastUtil.showSquareToast(activity, R.string.tip_report_success);
                }
            }
        });
    }

    private void showDialogForDelete(AVObject avUserStatus) {
        // Cancel just closes the dialog, and confirm runs deleteAVObject.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.tip_delete_circle_status)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> deleteAVObject(avUserStatus))
                .create()
                .show();
    }

    /**
     * 逻辑删除：active 置 1，本地的 is_praise 不保存到云端
     */
    private void deleteAVObject(AVObject avUserStatus) {
        // The status object held in items is changed before the save, so the failure branch has to
        // undo both ACTIVE and IS_PRAISE.
        avUserStatus.put(UserStatus.ACTIVE, 1);
        boolean isPraise = avUserStatus.getBoolean(UserStatus.IS_PRAISE);
        // IS_PRAISE is removed so it is not part of the save; its value is kept in isPraise for
        // the failure path.
        avUserStatus.remove(UserStatus.IS_PRAISE);
        activity.showProgressDialog(R.string.tip_deleting);
        avUserStatus.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // The progress dialog is closed whatever the outcome.
                activity.dismissProgressDialog();
                if (e == null) {
                    // This is the same instance that getItem returned, so remove finds it, and
                    // notifyDataSetChanged drops the row.
                    items.remove(avUserStatus);
                    notifyDataSetChanged();
                    ToastUtil.showSquareToast(activity, R.string.tip_delete_success);
                } else {
                    // On failure ACTIVE is set back to 0 and the like flag is restored, so a row
                    // bound again still shows its like state.
                    avUserStatus.put(UserStatus.ACTIVE, 0);
                    avUserStatus.put(UserStatus.IS_PRAISE, isPraise);
                    ToastUtil.showWrongToast(activity, R.string.tip_delete_fail);
                }
            }
        });
    }
}
