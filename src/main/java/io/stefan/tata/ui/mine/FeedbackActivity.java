/*
 * Sends free-text error feedback as an ErrorFeedback record, with the current user as creator when
 * one is signed in. On success the screen closes; on failure it stays open with the text kept so
 * it can be sent again.
 */
package io.stefan.tata.ui.mine;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.ErrorFeedback;
import io.stefan.tata.util.ToastUtil;

public class FeedbackActivity extends BaseActivity {
    @BindView(R.id.editText)
    EditText editText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.mistake_feedback);
        setTitleRightButtonText(R.string.send);
    }

    @OnClick({R.id.ibLeft, R.id.tvRight})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibLeft:
                finish();
                break;
            case R.id.tvRight:
                saveFeedback();
                break;
        }
    }

    private void saveFeedback() {
        // Trimmed text is both checked and saved, so feedback made only of spaces is refused
        // without a request.
        String content = editText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showWrongToast(mContext, R.string.tip_feedback_empty);
            return;
        }

        AVObject avObject = new AVObject(ErrorFeedback.CLASS_NAME);
        AVUser avUser = AVUser.getCurrentUser();
        // Without a signed-in user the feedback is saved with no creator.
        if (avUser != null)
            avObject.put(ErrorFeedback.CREATER, avUser);
        avObject.put(ErrorFeedback.CONTENT, content);
        showProgressDialog(R.string.tip_send_running);
        avObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // Dismissed before either outcome, so the dialog never stays open after the save
                // answers.
                dismissProgressDialog();
                if (e == null) {
                    ToastUtil.showSquareToast(mContext, R.string.tip_send_success);
                    finish();
                } else {
                    ToastUtil.showWrongToast(mContext, R.string.tip_send_fail);
                }
            }
        });
    }
}
