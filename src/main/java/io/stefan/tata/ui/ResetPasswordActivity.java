/*
 * Validates two entries of a new password and, if they match, resets the password with the SMS
 * code from the intent. The confirm button and the keyboard's done action both go through doReset.
 * resetPassword shows a progress dialog, calls the backend and dismisses the dialog on every
 * outcome. It then either moves to login or shows an error toast.
 */
package io.stefan.tata.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.UpdatePasswordCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.ResetPasswordEvent;
import io.stefan.tata.widget.EditBox;

import org.greenrobot.eventbus.EventBus;

/**
 * 重置密码：VerifyActivity 带着短信验证码 "code"（从账号与安全来时还有 "from_account_security"）打开，
 * 两次输入新密码后凭验证码重置，成功后回到登录。
 */
public class ResetPasswordActivity extends BaseActivity {

    @BindView(R.id.ebNewPwd)
    EditBox ebNewPwd;
    @BindView(R.id.ebConfirmPwd)
    EditBox ebConfirmPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.reset_password);
        ebNewPwd.setImeOption(EditorInfo.IME_ACTION_NEXT);
        // Both fields use the password text variation, so their input is masked.
        ebNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ebConfirmPwd.setImeOption(EditorInfo.IME_ACTION_DONE);
        ebConfirmPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The expression is true only for the done action when validation fails; after a request
        // has been sent, or for any other action, it is false.
        ebConfirmPwd.setOnEditorActionListener((v, actionId, event) -> actionId == EditorInfo.IME_ACTION_DONE && doReset());
    }

    @OnClick({R.id.ibLeft, R.id.tvConfirm})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.tvConfirm:
                doReset();
                break;
        }
    }

    /**
     * 校验没通过返回 true，请求已发出返回 false（与 ModifyPasswordActivity.doModify 一样）。
     */
    private boolean doReset() {
        // Both entries are trimmed before they are checked and sent, so " abc " and "abc" count as
        // equal and the password set is "abc".
        String newPwd = ebNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            ToastUtil.showWrongToast(mContext, R.string.input_new_pwd);
            return true;
        }
        String confirmPwd = ebConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            ToastUtil.showWrongToast(mContext, R.string.confirm_new_pwd);
            return true;
        }
        // The checks run in order (new empty, confirm empty, mismatch), and only the first failing
        // one shows a toast.
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            ToastUtil.showWrongToast(mContext, R.string.tow_inputs_not_equal);
            return true;
        }
        // If the intent has no "code" extra, null is passed on to the backend call.
        resetPassword(getIntent().getStringExtra("code"), newPwd);
        return false;
    }

    private void resetPassword(String code, String newPwd) {
        showProgressDialog(R.string.tip_resetting);
        AVUser.resetPasswordBySmsCodeInBackground(code, newPwd, new UpdatePasswordCallback() {
            @Override
            public void done(AVException e) {
                // Dismissed first, so the dialog closes whether the reset succeeded or failed.
                dismissProgressDialog();
                if (null == e) {
                    // VerifyActivity 和 SettingsActivity 收到后关闭
                    EventBus.getDefault().post(new ResetPasswordEvent());
                    ToastUtil.showSquareToast(mContext, R.string.reset_password_success);
                    Intent intent = new Intent();
                    // Only the presence of the extra is checked, and it is forwarded to
                    // LoginActivity as true.
                    if (getIntent().hasExtra("from_account_security")) {
                        intent.putExtra("from_account_security", true);
                    }
                    startNextActivity(mContext, LoginActivity.class, intent);
                    // This screen finishes after starting login, so going back does not return to
                    // the reset form.
                    finish();
                } else if (603 == e.getCode()) {
                    // 验证码错误或已用过
                    ToastUtil.showWrongToast(mContext, R.string.verify_fail);
                } else {
                    ToastUtil.showWrongToast(mContext, R.string.reset_password_fail);
                }
            }
        });
    }
}
