/*
 * Reuses the privacy-policy page, overriding only the title resource and the CommonConfig key
 * whose text is displayed.
 */
package io.stefan.tata.ui.mine;

import io.stefan.tata.R;
import io.stefan.tata.po.CommonConfig;

/**
 * 法律声明与免责：显示 CommonConfig 的 legalStatement，其余同隐私政策。
 */
public class DisclaimerActivity extends PrivacyPolicyActivity {

    @Override
    protected int getTitleRes() {
        return R.string.settings_disclaimer;
    }

    @Override
    protected String getConfigKey() {
        return CommonConfig.LEGAL_STATEMENT;
    }
}
