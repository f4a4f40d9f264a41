/*
 * Lets the signed-in user enter an invitation code and store it on their own account. A submit
 * first looks for a BusinessConfig record that holds the code and belongs to another user. Only
 * when one is found does saveInvitationCode write the code to the current user. The progress
 * dialog shown before the lookup is dismissed on each ending: no match, a failed lookup, or the
 * save callback. A successful save sets isBeInvitedSuccess, and leaving the screen then returns
 * RESULT_OK to the caller.
 */
package io.stefan.tata.ui.mine;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.BusinessConfig;
import io.stefan.tata.po._User;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.widget.ClearableEditText;

public class AuthCodeActivity extends BaseActivity {
    @BindView(R.id.clearableEditText)
    ClearableEditText clearableEditText;

    /**
     * Set only in the save callback after the code is stored. It stays true even if a later submit
     * on the same screen fails, so the caller still gets RESULT_OK.
     */
    private boolean isBeInvitedSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_code_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.auth_code_title);
        setTitleRightButtonText(R.string.submit);
    }

    @Override
    public void onBackPressed() {
        if (isBeInvitedSuccess)
            setResult(RESULT_OK);
        finish();
    }

    @OnClick({R.id.ibLeft, R.id.tvRight})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibLeft:
                onBackPressed();
                break;
            case R.id.tvRight:
                submitInvitationCode();
                break;
        }
    }

    private void submitInvitationCode() {
        // Trimming means input made only of spaces counts as empty, so it shows the tip without
        // any request.
        final String code = clearableEditText.getEditableText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showWrongToast(mContext, R.string.tip_input_auth_code);
        } else {
            queryInvitationCode(code);
        }
    }

    /**
     * A signed-in user is required, because its object id is read with no null check.
     */
    private void queryInvitationCode(final String code) {
        AVUser avUser = AVUser.getCurrentUser();
        AVQuery<AVObject> avQuery = new AVQuery<>(BusinessConfig.CLASS_NAME);
        avQuery.whereEqualTo(BusinessConfig.INVITATION_CODE, code);
        // Records owned by the current user are excluded, so entering one's own code finds no
        // match and is reported as invalid.
        avQuery.whereNotEqualTo(BusinessConfig.USER_ID, avUser.getObjectId());
        showProgressDialog(R.string.tip_submit_running);
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (e == null) {
                    // No matching record and no error means the code is invalid. The dialog is
                    // closed here because no save follows.
                    if (avObject == null) {
                        dismissProgressDialog();
                        ToastUtil.showWrongToast(mContext, R.string.tip_auth_code_invalid);
                    } else {
                        // The dialog stays open; saveInvitationCode's callback dismisses it.
                        saveInvitationCode(code);
                    }
                } else {
                    dismissProgressDialog();
                    ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                }
            }
        });
    }

    private void saveInvitationCode(String code) {
        AVUser avUser = AVUser.getCurrentUser();
        // Overwrites any code already stored in this field of the user.
        avUser.put(_User.INVITATION_CODE, code);
        avUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    isBeInvitedSuccess = true;
                    ToastUtil.showSquareToast(mContext, R.string.tip_auth_code_submit_success);
                } else {
                    ToastUtil.showWrongToast(mContext, R.string.tip_request_fail);
                }
            }
        });
    }
}
