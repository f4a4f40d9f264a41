/*
 * Reuses PostTrendActivity's compose screen and publishing to save a merchant push as a
 * UserStatus. It fixes the category to PUSH, requires text, and replaces the type field with a
 * state of 0.
 */
package io.stefan.tata.ui.mine;

import android.content.Intent;
import android.text.TextUtils;

import com.avos.avoscloud.AVObject;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.ui.vicinity.PostTrendActivity;
import io.stefan.tata.util.ToastUtil;

/**
 * --发起活动推送--
 * 商家写一条活动推送（文字、图片、当前位置），存为 UserStatus：category 为推送，active 0，
 * state 0（商户圈只显示 state 0 的推送）。界面和发布与 PostTrendActivity 相同，不选类型，必须有文字。
 */
public class StartPushActivity extends PostTrendActivity {

    @Override
    protected int getTitleRes() {
        return R.string.start_event_push;
    }

    @Override
    protected int getCategory(Intent intent) {
        // The intent is ignored, so any "type" extra passed in cannot change the category.
        return AppConstants.CIRCLE_CATEGORY.PUSH;
    }

    @Override
    protected boolean checkContent(String content) {
        // Stricter than the parent's check: images alone are not enough, because a push must have
        // text.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showWrongToast(mContext, R.string.please_input_push_content);
            return false;
        }
        return true;
    }

    @Override
    protected void putTypeFields(AVObject avUserStatus, int type) {
        // Neither MERCHANT_TYPE nor DATE_TYPE is written, and the selected type argument is
        // unused. State 0 is the only extra field.
        avUserStatus.put(UserStatus.STATE, 0);
    }
}
