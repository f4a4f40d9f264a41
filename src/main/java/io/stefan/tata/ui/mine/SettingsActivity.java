/*
 * Shows the settings screen. A switch saves the new-message-alert flag to preferences. Other rows
 * open sub-screens, and logout closes the chat client before signing out the user. On start, a
 * logged-in user's invitation code is fetched, and the auth-code row is shown only when that code
 * is empty or the fetch fails. A successful auth-code result or a ResetPasswordEvent from EventBus
 * closes that row or the whole screen.
 */
package io.stefan.tata.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ch.ielse.view.SwitchView;

import cn.leancloud.chatkit.LCChatKit;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po._User;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.util.PreferenceTool;
import io.stefan.tata.util.event.LogoutEvent;
import io.stefan.tata.util.event.ResetPasswordEvent;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设置
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Request code for AuthCodeActivity; onActivityResult matches it to hide the auth-code row
     * after a successful return.
     */
    private static final int REQUEST_CODE_AUTH_CODE = 1;

    @BindView(R.id.svNewMsgAlert)
    SwitchView svNewMsgAlert;

    @BindView(R.id.llLogout)
    LinearLayout llLogout;

    @BindView(R.id.llAuthCode)
    LinearLayout llAuthCode;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Binding must follow setContentView so the annotated views exist in the inflated layout.
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.settings);

        initView();
        loadData();

        // Registered here and unregistered in onDestroy, so onEvent can only fire while this
        // screen is alive.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result hides the row; a cancelled return leaves whatever visibility loadData
        // chose.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_AUTH_CODE:
                    llAuthCode.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @OnClick({R.id.ibLeft, R.id.tvAuthCode, R.id.tvLogout, R.id.tvAboutApp, R.id.tvPrivacyPolicy,
            R.id.tvLawAndDisclaimer, R.id.tvHelpAndFeedback, R.id.tvAccountAndSecurity})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.tvAccountAndSecurity:
                // Account and security needs a logged-in user, so with no current user the login
                // screen opens instead.
                AVUser avUser = AVUser.getCurrentUser();
                if (null == avUser) {
                    startNextActivity(mContext, LoginActivity.class);
                } else {
                    startNextActivity(mContext, AccountSecurityActivity.class);
                }
                break;
            case R.id.tvAuthCode:
                startNextActivityForResult(mContext, AuthCodeActivity.class, REQUEST_CODE_AUTH_CODE);
                break;
            case R.id.tvLogout:
                //退出聊天
                showProgressDialog(R.string.tip_exiting);
                // Sign-out waits for the chat client to close; its callback ignores the error, so
                // a failed close still logs out, posts LogoutEvent, opens login and finishes this
                // screen.
                LCChatKit.getInstance().close(new AVIMClientCallback() {
                    @Override
                    public void done(AVIMClient avimClient, AVIMException e) {
                        dismissProgressDialog();

                        //退出登录
                        AVUser.logOut();
                        //发送登出消息
                        EventBus.getDefault().post(new LogoutEvent());

                        startNextActivity(mContext, LoginActivity.class);
                        finish();
                    }
                });
                break;
            case R.id.tvAboutApp:
                startNextActivity(mContext, AboutActivity.class);
                break;
            case R.id.tvPrivacyPolicy:
                startNextActivity(mContext, PrivacyPolicyActivity.class);
                break;
            case R.id.tvLawAndDisclaimer:
                startNextActivity(mContext, DisclaimerActivity.class);
                break;
            case R.id.tvHelpAndFeedback:
                startNextActivity(mContext, HelpActivity.class);
                break;
            default:
                break;
        }
    }

    private void initView() {
        //是否提示新消息
        boolean hasAlert = PreferenceTool.getBoolean("new_msg_alert", false);
        // The switch starts from the saved flag, which defaults to false when it was never
        // written.
        svNewMsgAlert.toggleSwitch(hasAlert);
        svNewMsgAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read in the click listener, after the switch has handled the tap, so the stored
                // value follows the switch's new state; commit persists it at once.
                boolean isOpened = svNewMsgAlert.isOpened();
                PreferenceTool.putBoolean("new_msg_alert", isOpened);
                PreferenceTool.commit();
            }
        });
    }

    private void loadData() {
        AVUser avUser = AVUser.getCurrentUser();
        // With no logged-in user, the logout row keeps its layout visibility and no
        // invitation-code query runs.
        if (null != avUser) {
            llLogout.setVisibility(View.VISIBLE);

            AVQuery<AVUser> avQuery = AVUser.getQuery();
            // Only the invitation-code field is fetched, since it alone decides the auth-code row.
            avQuery.selectKeys(Collections.singletonList(_User.INVITATION_CODE));
            if (AppConstants.useCache) {
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
            }
            avQuery.getInBackground(avUser.getObjectId(), new GetCallback<AVUser>() {
                @Override
                public void done(AVUser avObject, AVException e) {
                    // The row is hidden only when the query succeeds with a non-empty code; an
                    // empty code, an error or a null result all show it.
                    if (e == null && avObject != null) {
                        String invitationCode = avObject.getString(_User.INVITATION_CODE);
                        if (TextUtils.isEmpty(invitationCode)) {
                            llAuthCode.setVisibility(View.VISIBLE);
                        } else {
                            llAuthCode.setVisibility(View.GONE);
                        }
                    } else {
                        llAuthCode.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * 重置密码成功，关闭页面
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ResetPasswordEvent event) {
        if (null != event) {
            finish();
        }
    }
}
