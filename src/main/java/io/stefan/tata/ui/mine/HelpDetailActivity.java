/*
 * Shows one help entry. It reads an AVObject passed under the extra target and fills the question
 * and answer views from its SystemHelp fields. The views are bound in onCreate, and the data is
 * read later in onPostCreate once they exist.
 */
package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVObject;

import io.stefan.tata.R;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.SystemHelp;

public class HelpDetailActivity extends BaseActivity {


    @BindView(R.id.tvQuestion)
    TextView tvQuestion;
    @BindView(R.id.tvAnswer)
    TextView tvAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_detail_activity);
        ButterKnife.bind(this);
        bindActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(R.string.system_help);
        // 初始化数据
        initData();
    }


    @OnClick({R.id.ibLeft})
    public void onClick(View v) {
        // Only the back arrow is handled, and it simply closes the screen.
        switch (v.getId()) {
            case R.id.ibLeft:
                finish();
                break;
        }
    }


    private void initData() {
        Intent intent = getIntent();
        // A missing intent, a missing object or an empty string leaves the layout's default text
        // in that view rather than blanking it.
        if (intent != null) {
            AVObject avFAQ = intent.getParcelableExtra("target");
            if (avFAQ != null) {
                String question = avFAQ.getString(SystemHelp.QUESTION);
                if (!TextUtils.isEmpty(question)) {
                    tvQuestion.setText(question);
                }
                String answer = avFAQ.getString(SystemHelp.ANSWER);
                if (!TextUtils.isEmpty(answer)) {
                    tvAnswer.setText(answer);
                }
            }
        }
    }
}
