/*
 * Shows the signed-in user's profile screen with avatar, name, intro, auth level and counts of
 * followees, followers and active circles, and opens the related screens on click. loadData starts
 * independent background queries, and each callback writes straight into its bound view. EventBus
 * events, delivered on the main thread, re-run all or part of those loads, or reset the views on
 * logout. businessApplyState and isRunning are shared between the callback in queryBusinessApply
 * and the merchant-zone click, which does nothing while that query is pending. Each handled click
 * except settings sends a signed-out user to LoginActivity.
 */
package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVCallback;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.GetCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseFragment;
import io.stefan.tata.po.BusinessApply;
import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.po._User;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.ui.vicinity.PersonalActivity;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.GlideHelper;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.BusinessApplyEvent;
import io.stefan.tata.util.event.CreateAccountEvent;
import io.stefan.tata.util.event.FolloweeChangeEvent;
import io.stefan.tata.util.event.IdentityAuthEvent;
import io.stefan.tata.util.event.LoginEvent;
import io.stefan.tata.util.event.LogoutEvent;
import io.stefan.tata.util.event.UpdateUserDetailEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends BaseFragment {

    @BindView(R.id.ivAvatar)
    ImageView ivAvatar;
    @BindView(R.id.tvLevel)
    TextView tvLevel;
    @BindView(R.id.tvName)
    TextView tvName;
    @BindView(R.id.tvFollowMe)
    TextView tvFollowMe;
    @BindView(R.id.tvMyCircleNum)
    TextView tvMyCircleNum;
    @BindView(R.id.tvMyFollow)
    TextView tvMyFollow;
    @BindView(R.id.tvIntro)
    TextView tvIntro;

    /**
     * Holds the STATE read by queryBusinessApply. It stays -1 until a matching row is found, and
     * logout sets it back to -1.
     */
    private int businessApplyState = -1;
    /**
     * Starts true, so merchant-zone clicks are ignored until the first queryBusinessApply callback
     * sets it false. It is set true again on BusinessApplyEvent, and it stays true while no user
     * is signed in, since no query is started then.
     */
    private boolean isRunning = true;

    public static MineFragment newInstance() {
        Bundle args = new Bundle();
        MineFragment fragment = new MineFragment();
        // The arguments Bundle is empty, so nothing is passed in through it.
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // ButterKnife binds the fields here, so they are non-null by onActivityCreated and by the
        // time any query callback fires.
        View layout = inflater.inflate(R.layout.mine_fragment, container, false);
        ButterKnife.bind(this, layout);
        bindFragment(layout);
        return layout;
    }

    /**
     * The default avatar is shown before loading, so a signed-out or failed load still has an
     * image. Subscriptions stay active until onDestroy, not just while the view exists, so a new
     * view of the same fragment does not register again.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.title_mine);
        setTitleRightButtonIcon(R.drawable.settings_selector);
        GlideHelper.showAvatar(getContext(), R.drawable.lcim_default_avatar_icon, ivAvatar);
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // getView() is null before onCreateView and after the view is destroyed. When the menu is
        // hidden the whole view is set to GONE, and it is set to VISIBLE when the menu is shown.
        if (null != getView()) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @OnClick({R.id.rlProfile, R.id.tvRight, R.id.llMyFollow,
            R.id.llFollowMe, R.id.rlMyCircle, R.id.tvMyTopic,
            R.id.tvPersonalAuth, R.id.tvMyTrend, R.id.tvMerchantZone, R.id.tvMineExtra})
    public void onClick(View v) {
        // The current user is read on every click, so a login or logout after the data loaded
        // still decides whether LoginActivity opens.
        AVUser avUser = AVUser.getCurrentUser();
        switch (v.getId()) {
            case R.id.rlProfile:
                if (null == avUser) {
                    startNextActivity(getContext(), LoginActivity.class);
                } else {
                    // If the client type is null or is neither "client" nor "merchant", the click
                    // opens nothing.
                    String clientType = avUser.getString(_User.CLIENT_TYPE);
                    if ("client".equals(clientType)) {
                        startNextActivity(getContext(), ProfileActivity.class);
                    } else if ("merchant".equals(clientType)) {
                        startNextActivity(getContext(), MerchantProfileActivity.class);
                    }
                }
                break;
            case R.id.llMyFollow:
                if (null == avUser) {
                    startNextActivity(getContext(), LoginActivity.class);
                } else {
                    startNextActivity(getContext(), FolloweeActivity.class);
                }
                break;
            case R.id.llFollowMe:
                if (null == avUser) {
                    startNextActivity(getContext(), LoginActivity.class);
                } else {
                    startNextActivity(getContext(), FollowerActivity.class);
                }
                break;
            case R.id.rlMyCircle:
                if (null == avUser) {
                    startNextActivity(getContext(), LoginActivity.class);
                } else {
                    startNextActivity(getContext(), MyCircleActivity.class);
                }
                break;
            case R.id.tvPersonalAuth:
                if (null == avUser) {
                    startNextActivity(getContext(), LoginActivity.class);
                } else {
                    startNextActivity(getContext(), PersonalAuthActivity.class);
                }
                break;
            case R.id.tvRight:
                startNextActivity(getContext(), SettingsActivity.class);
                break;
            case R.id.tvMyTopic:
                if (null == avUser) {
                    startNextActivity(getContext(), LoginActivity.class);
                } else {
                    startNextActivity(getContext(), MyTopicActivity.class);
                }
                break;
            case R.id.tvMyTrend:
                if (null == avUser) {
                    startNextActivity(getContext(), LoginActivity.class);
                } else {
                    Intent intent = new Intent();
                    // PersonalActivity gets the signed-in user's objectId under the "id" extra, so
                    // it shows that user's own trends.
                    intent.putExtra("id", avUser.getObjectId());
                    startNextActivity(getContext(), PersonalActivity.class, intent);
                }
                break;
            case R.id.tvMerchantZone:
                if (null == avUser) {
                    startNextActivity(getContext(), LoginActivity.class);
                } else if (!isRunning) {
                    // -1: no apply yet, 0: in review, 1: approved, 2: rejected
                    if (-1 == businessApplyState) {
                        Intent intent = new Intent();
                        intent.putExtra("state", businessApplyState);
                        // Only state -1 passes the state as an extra; state 1 opens the zone
                        // without extras, and any value outside -1 to 2 does nothing.
                        startNextActivity(getContext(), MerchantZoneActivity.class, intent);
                    } else if (0 == businessApplyState) {
                        ToastUtil.showSquareToast(getContext(), R.string.business_apply_in_progress);
                    } else if (1 == businessApplyState) {
                        startNextActivity(getContext(), MerchantZoneActivity.class);
                    } else if (2 == businessApplyState) {
                        ToastUtil.showWrongToast(getContext(), R.string.business_apply_being_reject);
                    }
                }
                break;
        }
    }

    /**
     * The five requests run independently and finish in no fixed order. A signed-out user is
     * skipped by the count and apply queries, because each checks the current user itself.
     */
    private void loadData() {
        loadUserDetail();
        queryFolloweeCount();
        queryFollowerCount();
        queryMyCircleCount();
        queryBusinessApply();
    }

    private void loadUserDetail() {
        DataUtil.getInstance().loadUserDetail(new AVCallback<AVUser>() {
            @Override
            protected void internalDone0(AVUser avUser, AVException e) {
                // On error or a null user, the level stays hidden or unchanged. A fragment no
                // longer attached has nothing to show it in.
                if (null == e && null != avUser && isAdded()) {
                    // The auth level is formatted through level_format. For example, level 2 gives
                    // getString(R.string.level_format, 2). The label is only made visible here,
                    // since logout hides it again.
                    int authLevel = avUser.getInt(_User.AUTH_LEVEL);
                    String strLevel = getString(R.string.level_format, authLevel);
                    tvLevel.setText(strLevel);
                    tvLevel.setVisibility(View.VISIBLE);
                    AVObject avUserDetail = avUser.getAVObject(_User.DETAIL);
                    setUserDetail(avUserDetail);
                }
            }
        });
    }

    /**
     * A null detail object leaves every view as it is. A missing avatar file or an empty URL falls
     * back to the default image, while an empty name or brief keeps the text already shown.
     */
    private void setUserDetail(AVObject avUserDetail) {
        if (null != avUserDetail) {
            AVFile avFile = avUserDetail.getAVFile(UserDetail.AVATAR);
            if (null != avFile) {
                String avatar = avFile.getUrl();
                if (!TextUtils.isEmpty(avatar)) {
                    GlideHelper.showAvatar(getContext(), avatar, ivAvatar);
                } else {
                    GlideHelper.showLocalImageResource(getContext(), R.drawable.lcim_default_avatar_icon, ivAvatar);
                }
            } else {
                GlideHelper.showLocalImageResource(getContext(), R.drawable.lcim_default_avatar_icon, ivAvatar);
            }
            String name = avUserDetail.getString(UserDetail.NAME);
            if (!TextUtils.isEmpty(name)) {
                tvName.setText(name);
            }
            String brief = avUserDetail.getString(UserDetail.BRIEF);
            if (!TextUtils.isEmpty(brief)) {
                tvIntro.setText(brief);
            }
        }
    }

    private void queryMyCircleCount() {
        AVUser avUser = AVUser.getCurrentUser();
        if (null != avUser) {
            // Counts the UserStatus rows created by this user whose ACTIVE field equals 0. On
            // error the previous count text stays.
            AVQuery<AVObject> avQuery = new AVQuery<>(UserStatus.CLASS_NAME);
            avQuery.whereEqualTo(UserStatus.CREATER, avUser);
            avQuery.whereEqualTo(UserStatus.ACTIVE, 0);
            // The cache policy and max age are applied only when AppConstants.useCache is set;
            // otherwise the query keeps the library defaults. The same pattern is used in each
            // query below.
            if (AppConstants.useCache) {
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
            }
            avQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, AVException e) {
                    if (null == e) {
                        tvMyCircleNum.setText(String.valueOf(i));
                    }
                }
            });
        }
    }

    private void queryFolloweeCount() {
        AVUser avUser = AVUser.getCurrentUser();
        if (null != avUser) {
            // The followee query is built from the user's objectId, not from the user object.
            AVQuery<AVUser> avQuery = AVUser.followeeQuery(avUser.getObjectId(), AVUser.class);
            if (AppConstants.useCache) {
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
            }
            avQuery.countInBackground(new CountCallback() {
                @Override
                public void done(int i, AVException e) {
                    if (null == e) {
                        tvMyFollow.setText(String.valueOf(i));
                    }
                }
            });
        }
    }

    private void queryFollowerCount() {
        AVUser avUser = AVUser.getCurrentUser();
        if (null != avUser) {
            // The try covers building the follower query and starting the count. Any exception is
            // only printed, so the follower count keeps its old text.
            try {
                AVQuery<AVUser> avQuery = avUser.followerQuery(AVUser.class);
                if (AppConstants.useCache) {
                    avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                    avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
                }
                avQuery.countInBackground(new CountCallback() {
                    @Override
                    public void done(int i, AVException e) {
                        if (null == e) {
                            tvFollowMe.setText(String.valueOf(i));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void queryBusinessApply() {
        AVUser avUser = AVUser.getCurrentUser();
        if (avUser != null) {
            AVQuery<AVObject> avQuery = new AVQuery<>(BusinessApply.CLASS_NAME);
            avQuery.whereEqualTo(BusinessApply.CREATER, avUser);
            // The query takes the first BusinessApply row whose CREATER is this user, with STATE
            // included.
            avQuery.include(BusinessApply.STATE);
            if (AppConstants.useCache) {
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
            }
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    if (null == e && null != avObject) {
                        // If there is an error or no row, businessApplyState keeps its previous
                        // value, which is -1 at first or after logout.
                        businessApplyState = avObject.getInt(BusinessApply.STATE);
                    }
                    // isRunning is cleared whether or not the query succeeded, so the
                    // merchant-zone button always becomes usable once the query finishes.
                    isRunning = false;
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginEvent event) {
        loadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LogoutEvent event) {
        // Logout puts every view back to its signed-out defaults and clears the three counts to
        // empty text. isRunning is not touched here.
        GlideHelper.showAvatar(getContext(), R.drawable.lcim_default_avatar_icon, ivAvatar);
        tvName.setText(R.string.anonymous_user);
        tvIntro.setText(R.string.default_brief);
        tvLevel.setText(R.string.default_level);
        tvLevel.setVisibility(View.GONE);
        tvMyFollow.setText("");
        tvFollowMe.setText("");
        tvMyCircleNum.setText("");

        businessApplyState = -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateUserDetailEvent event) {
        // Only the non-empty fields of the event replace what is shown. The avatar request is
        // cleared before the new URL loads into the same ImageView.
        if (null != event) {
            if (!TextUtils.isEmpty(event.avatar)) {
                GlideHelper.clear(getContext(), ivAvatar);
                GlideHelper.showAvatar(getContext(), event.avatar, ivAvatar);
            }
            if (!TextUtils.isEmpty(event.brief)) {
                tvIntro.setText(event.brief);
            }
            if (!TextUtils.isEmpty(event.name)) {
                tvName.setText(event.name);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IdentityAuthEvent event) {
        // An identity-auth change reloads only the user detail, which updates the level and the
        // profile fields.
        loadUserDetail();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CreateAccountEvent event) {
        loadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FolloweeChangeEvent event) {
        // A followee change re-runs only the followee count.
        queryFolloweeCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusinessApplyEvent event) {
        // isRunning is set before the query starts, so merchant-zone clicks are ignored until the
        // new state arrives.
        isRunning = true;
        queryBusinessApply();
    }
}
