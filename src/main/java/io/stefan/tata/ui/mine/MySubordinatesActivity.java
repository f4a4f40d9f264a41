/*
 * Lists the users who entered this merchant's invitation code, reusing FolloweeActivity's list and
 * only replacing the title and loadData. Loading takes two chained background queries. It first
 * reads the current user's BusinessConfig row to get its invitation code, then queries users whose
 * invitation code equals it, excluding the current user. One progress dialog spans both queries,
 * so it is dismissed on every exit path of either callback. The result goes through the parent's
 * showUsers.
 */
package io.stefan.tata.ui.mine;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;

import java.util.ArrayList;
import java.util.List;

import io.stefan.tata.R;
import io.stefan.tata.po.BusinessConfig;
import io.stefan.tata.po._User;
import io.stefan.tata.util.ToastUtil;

/**
 * --我的下级--
 * 填了本商家邀请码的用户：商家的邀请码是商家专区显示的 BusinessConfig.invitationCode，
 * 下级在 AuthCodeActivity 里把它存到自己的 _User.invitationCode。
 * 界面、A-Z 分组和点一个人打开他的主页都与 FolloweeActivity 相同，只换标题和查询。
 * 字段和方法由签入的 MySubordinatesActivity_ViewBinding 绑定（继承自 FolloweeActivity 的字段）。
 */
public class MySubordinatesActivity extends FolloweeActivity {

    @Override
    protected int getTitleRes() {
        return R.string.my_subordinates;
    }

    /**
     * 先查本商家的邀请码，再查填了这个码的用户（不含自己）。
     */
    @Override
    void loadData() {
        final AVUser avUser = AVUser.getCurrentUser();
        if (avUser == null) {
            // With no logged-in user the parent is still given an empty list, so the screen shows
            // its empty state instead of staying blank.
            showUsers(new ArrayList<>());
            return;
        }
        AVQuery<AVObject> avQuery = new AVQuery<>(BusinessConfig.CLASS_NAME);
        avQuery.whereEqualTo(BusinessConfig.USER_ID, avUser.getObjectId());
        showProgressDialog(R.string.tip_loading);
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                // The dialog is dismissed here only on the paths that end the chain; on success it
                // stays up until querySubordinates finishes.
                if (e != null) {
                    dismissProgressDialog();
                    ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                    return;
                }
                // A missing BusinessConfig row and an empty code are handled alike: there is no
                // code to match, so the list is empty.
                String invitationCode = avObject == null ? null : avObject.getString(BusinessConfig.INVITATION_CODE);
                if (TextUtils.isEmpty(invitationCode)) {
                    dismissProgressDialog();
                    showUsers(new ArrayList<>());
                } else {
                    querySubordinates(avUser, invitationCode);
                }
            }
        });
    }

    private void querySubordinates(AVUser avUser, String invitationCode) {
        AVQuery<AVUser> avQuery = AVUser.getQuery();
        avQuery.whereEqualTo(_User.INVITATION_CODE, invitationCode);
        // Excludes the merchant in case its own _User row holds the same code.
        avQuery.whereNotEqualTo("objectId", avUser.getObjectId());
        // Fetches the DETAIL pointer with each user, so the parent can show the user's details
        // without one query per row.
        avQuery.include(_User.DETAIL);
        // One request returns at most 1000 users; any beyond that are not fetched.
        avQuery.limit(1000);
        avQuery.findInBackground(new FindCallback<AVUser>() {
            @Override
            public void done(List<AVUser> list, AVException e) {
                dismissProgressDialog();
                if (e == null) {
                    showUsers(list == null ? new ArrayList<>() : list);
                } else {
                    ToastUtil.showWrongToast(mContext, R.string.tip_load_fail);
                }
            }
        });
    }
}
