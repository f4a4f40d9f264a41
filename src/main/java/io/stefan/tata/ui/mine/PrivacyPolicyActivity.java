/*
 * Shows one rich-text field from the first CommonConfig row. The field is PRIVACY_POLICY here, and
 * DisclaimerActivity swaps it through getConfigKey along with the title. loadData puts a loading
 * message in the text view, fetches only that key in the background, then replaces the message
 * with the rendered HTML or a failure message.
 */
package io.stefan.tata.ui.mine;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseActivity;
import io.stefan.tata.po.CommonConfig;

import java.util.Collections;

/**
 * 隐私政策：显示 CommonConfig 第一行的 privacyPolicy（富文本）。DisclaimerActivity 换成法律声明。
 */
public class PrivacyPolicyActivity extends BaseActivity {
    @BindView(R.id.tvContent)
    TextView tvContent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rich_text_activity);
        ButterKnife.bind(this);
        bindActivity(this);
        setTitleLeftButtonVisibility(View.VISIBLE);
        setTitle(getTitleRes());
        loadData();
    }

    /**
     * Overridable together with getConfigKey, so a subclass changes both the title and the field
     * that is loaded.
     */
    protected int getTitleRes() {
        return R.string.settings_privacy_policy;
    }

    protected String getConfigKey() {
        return CommonConfig.PRIVACY_POLICY;
    }

    @OnClick({R.id.ibLeft})
    public void onClick(View v) {
        finish();
    }

    private void loadData() {
        // Read once into a final local so the callback uses the same key that was selected.
        final String key = getConfigKey();
        AVQuery<AVObject> avQuery = new AVQuery<>(CommonConfig.CLASS_NAME);
        // Only the one column is fetched; other CommonConfig fields are not downloaded.
        avQuery.selectKeys(Collections.singletonList(key));
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }
        // The text view itself carries the loading state, so no progress dialog is shown.
        tvContent.setText(R.string.tip_loading);
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                // An error, a missing row and an empty or absent field all end in the same failure
                // text.
                if (null == e && null != avObject && !TextUtils.isEmpty(avObject.getString(key))) {
                    // The field is stored as HTML, and Html.fromHtml turns it into styled text for
                    // the TextView.
                    tvContent.setText(Html.fromHtml(avObject.getString(key)));
                } else {
                    tvContent.setText(R.string.tip_load_fail);
                }
            }
        });
    }
}
