/*
 * Offers two routes to a new password: a direct modify screen, and an SMS-verified reset through
 * VerifyActivity. The page closes itself when a ResetPasswordEvent arrives on the main thread. It
 * is subscribed to EventBus from onPostCreate until onDestroy, so the event is only caught while
 * this page exists.
 */
package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.ui.VerifyActivity;
import io.stefan.tata.util.event.ResetPasswordEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 账号与安全：修改密码、重置密码（短信验证）。
 */
public class AccountSecurityActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_security_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.account_security);
        // Paired with the unregister in onDestroy; each instance registers exactly once.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * ibLeft and the two password entries are the only views wired here; any other id falls
     * through the switch untouched.
     */
    @OnClick({R.id.ibLeft, R.id.tvModifyPassword, R.id.tvResetPassword})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.tvModifyPassword:
                startNextActivity(mContext, ModifyPasswordActivity.class);
                break;
            case R.id.tvResetPassword:
                // VerifyActivity 把 from_account_security 转给 ResetPasswordActivity
                Intent intent = new Intent();
                // The type tells VerifyActivity which verification flow to run; the boolean marks
                // that the flow began on this page.
                intent.putExtra("type", AppConstants.VERIFY.RESET_PASSWORD);
                intent.putExtra("from_account_security", true);
                startNextActivity(mContext, VerifyActivity.class, intent);
                break;
        }
    }

    /**
     * 修改或重置密码成功，关闭页面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ResetPasswordEvent event) {
        finish();
    }
}
