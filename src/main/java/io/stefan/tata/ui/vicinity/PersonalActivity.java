/*
 * Shows another user's profile screen: a collapsing header with their details, a follow button, a
 * chat button, and a list of their circle statuses with like, report and delete actions. Setup
 * runs in onPostCreate. The viewed user comes from the intent or is fetched by id, and then the
 * follow state and the first page of statuses are loaded. Each page of statuses is walked one
 * status at a time to look up the current user's like, and the result reaches the list through
 * MsgHandler on the main looper. Like ids, reported ids and the black-list id are kept in fields,
 * so recycled rows and menus reflect earlier actions during the same visit.
 */
package io.stefan.tata.ui.vicinity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.leancloud.chatkit.utils.LCIMConstants;

import com.avos.avoscloud.AVCloudQueryResult;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CloudQueryCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FollowCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.ConversationBlackList;
import io.stefan.tata.po.ReportInfo;
import io.stefan.tata.po.StatusLikes;
import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.po._User;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.ui.message.ConversationActivity;
import io.stefan.tata.ui.mine.MerchantProfileActivity;
import io.stefan.tata.ui.mine.ProfileActivity;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.DistanceConvertUtil;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.TimeUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.FolloweeChangeEvent;
import io.stefan.tata.widget.AppBarStateChangeListener;
import io.stefan.tata.widget.CenterDrawableTextView;
import io.stefan.tata.widget.ExpandableTextView;
import io.stefan.tata.widget.ImageItemLayout;
import io.stefan.tata.widget.PopBottomWindow;
import io.stefan.tata.widget.ReportBottomWindow;
import io.stefan.tata.widget.ReportPopWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Most actions need a logged-in AVUser. Click handlers send a logged-out user to LoginActivity
 * instead of acting.
 */
public class PersonalActivity extends BaseActivity {

    @BindView(R.id.appBarLayout)
    AppBarLayout appBarLayout;
    @BindView(R.id.collapsingToolbarLayout)
    CollapsingToolbarLayout collapsingToolbarLayout;
    @BindView(R.id.ibLeft)
    ImageButton ibLeft;
    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.ibRight)
    ImageButton ibRight;

    @BindView(R.id.listView)
    ListView listView;

    @BindView(R.id.llBottom)
    LinearLayout llBottom;

    /**
     * Created on the first completed page load by setAdapter or notifyAdapter, and reused after
     * that.
     */
    private DataAdapter dataAdapter;

    /**
     * Message kinds for MsgHandler; MSG_COMPLETE carries the load type in arg1.
     */
    private static final int MSG_RUNNING = 1;
    private static final int MSG_COMPLETE = 2;
    private MsgHandler msgHandler;

    /**
     * The viewed user, from the intent's user extra or fetched by loadUserDetail. It stays null
     * until then, so the methods that read it are started only after it is set.
     */
    private AVUser avUser;

    /**
     * Avatar URL: the intent's avatar extra, or the detail's avatar file URL when the user is
     * fetched by id.
     */
    private String avatar;

    /**
     * Offset of the status page to query; loadData resets it to 0 for a refresh.
     */
    private int skip = 0;
    /**
     * Statuses collected by queryPraise, each with its IS_PRAISE flag set, and handed to the
     * adapter on MSG_COMPLETE.
     */
    private List<AVObject> dataList = new ArrayList<>();
    // The current user's StatusLikes id by status id, and the ids of the statuses reported
    private Map<String, String> statusLikesIds = new HashMap<>();
    private Set<String> reportedIds = new HashSet<>();

    /**
     * Object id of the viewed user. It is set on both intent paths before any query, and it is
     * used for the black-list, report and own-profile checks.
     */
    private String oppositeId;

    /**
     * Object id of the current user's ConversationBlackList row for the viewed user, or null when
     * none is known. queryForbid and executeForbid set it, and cancelForbid clears it.
     */
    private String blackListId;

    /**
     * Set when a follow or unfollow succeeds during this visit; onBackPressed then posts
     * FolloweeChangeEvent.
     */
    private boolean isUserChangeFollow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_activity);
        // Views are bound here so that they exist when onPostCreate runs initView and initData.
        ButterKnife.bind(this);

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so every bound view is available to the listeners and loaders set
        // up here.
        initView();
        initData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The event is posted only from here, so it goes out when the screen is left through
        // onBackPressed, which the left button and the chat button also call.
        if (isUserChangeFollow) {
            EventBus.getDefault().post(new FolloweeChangeEvent());
        }
    }

    /**
     * One handler serves the toolbar buttons and the bottom chat and follow buttons. Every action
     * except back first checks for a logged-in user.
     */
    @OnClick({R.id.ibLeft, R.id.ibRight, R.id.tvDialogue, R.id.tvFollow})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                onBackPressed();
                break;
            case R.id.ibRight:
                AVUser avCurrentUser = AVUser.getCurrentUser();
                if (avCurrentUser == null) {
                    Intent intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                    break;
                }

                // Passes the black-list id known at this moment; the menu chooses between blocking
                // and unblocking from it.
                showPopBottom(blackListId);
                break;
            case R.id.tvDialogue:
                avCurrentUser = AVUser.getCurrentUser();
                if (avCurrentUser == null) {
                    Intent intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                    break;
                }

                // Nothing happens while the viewed user is still being fetched.
                if (avUser != null) {
                    // When this screen was opened from a conversation, the button just closes it
                    // (as back does) instead of starting another ConversationActivity.
                    if (getIntent().hasExtra("from_conversation")) {
                        onBackPressed();
                        break;
                    }

                    // When the current user has no nickname, no chat opens. A profile editor is
                    // opened, chosen by the viewed user's client type, and the tip shows. A client
                    // type other than client or merchant opens no editor, but the tip still shows.
                    if (DataUtil.getInstance().noNickname()) {
                        String clientType = avUser.getString(_User.CLIENT_TYPE);
                        if ("client".equals(clientType)) {
                            startNextActivity(mContext, ProfileActivity.class);
                        } else if ("merchant".equals(clientType)) {
                            startNextActivity(mContext, MerchantProfileActivity.class);
                        }

                        ToastUtil.showWrongToast(mContext, R.string.tip_no_nickname);
                        break;
                    }

                    // Opens the chat by passing the viewed user's object id as the peer id.
                    Intent intent = new Intent();
                    intent.putExtra(LCIMConstants.PEER_ID, avUser.getObjectId());
                    startNextActivity(mContext, ConversationActivity.class, intent);
                }
                break;
            case R.id.tvFollow:
                avCurrentUser = AVUser.getCurrentUser();
                if (avCurrentUser == null) {
                    Intent intent = new Intent();
                    intent.setClass(this, LoginActivity.class);
                    startActivity(intent);
                    break;
                }

                // Tag 1 means followed and 0 means not followed. queryFollow, follow and unfollow
                // set the tag, so until queryFollow answers the tag is null and a tap does
                // nothing.
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    if (tag.equals(1)) {
                        unfollow();
                    } else {
                        follow();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Swaps the toolbar icons and title between the expanded header and the collapsed bar.
     */
    private void initView() {
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {

            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == State.EXPANDED) {
                    // The collapsing toolbar's own title is cleared in every state, so the name
                    // appears only through tvTitle.
                    collapsingToolbarLayout.setTitle("");

                    ibLeft.setImageResource(R.drawable.back_white_selector);
                    tvTitle.setVisibility(View.GONE);
                    ibRight.setImageResource(R.drawable.report_white_selector);
                } else if (state == State.COLLAPSED) {
                    collapsingToolbarLayout.setTitle("");

                    ibLeft.setImageResource(R.drawable.back_black_selector);
                    tvTitle.setVisibility(View.VISIBLE);
                    // setUserDetail sets name. If the bar collapses before it arrives, tvTitle is
                    // shown with no text.
                    if (!TextUtils.isEmpty(name)) {
                        tvTitle.setText(name);
                        tvTitle.setTextColor(getResources().getColor(R.color.text_color_dark_1st));
                    }
                    ibRight.setImageResource(R.drawable.report_black_selector);
                } else {
                    collapsingToolbarLayout.setTitle("");
                }
            }
        });
    }

    /**
     * Reads the viewed user from the intent. With a user extra, the details, follow state and
     * statuses load at once. With only an id, loadUserDetail fetches the user first and then runs
     * the same steps.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            // The handler must exist before any loadData call, because queryPraise posts to it. It
            // uses this thread's looper, which is the main one during onPostCreate.
            msgHandler = new MsgHandler(this, Looper.myLooper());

            avUser = intent.getParcelableExtra("user");
            if (avUser == null) {
                oppositeId = intent.getStringExtra("id");
                loadUserDetail(oppositeId);
            } else {
                oppositeId = avUser.getObjectId();
                avatar = intent.getStringExtra("avatar");
                AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
                setUserDetail(avUserDetail);

                // queryFollow and loadData both read avUser, which is already set on this path.
                queryFollow();

                loadData(AppConstants.LOAD_TYPE.REFRESH);
            }

            AVUser avCurrentUser = AVUser.getCurrentUser();
            // oppositeId is known on both paths at this point, even while the user is still being
            // fetched.
            if (avCurrentUser != null && !TextUtils.isEmpty(oppositeId)
                    && TextUtils.equals(oppositeId, avCurrentUser.getObjectId())) {
                // 判断是否是自己，是则不显示发消息按钮
                llBottom.setVisibility(View.INVISIBLE);
            }
            // Runs on both paths, alongside the profile loads.
            queryForbid();
        }
    }

    /**
     * Looks up the current user's black-list row for the viewed user, so the report menu offers
     * unblocking when it exists.
     */
    private void queryForbid() {
        AVUser avCurrentUser = AVUser.getCurrentUser();
        if (avCurrentUser != null && !TextUtils.isEmpty(oppositeId)) {
            AVQuery<AVObject> avQuery = new AVQuery<>(ConversationBlackList.CLASS_NAME);
            avQuery.whereEqualTo(ConversationBlackList.CREATER, avCurrentUser);
            avQuery.whereEqualTo(ConversationBlackList.USER_ID, oppositeId);
            // Any error, including finding no matching row, leaves blackListId unchanged.
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    if (e == null && avObject != null) {
                        blackListId = avObject.getObjectId();
                    }
                }
            });
        }
    }

    /**
     * Fetches the user by id with the detail pointer included, so setUserDetail can read the
     * detail fields. The progress dialog shown here stays up on success and is dismissed when the
     * status load ends.
     */
    private void loadUserDetail(String id) {
        AVQuery<AVUser> avQuery = AVUser.getQuery();
        avQuery.include(_User.DETAIL);
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }

        showProgressDialog(R.string.tip_loading);
        avQuery.getInBackground(id, new GetCallback<AVUser>() {
            @Override
            public void done(AVUser avObject, AVException e) {
                if (e == null && avObject != null) {
                    avUser = avObject;

                    // No avatar extra was passed on this path, so the avatar comes from the
                    // detail's avatar file.
                    AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
                    if (avUserDetail != null) {
                        AVFile avFile = avUserDetail.getAVFile(UserDetail.AVATAR);
                        if (avFile != null) {
                            avatar = avFile.getUrl();
                        }
                    }

                    setUserDetail(avUserDetail);

                    queryFollow();

                    loadData(AppConstants.LOAD_TYPE.REFRESH);
                } else {
                    // On failure no status load starts and the header keeps its layout defaults.
                    dismissProgressDialog();

                    ToastUtil.showWrongToast(PersonalActivity.this.mContext, //
                            R.string.tip_load_fail);
                }
            }
        });
    }

    @BindView(R.id.ivAvatar)
    ImageView ivAvatar;
    @BindView(R.id.ivGender)
    ImageView ivGender;
    @BindView(R.id.tvName)
    TextView tvName;
    @BindView(R.id.ivIdentity)
    ImageView ivIdentity;
    @BindView(R.id.ivGod)
    ImageView ivGod;
    @BindView(R.id.ivRealPerson)
    ImageView ivRealPerson;
    @BindView(R.id.tvFollow)
    CenterDrawableTextView tvFollow;
    @BindView(R.id.tvIntro)
    TextView tvIntro;
    @BindView(R.id.tvAge)
    TextView tvAge;
    @BindView(R.id.tvConstellation)
    TextView tvConstellation;
    @BindView(R.id.tvArea)
    TextView tvArea;

    /**
     * Display name of the viewed user; the collapsed toolbar also uses it.
     */
    private String name;

    /**
     * Fills the header from the detail object. A field that is empty on the server leaves that
     * view with its layout default. Nothing happens when the detail is null.
     */
    private void setUserDetail(AVObject avUserDetail) {
        if (avUserDetail != null) {
            if (!TextUtils.isEmpty(avatar)) {
                GlideHelper.showAvatar(getApplicationContext(), avatar, ivAvatar);
            }

            String gender = avUserDetail.getString(UserDetail.GENDER);
            // Only the exact values female and male set a gender icon; any other value leaves the
            // icon as it is.
            if ("female".equals(gender)) {
                ivGender.setImageResource(R.drawable.sex_famale);
            } else if ("male".equals(gender)) {
                ivGender.setImageResource(R.drawable.sex_male);
            }

            name = avUserDetail.getString(UserDetail.NAME);
            if (!TextUtils.isEmpty(name)) {
                tvName.setText(name);
            }

            showAuthLevel(avUser);

            String brief = avUserDetail.getString(UserDetail.BRIEF);
            if (!TextUtils.isEmpty(brief)) {
                tvIntro.setText(brief);
            }

            // Both the age and the sign come from the birthday, so without a birthday neither is
            // shown.
            Date birthDate = avUserDetail.getDate(UserDetail.BIRTHDAY);
            if (birthDate != null) {
                int age = TimeUtil.getAge(birthDate);
                tvAge.setText(String.valueOf(age));

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(birthDate.getTime());
                // Calendar.MONTH is zero-based, so January is 0. getConstellation indexes its
                // arrays by this value.
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                String constellation = getConstellation(month, day);
                if (!TextUtils.isEmpty(constellation)) {
                    tvConstellation.setText(constellation);
                }
            }

            String address = avUserDetail.getString(UserDetail.ADDRESS);
            if (!TextUtils.isEmpty(address)) {
                tvArea.setText(address);
            }
        }
    }

    /**
     * The badges follow AUTH_LEVEL: 1 shows ivIdentity, 2 shows ivGod, 3 shows both, and any other
     * value hides both. The ivRealPerson badge depends only on PERSON_AUTH_CODE.
     */
    private void showAuthLevel(AVUser avUser) {
        int authLevel = avUser.getInt(_User.AUTH_LEVEL);
        if (authLevel == 1) {// 实名认证
            ivIdentity.setVisibility(View.VISIBLE);
            ivGod.setVisibility(View.GONE);
        } else if (authLevel == 2) {// 土豪认证
            ivIdentity.setVisibility(View.GONE);
            ivGod.setVisibility(View.VISIBLE);
        } else if (authLevel == 3) {// 既实名又土豪
            ivIdentity.setVisibility(View.VISIBLE);
            ivGod.setVisibility(View.VISIBLE);
        } else {
            ivIdentity.setVisibility(View.GONE);
            ivGod.setVisibility(View.GONE);
        }

        boolean isRealAuth = avUser.getBoolean(_User.PERSON_AUTH_CODE);
        if (isRealAuth) {
            ivRealPerson.setVisibility(View.VISIBLE);
        } else {
            ivRealPerson.setVisibility(View.GONE);
        }
    }

    /**
     * Picks a sign name by month. constellation_day holds one cutoff day per month, and a day past
     * the cutoff belongs to the next month's entry, with December wrapping to entry 0. For
     * example, month 11 with a day past its cutoff returns constellationName[0], while a day on or
     * before the cutoff returns constellationName[11].
     */
    private String getConstellation(int month, int day) {
        String[] constellationName = getResources().getStringArray(R.array.constellation_name);
        int[] constellationDay = getResources().getIntArray(R.array.constellation_day);

        int result;
        if (day > constellationDay[month]) {
            if (month < 11) {
                result = month + 1;
            } else {
                result = 0;
            }
        } else {
            result = month;
        }
        return constellationName[result];
    }

    /**
     * Row views are bound once per inflated row and kept in the row's tag for reuse.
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
     * Adapter over its own copy of the status list, so later changes to dataList reach it only
     * through setData or addData. Every row shows the viewed user's header, since all listed
     * statuses belong to that user.
     */
    private class DataAdapter extends BaseAdapter {

        private List<AVObject> items = new ArrayList<>();

        private BaseActivity activity;

        /**
         * Detail of the viewed user, shared by every row's header.
         */
        private AVObject avUserDetail;

        DataAdapter(BaseActivity activity, List<AVObject> items) {
            this.activity = activity;
            this.items.addAll(items);
        }

        void setAvUserDetail(AVObject avUserDetail) {
            this.avUserDetail = avUserDetail;
        }

        public void setData(List<AVObject> items) {
            this.items.clear();
            this.items.addAll(items);
        }

        void addData(List<AVObject> items) {
            this.items.addAll(items);
        }

        /**
         * Positions index the adapter's own list, and the caller must call notifyDataSetChanged
         * afterwards.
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
            // All rows report id 0, so rows cannot be told apart by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows inflate the layout and store a holder, while recycled rows reuse theirs.
            // Each bind must therefore overwrite every view it touches.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity)
                        .inflate(R.layout.personal_list_item, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AVObject avUserStatus = getItem(position);

            // The header badges come from the outer avUser, not from the status.
            showAuthLevel(avUser, holder);

            showUserDetail(avUserDetail, activity, holder);

            // Distance runs from the status location to the device location held by DataUtil, and
            // DistanceConvertUtil formats it. It is blank when either point is missing.
            AVGeoPoint avGeoPoint = avUserStatus.getAVGeoPoint(UserStatus.GEO);
            LatLng me = DataUtil.getInstance().getLatLng();
            if (avGeoPoint != null && me != null) {
                double distance = DistanceUtil.getDistance(
                        new LatLng(avGeoPoint.getLatitude(), avGeoPoint.getLongitude()), me);
                String strDistance = DistanceConvertUtil.getDistanceInKm(activity, distance);
                holder.tvDistance.setText(strDistance);
            } else {
                holder.tvDistance.setText("");
            }

            // The status text goes through showContent, which keeps the expand state in the view's
            // tag.
            showContent(avUserStatus.getString(UserStatus.CONTENT), holder.expandableTextView);

            showImages(avUserStatus, holder);

            showPraise(avUserStatus, activity, holder.tvLike);

            Date createDate = avUserStatus.getCreatedAt();
            if (createDate != null) {
                // Relative time text from TimeUtil; it is blank when TimeUtil returns an empty
                // string.
                String strTime = TimeUtil.convertTime(createDate.getTime());
                if (!TextUtils.isEmpty(strTime)) {
                    holder.tvTime.setText(strTime);
                } else {
                    holder.tvTime.setText("");
                }
            }

            // The position is captured for the delete action and refers to this bind.
            showPopupWindow(avUserStatus, activity, holder.ivReport, position);

            return convertView;
        }
    }

    /**
     * Used for a refresh. It creates the adapter if none exists; otherwise it replaces the
     * adapter's rows with items.
     */
    private void setAdapter(List<AVObject> items) {
        AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
        if (dataAdapter == null) {
            dataAdapter = new DataAdapter(this, items);
            dataAdapter.setAvUserDetail(avUserDetail);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.setData(items);
            dataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Used for a later page. It creates the adapter if none exists; otherwise it appends items to
     * the adapter's rows.
     */
    private void notifyAdapter(List<AVObject> items) {
        AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
        if (dataAdapter == null) {
            dataAdapter = new DataAdapter(this, items);
            dataAdapter.setAvUserDetail(avUserDetail);
            listView.setAdapter(dataAdapter);
        } else {
            dataAdapter.addData(items);
            dataAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Queries one page of the viewed user's statuses and hands a non-empty page to queryPraise,
     * which ends the load through MsgHandler.
     */
    private void loadData(final int loadType) {
        showProgressDialog(R.string.tip_loading);

        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
            skip = 0;
        }

        AVQuery<AVObject> avQuery;
        // When the viewed user has an invitation code, only normal, merchant and push statuses are
        // listed, and push statuses only with STATE 0. Without a code, statuses of every category
        // are listed.
        String invitationCode = avUser.getString(_User.INVITATION_CODE);
        if (!TextUtils.isEmpty(invitationCode)) {
            AVQuery<AVObject> normalQuery = new AVQuery<>(UserStatus.CLASS_NAME);
            normalQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.NORMAL);
            AVQuery<AVObject> merchantQuery = new AVQuery<>(UserStatus.CLASS_NAME);
            merchantQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.MERCHANT);
            AVQuery<AVObject> pushQuery = new AVQuery<>(UserStatus.CLASS_NAME);
            pushQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.PUSH);
            pushQuery.whereEqualTo(UserStatus.STATE, 0);
            avQuery = AVQuery.or(Arrays.asList(normalQuery, merchantQuery, pushQuery));
        } else {
            avQuery = new AVQuery<>(UserStatus.CLASS_NAME);
        }
        avQuery.whereEqualTo(UserStatus.CREATER, avUser);
        // ACTIVE 0 leaves out statuses deleted through deleteAVObject, which sets ACTIVE to 1.
        avQuery.whereEqualTo(UserStatus.ACTIVE, 0);
        avQuery.orderByDescending("createdAt");
        // Newest first, one page of AppConstants.LIMIT rows starting at skip.
        avQuery.limit(AppConstants.LIMIT);
        avQuery.skip(skip);
        // Includes the image files with each status, for showImages.
        avQuery.include(UserStatus.IMAGES);
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }

        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    if (list != null && !list.isEmpty()) {
                        // 查询赞
                        queryPraise(list, loadType);
                    } else {
                        // An empty page ends the load here, and only a refresh reports it to the
                        // user.
                        dismissProgressDialog();

                        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                            // 空列表
                            ToastUtil.showWrongToast(PersonalActivity.this.mContext, //
                                    R.string.empty_result);
                        }
                    }
                } else {
                    dismissProgressDialog();

                    ToastUtil.showWrongToast(PersonalActivity.this.mContext, //
                            R.string.tip_load_fail);
                }
            }
        });
    }

    private void showDialogForDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.circle_array, (dialogInterface, which) -> deleteAVObject(position));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void deleteAVObject(final int position) {
        final AVObject avObject = dataAdapter.getItem(position);
        if (avObject != null) {
            // 逻辑删除
            avObject.put(UserStatus.ACTIVE, 1);
            // 从云端删除时 不保存此数据
            final boolean isPraise = avObject.getBoolean(UserStatus.IS_PRAISE);
            avObject.remove(UserStatus.IS_PRAISE);

            showProgressDialog(R.string.tip_deleting);
            avObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    dismissProgressDialog();
                    if (e == null) {
                        dataAdapter.removeItem(position);
                        dataAdapter.notifyDataSetChanged();

                        ToastUtil.showSquareToast(PersonalActivity.this.mContext, //
                                R.string.tip_delete_success);
                    } else {
                        avObject.put(UserStatus.IS_PRAISE, isPraise);

                        ToastUtil.showWrongToast(PersonalActivity.this.mContext, //
                                R.string.tip_delete_fail);
                    }
                }
            });
        }
    }

    /**
     * Walks the page one status at a time. Each step removes the head of the list, looks up the
     * current user's StatusLikes row for that status, records the result and recurses from the
     * callback. This empties the list passed in. The statuses enter dataList in query order
     * because each lookup starts only after the previous one ends.
     */
    private void queryPraise(List<AVObject> avObjectList, final int loadType) {
        if (avObjectList != null && !avObjectList.isEmpty()) {
            final AVObject avUserStatus = avObjectList.remove(0);

            AVUser avCurrentUser = AVUser.getCurrentUser();
            AVQuery<AVObject> avQuery = new AVQuery<>(StatusLikes.CLASS_NAME);
            avQuery.whereEqualTo(StatusLikes.USER, avCurrentUser);
            avQuery.whereEqualTo(StatusLikes.STATUS, avUserStatus);

            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // Any error, including finding no row, counts as not liked. The flag is only
                    // put on the local object. The like id, or null, is stored for the row's
                    // key_id tag.
                    avUserStatus.put(UserStatus.IS_PRAISE, e == null && avObject != null);
                    statusLikesIds.put(avUserStatus.getObjectId(), e == null && avObject != null ? avObject.getObjectId() : null);
                    dataList.add(avUserStatus);

                    queryPraise(avObjectList, loadType);
                }
            });

            // Posted once for each status looked up.
            msgHandler.sendEmptyMessage(MSG_RUNNING);
        } else {
            // The empty list ends the walk, so MSG_COMPLETE is posted with the load type in arg1.
            Message msg = new Message();
            msg.what = MSG_COMPLETE;
            msg.arg1 = loadType;
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a closed screen alive, and ignores
     * messages once the activity is gone or finishing.
     */
    private static class MsgHandler extends Handler {
        private WeakReference<PersonalActivity> wr;

        MsgHandler(PersonalActivity instance, Looper looper) {
            super(looper);
            wr = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PersonalActivity theInstance = wr.get();
            if (theInstance == null || theInstance.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case MSG_COMPLETE:
                    // A refresh replaces the rows with dataList; any other load type appends
                    // dataList.
                    if (AppConstants.LOAD_TYPE.REFRESH == msg.arg1) {
                        theInstance.setAdapter(theInstance.dataList);
                    } else {
                        theInstance.notifyAdapter(theInstance.dataList);
                    }

                    // Closes the progress dialog shown by loadData or loadUserDetail.
                    theInstance.dismissProgressDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the follow button from whether the current user already follows the viewed user. On
     * error the tag stays unset, so taps on the follow button are ignored.
     */
    private void queryFollow() {
        if (avUser != null) {
            AVUser avCurrentUser = AVUser.getCurrentUser();
            if (avCurrentUser != null) {
                // followeeQuery lists the users the current user follows, and the followee filter
                // narrows the result to the viewed user.
                AVQuery<AVUser> avQuery = AVUser.followeeQuery(avCurrentUser.getObjectId(),
                        AVUser.class);
                avQuery.whereEqualTo("followee", avUser);
                avQuery.getFirstInBackground(new GetCallback<AVUser>() {
                    @Override
                    public void done(AVUser avFollowee, AVException e) {
                        if (e == null) {
                            if (avFollowee != null) {
                                tvFollow.setTag(1);
                                tvFollow.setText(R.string.concerned);
                                tvFollow.setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.transparent, 0, 0, 0);
                            } else {
                                tvFollow.setTag(0);
                                tvFollow.setText(R.string.concern);
                                tvFollow.setCompoundDrawablesWithIntrinsicBounds(
                                        R.drawable.plus_blue, 0, 0, 0);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Follows the viewed user and switches the button to the followed state on success.
     */
    private void follow() {
        AVUser avCurrentUser = AVUser.getCurrentUser();
        if (avCurrentUser != null && avUser != null) {
            avCurrentUser.followInBackground(avUser.getObjectId(), new FollowCallback() {
                @Override
                public void done(AVObject object, AVException e) {
                    if (e == null) {
                        tvFollow.setTag(1);
                        tvFollow.setText(R.string.concerned);
                        tvFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.transparent, 0, 0, 0);

                        isUserChangeFollow = true;

                        ToastUtil.showSquareToast(PersonalActivity.this.mContext, //
                                R.string.follow_success);
                    } else {
                        // Error code 137 shows the already-followed tip and sets the tag to 1, so
                        // the next tap unfollows; the text and icon stay unchanged.
                        if(e.getCode() == 137){
                            tvFollow.setTag(1);
                            ToastUtil.showWrongToast(PersonalActivity.this.mContext, //
                                    R.string.already_followed);
                        }else{
                            ToastUtil.showWrongToast(PersonalActivity.this.mContext, //
                                    R.string.follow_fail);
                        }
                    }
                }
            });
        }
    }

    /**
     * Unfollows the viewed user and switches the button back on success. On failure the button
     * keeps its state.
     */
    private void unfollow() {
        AVUser avCurrentUser = AVUser.getCurrentUser();
        if (avCurrentUser != null && avUser != null) {
            avCurrentUser.unfollowInBackground(avUser.getObjectId(), new FollowCallback() {
                @Override
                public void done(AVObject object, AVException e) {
                    if (e == null) {
                        tvFollow.setTag(0);
                        tvFollow.setText(R.string.concern);
                        tvFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_blue, 0, 0, 0);

                        isUserChangeFollow = true;

                        ToastUtil.showSquareToast(PersonalActivity.this.mContext, //
                                R.string.unfollow_success);
                    } else {
                        ToastUtil.showWrongToast(PersonalActivity.this.mContext, //
                                R.string.unfollow_fail);
                    }
                }
            });
        }
    }

    /**
     * Opens the bottom menu built from personal_report. blackListId is captured now, so a block or
     * unblock that finishes later is seen only by the next opening.
     */
    private void showPopBottom(String blackListId) {
        PopBottomWindow.Builder builder = new PopBottomWindow.Builder(this);

        builder.setItems(R.array.personal_report,
                (view, position) -> doWhichClick(position, blackListId));

        PopBottomWindow popBottomWindow = builder.create();
        popBottomWindow.showAtLocation(getWindow().getDecorView(),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * The first entry reports the user; the second blocks chat with them, or unblocks it when a
     * black-list row exists. Other positions do nothing.
     */
    private void doWhichClick(int position, String blackListId) {
        switch (position) {
            case 0:
                saveReportInfo(oppositeId, this);
                break;
            case 1:
                if (TextUtils.isEmpty(blackListId)) {
                    executeForbid();
                } else {
                    cancelForbid();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Blocks chat by saving a ConversationBlackList row with the current user as creator and the
     * viewed user's id. On failure nothing changes and no tip shows.
     */
    private void executeForbid() {
        if (!TextUtils.isEmpty(oppositeId)) {
            AVObject avObject = new AVObject(ConversationBlackList.CLASS_NAME);

            AVUser avCurrentUser = AVUser.getCurrentUser();
            avObject.put(ConversationBlackList.CREATER, avCurrentUser);
            avObject.put(ConversationBlackList.USER_ID, oppositeId);

            avObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (e == null) {
                        // Keeping the id lets the next menu offer unblocking and lets cancelForbid
                        // delete this row.
                        blackListId = avObject.getObjectId();

                        ToastUtil.showSquareToast(PersonalActivity.this.mContext, //
                                R.string.tip_execute_forbid_success);
                    }
                }
            });
        }
    }

    /**
     * Unblocks by deleting the row with a cloud query built from delete_from_cloud_format, the
     * class name and the row id. Clearing blackListId on success makes the menu offer blocking
     * again.
     */
    private void cancelForbid() {
        if (!TextUtils.isEmpty(blackListId)) {
            String sql = getString(R.string.delete_from_cloud_format, ConversationBlackList.CLASS_NAME, blackListId);
            AVQuery.doCloudQueryInBackground(sql, new CloudQueryCallback<AVCloudQueryResult>() {
                @Override
                public void done(AVCloudQueryResult avCloudQueryResult, AVException e) {
                    if (e == null) {
                        blackListId = null;

                        ToastUtil.showSquareToast(PersonalActivity.this.mContext, //
                                R.string.tip_cancel_forbid_success);
                    }
                }
            });
        }
    }

    /**
     * Reports the viewed user with a ReportInfo row of type USER, pointing to the user through a
     * reference built from the id alone. Only success gives feedback, and nothing here stops the
     * same user from being reported again.
     */
    private void saveReportInfo(String userId, final Activity activity) {
        AVObject avObject = new AVObject(ReportInfo.CLASS_NAME);

        AVUser avCurrentUser = AVUser.getCurrentUser();
        avObject.put(ReportInfo.CREATER, avCurrentUser);
        avObject.put(ReportInfo.TYPE, AppConstants.REPORT_TYPE.USER);

        AVObject avReportedUser = AVUser.createWithoutData(_User.CLASS_NAME, userId);
        avObject.put(ReportInfo.USER, avReportedUser);

        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (e == null) {
                    ToastUtil.showSquareToast(activity, R.string.tip_report_success);
                }
            }
        });
    }

    /**
     * Fills a row header from the viewed user's detail. With no detail, the avatar, gender, name
     * and age are cleared. With a detail, an unknown gender clears the icon, while a missing name,
     * avatar or birthday leaves that view untouched.
     */
    private void showUserDetail(AVObject avUserDetail, Context context, ViewHolder holder) {
        if (avUserDetail == null) {
            GlideHelper.clear(context, holder.ivAvatar);

            holder.ivGender.setImageResource(0);

            holder.tvName.setText("");

            holder.tvAge.setText("");
        } else {
            if (!TextUtils.isEmpty(avatar)) {
                GlideHelper.showAvatar(context, avatar, holder.ivAvatar);
            }

            String gender = avUserDetail.getString(UserDetail.GENDER);
            if ("female".equals(gender)) {
                holder.ivGender.setImageResource(R.drawable.sex_famale);
            } else if ("male".equals(gender)) {
                holder.ivGender.setImageResource(R.drawable.sex_male);
            } else {
                holder.ivGender.setImageResource(0);
            }

            String name = avUserDetail.getString(UserDetail.NAME);
            if (!TextUtils.isEmpty(name)) {
                holder.tvName.setText(name);
            }

            Date birthDate = avUserDetail.getDate(UserDetail.BIRTHDAY);
            if (birthDate != null) {
                int age = TimeUtil.getAge(birthDate);
                // The top header shows the bare number, while rows format the age through
                // age_format.
                holder.tvAge.setText(context.getString(R.string.age_format, age));
            }
        }
    }

    /**
     * Same rules as showAuthLevel(AVUser), applied to a list row's header.
     */
    private void showAuthLevel(AVUser avUser, ViewHolder holder) {
        int authLevel = avUser.getInt(_User.AUTH_LEVEL);
        if (authLevel == 1) {// 实名认证
            holder.ivIdentity.setVisibility(View.VISIBLE);
            holder.ivGod.setVisibility(View.GONE);
        } else if (authLevel == 2) {// 土豪认证
            holder.ivIdentity.setVisibility(View.GONE);
            holder.ivGod.setVisibility(View.VISIBLE);
        } else if (authLevel == 3) {// 既实名又土豪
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
     * The view's tag keeps the last expand state the listener reported: null after expanding, a
     * marker object after collapsing. Whether the tag is null is passed to setText with the
     * content, and the listener is replaced on each bind.
     */
    private void showContent(String content, ExpandableTextView expandableTextView) {
        Object tag = expandableTextView.getTag();
        expandableTextView.setText(content, tag == null);
        expandableTextView.setOnExpandStateChangeListener(isExpanded -> {
            expandableTextView.setTag(isExpanded ? null : new Object());
        });
    }

    private void showImages(AVObject avUserStatus, ViewHolder holder) {
        List<AVFile> avFiles = avUserStatus.getList(UserStatus.IMAGES);
        holder.llImage.setImages(avFiles);
    }

    /**
     * Binds the like button from the status object: color and icon from IS_PRAISE, count from
     * PRAISE. Three tags carry per-row state for the click handlers: key_count holds the shown
     * count, key_state is non-null when liked, and key_id holds the StatusLikes row id. increment
     * and decrement write back to the status object and statusLikesIds, so a recycled row rebinds
     * to the latest state.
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

        // 首先将赞数量设置给TextView
        tvLike.setTag(R.id.key_count, praise);
        // 是否赞过 标记
        tvLike.setTag(R.id.key_state, isPraise ? new Object() : null);
        tvLike.setTag(R.id.key_id, statusLikesIds.get(avUserStatus.getObjectId()));

        // A null key_state likes and a non-null one unlikes; logged-out users go to LoginActivity
        // instead.
        tvLike.setOnClickListener(v -> {
            AVUser avCurrentUser = AVUser.getCurrentUser();
            if (avCurrentUser == null) {
                Intent intent = new Intent();
                intent.setClass(context, LoginActivity.class);
                context.startActivity(intent);
            } else {
                Object tag = v.getTag(R.id.key_state);
                if (tag == null) {
                    praise(avUserStatus, context, tvLike);
                } else {
                    dispraise(avUserStatus, context, tvLike);
                }
            }
        });
    }

    /**
     * Likes by saving a StatusLikes row that links the current user to a reference built from the
     * status id. The count and button change only after the save succeeds, and a failed save
     * changes nothing.
     */
    private void praise(final AVObject avUserStatus, final Context context, final TextView tvLike) {
        AVUser avCurrentUser = AVUser.getCurrentUser();

        final AVObject avStatusLikes = new AVObject(StatusLikes.CLASS_NAME);
        avStatusLikes.put(StatusLikes.USER, avCurrentUser);

        AVObject avObject = AVObject.createWithoutData(UserStatus.CLASS_NAME, //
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
     * For example, a key_count of 5 becomes 6, is shown on the button and is put into the status's
     * PRAISE field. put changes only the local object, which keeps the shown count when the row is
     * bound again.
     */
    private void increment(AVObject avUserStatus, final AVObject avStatusLikes,
                           final Context context, final TextView tvLike) {
        // 首先保存点赞关联id
        tvLike.setTag(R.id.key_id, avStatusLikes.getObjectId());
        statusLikesIds.put(avUserStatus.getObjectId(), avStatusLikes.getObjectId());

        // 然后将赞数量递增
        Object tagCount = tvLike.getTag(R.id.key_count);
        if (tagCount != null && tagCount instanceof Integer) {
            int count = (Integer) tagCount + 1;
            tvLike.setTag(R.id.key_count, count);
            tvLike.setText(String.valueOf(count));
            avUserStatus.put(UserStatus.PRAISE, count);
        }

        // 标记已赞过
        tvLike.setTag(R.id.key_state, new Object());
        tvLike.setTextColor(context.getResources().getColor(R.color.color_orange));
        tvLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.like_orange);

        avUserStatus.put(UserStatus.IS_PRAISE, true);
    }

    private void dispraise(final AVObject avUserStatus, final Context context,
                           final TextView tvLike) {
        // Undoing a like needs the StatusLikes object id in key_id, set on bind from the lookup at
        // load and by increment. Without that id, nothing happens.
        Object tagId = tvLike.getTag(R.id.key_id);
        if (tagId != null && tagId instanceof String) {
            // Deletes the like row by a cloud query built from delete_from_cloud_format. The count
            // and button change only after the query succeeds.
            String sql = context.getString(R.string.delete_from_cloud_format, //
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
     * Lowers the shown count by one and never below 0: 3 becomes 2 and 0 stays 0. The status
     * object and the button state follow. key_id is left as it is, and increment sets a new one on
     * the next like.
     */
    private void decrement(AVObject avUserStatus, Context context, TextView tvLike) {
        // 减少赞的数量
        Object tagCount = tvLike.getTag(R.id.key_count);
        // Without an Integer count tag the whole update is skipped, including the switch to the
        // unliked state.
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
            avUserStatus.put(UserStatus.PRAISE, count);

            // 标记为未赞
            tvLike.setTag(R.id.key_state, null);
            tvLike.setTextColor(context.getResources().getColor(R.color.text_color_grey));
            tvLike.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.like_grey);

            avUserStatus.put(UserStatus.IS_PRAISE, false);
        }
    }

    /**
     * Binds the row's report button. It opens a popup that offers reporting and, on the viewer's
     * own profile, deleting.
     */
    private void showPopupWindow(AVObject avUserStatus, final BaseActivity activity,
                                 final ImageView ivReport, final int position) {
        // Reset from reportedIds on each bind, so a recycled row carries the state of the status
        // it now shows.
        ivReport.setTag(reportedIds.contains(avUserStatus.getObjectId()) ? new Object() : null);
        ivReport.setOnClickListener(v -> {
            AVUser avCurrentUser = AVUser.getCurrentUser();
            if (avCurrentUser == null) {
                Intent intent = new Intent();
                intent.setClass(activity, LoginActivity.class);
                activity.startActivity(intent);
            } else {
                // A non-null tag means this row's status was already reported in this session; the
                // tag is set by saveReportInfo on success and on each bind of a reported status. A
                // repeat tap shows a tip instead of the menu.
                Object tag = ivReport.getTag();
                if (tag == null) {
                    ReportPopWindow reportPopWindow = new ReportPopWindow(activity);
                    reportPopWindow.setOnReportClickListener(view -> {

                        ReportBottomWindow.Builder builder = new ReportBottomWindow.Builder(activity);
                        // Confirming in the bottom window saves a report for this row's status and
                        // marks this row's button.
                        builder.setOnConfirmClickListener(vw -> saveReportInfo(avUserStatus, activity, ivReport));

                        ReportBottomWindow reportBottomWindow = builder.create();
                        reportBottomWindow.showAtLocation(activity.getWindow().getDecorView(),
                                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    });
                    // Delete is offered only when the viewed user is the current user.
                    if (showDelete(avCurrentUser)) {
                        reportPopWindow.setOnDeleteClickListener(vi -> showDialogForDelete(activity, position));
                    }
                    reportPopWindow.show(v);
                } else {
                    ToastUtil.showWrongToast(activity, R.string.tip_report_already);
                }
            }
        });
    }

    /**
     * Reports one status by a reference to its id. On success, the report button's tag and the
     * reported ids block a second report of the same status.
     */
    private void saveReportInfo(AVObject avUserStatus, final Activity activity, ImageView ivReport) {
        AVObject avObject = new AVObject(ReportInfo.CLASS_NAME);

        AVUser avCurrentUser = AVUser.getCurrentUser();
        avObject.put(ReportInfo.CREATER, avCurrentUser);
        avObject.put(ReportInfo.TYPE, AppConstants.REPORT_TYPE.STATUS);
        avObject.put(ReportInfo.STATUS, //
                AVObject.createWithoutData(UserStatus.CLASS_NAME, avUserStatus.getObjectId()));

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
     * True only when the current user's object id equals oppositeId.
     */
    private boolean showDelete(AVUser avCurrentUser) {
        return avCurrentUser != null && TextUtils.equals(oppositeId, avCurrentUser.getObjectId());
    }

    /**
     * Asks for confirmation; cancel just closes the dialog.
     */
    private void showDialogForDelete(BaseActivity activity, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.tip_delete_circle_status);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, (dialogInterface, which) -> deleteAVObject(activity, position));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes a status logically by saving ACTIVE as 1, which loadData's ACTIVE 0 filter then
     * leaves out. IS_PRAISE is put back if the save fails, so the row keeps its like state. On
     * success the row at position is removed from the adapter.
     */
    private void deleteAVObject(final BaseActivity activity, final int position) {
        final AVObject avObject = dataAdapter.getItem(position);

        if (avObject != null) {
            // 逻辑删除
            avObject.put(UserStatus.ACTIVE, 1);
            // 从云端删除时 不保存此数据
            final boolean isPraise = avObject.getBoolean(UserStatus.IS_PRAISE);
            avObject.remove(UserStatus.IS_PRAISE);

            activity.showProgressDialog(R.string.tip_deleting);
            avObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    // The progress dialog is shown and dismissed through the passed activity.
                    activity.dismissProgressDialog();
                    if (e == null) {
                        dataAdapter.removeItem(position);
                        dataAdapter.notifyDataSetChanged();

                        ToastUtil.showSquareToast(activity, //
                                R.string.tip_delete_success);
                    } else {
                        avObject.put(UserStatus.IS_PRAISE, isPraise);

                        ToastUtil.showWrongToast(activity, //
                                R.string.tip_delete_fail);
                    }
                }
            });
        }
    }
}
