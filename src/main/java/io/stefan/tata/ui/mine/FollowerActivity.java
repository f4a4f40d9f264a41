/*
 * Reuses the followee list screen, with its loading and A-Z grouping, and swaps in the follower
 * title, the "follower" user key and a query for users who follow the current user.
 */
package io.stefan.tata.ui.mine;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import io.stefan.tata.R;

/**
 * 关注我的人：界面和分组与 FolloweeActivity 相同，查询换成粉丝。
 * 字段由签入的 FollowerActivity_ViewBinding 绑定。
 */
public class FollowerActivity extends FolloweeActivity {

    @Override
    protected int getTitleRes() {
        return R.string.mine_follower;
    }

    @Override
    protected String getUserKey() {
        return "follower";
    }

    @Override
    protected AVQuery<AVUser> createQuery(AVUser avUser) throws AVException {
        return avUser.followerQuery(AVUser.class);
    }
}
