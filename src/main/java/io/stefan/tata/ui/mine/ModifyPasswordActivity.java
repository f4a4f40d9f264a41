/*
 * Lets the signed-in user change their password. doModify checks the three fields locally, and
 * only if all checks pass does modifyPassword send the change to the server. On success it posts
 * ResetPasswordEvent, opens LoginActivity marked as coming from account security, and finishes
 * itself. On failure it shows a toast chosen from the error code.
 */
package io.stefan.tata.ui.mine;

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
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.util.event.ResetPasswordEvent;
import io.stefan.tata.widget.EditBox;

import org.greenrobot.eventbus.EventBus;

public class ModifyPasswordActivity extends BaseActivity {

    @BindView(R.id.ebOldPwd)
    EditBox ebOldPwd;
    @BindView(R.id.ebNewPwd)
    EditBox ebNewPwd;
    @BindView(R.id.ebConfirmPwd)
    EditBox ebConfirmPwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_password_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // The fields are set up here, after onCreate has bound them through ButterKnife.
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.modify_pwd);
        initView();
    }

    @OnClick({R.id.tvModify, R.id.ibLeft})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvModify:
                doModify();
                break;
            case R.id.ibLeft:
                finish();
                break;
        }
    }

    private void initView() {
        ebOldPwd.setImeOption(EditorInfo.IME_ACTION_NEXT);
        ebOldPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ebNewPwd.setImeOption(EditorInfo.IME_ACTION_NEXT);
        ebNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ebConfirmPwd.setImeOption(EditorInfo.IME_ACTION_DONE);
        ebConfirmPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // On the keyboard's done action the listener returns doModify's result. That is true when
        // a check failed, so the action counts as handled, and false once the request has been
        // sent.
        ebConfirmPwd.setOnEditorActionListener((v, actionId, event) -> actionId == EditorInfo.IME_ACTION_DONE && doModify());
    }

    /**
     * Each input is trimmed, then checked in order: old, new, confirm, then whether new equals
     * confirm. The first failure shows a toast and returns true. For example, new "abc " and
     * confirm "abc" pass, because both trim to "abc".
     */
    private boolean doModify() {
        String oldPwd = ebOldPwd.getText().toString().trim();
        if (TextUtils.isEmpty(oldPwd)) {
            ToastUtil.showWrongToast(mContext, R.string.input_old_pwd);
            return true;
        }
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

        if (!TextUtils.equals(newPwd, confirmPwd)) {
            ToastUtil.showWrongToast(mContext, R.string.tow_inputs_not_equal);
            return true;
        }
        modifyPassword(oldPwd, newPwd);
        return false;
    }

    private void modifyPassword(String oldPwd, String newPwd) {
        AVUser avUser = AVUser.getCurrentUser();
        // The current user is fetched again at submit time, and the old password is checked
        // against it on the server.
        avUser.updatePasswordInBackground(oldPwd, newPwd, new UpdatePasswordCallback() {
            @Override
            public void done(AVException e) {
                if (null == e) {
                    EventBus.getDefault().post(new ResetPasswordEvent());
                    ToastUtil.showSquareToast(mContext, R.string.modify_password_success);
                    Intent intent = new Intent();
                    intent.putExtra("from_account_security", true);
                    // The "from_account_security" flag goes to LoginActivity before this screen
                    // finishes, so the user signs in again with the new password.
                    startNextActivity(mContext, LoginActivity.class, intent);
                    finish();
                } else {
                    String errMsg = null;
                    int code = e.getCode();
                    // Code 210 shows the localized old-password message and 603 shows the server's
                    // own message. Any other code, or an empty message, falls back to
                    // modify_password_fail.
                    if (code == 210) {
                        errMsg = getString(R.string.old_pwd_incorrect);
                    } else if (code == 603) {
                        errMsg = e.getMessage();
                    }
                    if (!TextUtils.isEmpty(errMsg)) {
                        ToastUtil.showWrongToast(mContext, errMsg);
                    } else {
                        ToastUtil.showWrongToast(mContext, R.string.modify_password_fail);
                    }
                }
            }
        });
    }
}
