/*
 * Holds app-wide shared state in one instance, such as the last location fix and UI flags, plus
 * checks used across screens. loadUserDetail fetches the current user with their detail record and
 * caches nickname and gender in preferences, which noNickname and checkForumAccessRole later read.
 * The other checks decide whether a profile is complete for its type, whether a conversation still
 * has messages after the user cleared it, and whether the user may open a forum topic.
 */
package io.stefan.tata.util;

import android.content.Context;
import android.text.TextUtils;

import com.avos.avoscloud.AVCallback;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.baidu.mapapi.model.LatLng;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.po.Topics;
import io.stefan.tata.po.UserDetail;
import io.stefan.tata.po._User;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataUtil {

    private boolean isMessageFragmentCreate = false;
    private boolean displayDialogue;
    private boolean needUpdateNotice;
    private boolean needUpdateConversation;
    /**
     * Null until the location listener stores its first fix, so readers must handle null.
     */
    private LatLng latLng;

    private static class DataHolder {
        private static final DataUtil INSTANCE = new DataUtil();
    }

    public static DataUtil getInstance() {
        return DataUtil.DataHolder.INSTANCE;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public boolean isDisplayDialogue() {
        return displayDialogue;
    }

    public void setDisplayDialogue(boolean displayDialogue) {
        this.displayDialogue = displayDialogue;
    }

    public boolean isNeedUpdateNotice() {
        return needUpdateNotice;
    }

    public void setNeedUpdateNotice(boolean needUpdateNotice) {
        this.needUpdateNotice = needUpdateNotice;
    }

    /**
     * Stays true until loadUserDetail has stored a non-empty nickname in preferences.
     */
    public boolean noNickname() {
        String nickname = PreferenceTool.getString("nickname", "");
        return TextUtils.isEmpty(nickname);
    }

    public void loadUserDetail(final AVCallback<AVUser> callback) {
        AVUser userAccount = AVUser.getCurrentUser();
        if(userAccount != null) {
            AVQuery<AVUser> avQuery = AVUser.getQuery();
            avQuery.include(_User.DETAIL);
            if(AppConstants.useCache) {
                avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
                // Cached results are reused for at most one day, 86400 seconds.
                avQuery.setMaxCacheAge(TimeUnit.DAYS.toSeconds(1));
            }

            avQuery.getInBackground(userAccount.getObjectId(), new GetCallback<AVUser>() {
                @Override
                public void done(AVUser avUser, AVException e) {
                    if (callback != null) {
                        // Called before the preferences are written, and for errors too; with no
                        // logged-in user the callback is never called.
                        callback.internalDone(avUser, e);
                    }
                    if (e == null && avUser != null) {
                        AVObject userDetail = avUser.getAVObject(_User.DETAIL);
                        if (userDetail != null) {
                            String nickname = userDetail.getString(UserDetail.NAME);
                            // These values feed noNickname and the gender rule in
                            // checkForumAccessRole.
                            PreferenceTool.putString("nickname", nickname);
                            String gender = userDetail.getString(UserDetail.GENDER);
                            PreferenceTool.putString("gender", gender);
                            PreferenceTool.commit();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true only when every required field is present: avatar URL, name, address and brief
     * for every type, plus birthday for client, and second address and phone for merchant. For
     * example, a merchant missing only the phone fails, while any other type string needs just the
     * four common fields.
     */
    public boolean checkUserDetail(AVObject userDetail, String type){

        boolean passChecked = false;
        if(userDetail != null) {
            AVFile avatar = userDetail.getAVFile(UserDetail.AVATAR);
            if(avatar != null) {
                String avatarUrl = avatar.getUrl();
                if(!TextUtils.isEmpty(avatarUrl)) {
                    String name = userDetail.getString(UserDetail.NAME);
                    if(!TextUtils.isEmpty(name)) {
                        Date birthday = userDetail.getDate(UserDetail.BIRTHDAY);
                        // Birthday is required only when type is client; other types pass this
                        // step without one.
                        if(!"client".equals(type) || birthday != null) {
                            String address = userDetail.getString(UserDetail.ADDRESS);
                            if(!TextUtils.isEmpty(address)) {
                                String address2 = userDetail.getString(UserDetail.ADDRESS2);
                                if(!"merchant".equals(type) || !TextUtils.isEmpty(address2)) {
                                    String phone = userDetail.getString(UserDetail.PHONE);
                                    if(!"merchant".equals(type) || !TextUtils.isEmpty(phone)) {
                                        String brief = userDetail.getString(UserDetail.BRIEF);
                                        if(!TextUtils.isEmpty(brief)) {
                                            passChecked = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        return passChecked;
    }

    public boolean checkConversationValid(AVIMConversation conversation) {
        boolean isValid = false;
        if(conversation != null) {
            AVUser currentUser = AVUser.getCurrentUser();
            if(currentUser != null) {
                // The attribute keyed by the user's id holds when they cleared this conversation,
                // compared below in the same units as getTime.
                Object clearAt = conversation.getAttribute(currentUser.getObjectId());
                // 如果用户从来未清除过这个对话内容，则返回true
                if (clearAt == null) {
                    isValid = true;
                } else if (clearAt instanceof Number){
                    Date lastMsgDate = conversation.getLastMessageAt();
                    if (lastMsgDate != null) {
                        // Valid only when the last message is strictly after the clear time: with
                        // clearAt 1000, a last message at 1500 is valid and one at 1000 is not. A
                        // missing last message date leaves it invalid.
                        isValid = !(lastMsgDate.getTime() <= ((Number) clearAt).longValue());
                    }
                } else {
                    // A value of any other type is not treated as a clear time, so the
                    // conversation counts as valid.
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    /**
     * Returns false and shows a toast when the user may not open the topic; with the feature off,
     * or no roles on the topic, it returns true.
     */
    public boolean checkForumAccessRole(final Context context, final AVObject avTopic) {
        if(AppConstants.useForumAccessRole) {
            List<Integer> forumAccessRoles = avTopic.getList(Topics.ACCESS_ROLES);
            if (forumAccessRoles != null && !forumAccessRoles.isEmpty()) {
                AVUser currentUser = AVUser.getCurrentUser();
                if(currentUser != null) {
                    // For roles [1, 2], a user at level 3 is refused; on a female-only topic, a
                    // level-1 user also needs gender female.
                    int currentUserRole = currentUser.getInt(_User.AUTH_LEVEL);
                    String clientType = currentUser.getString(_User.CLIENT_TYPE);
                    // 商家按等级4处理
                    if("merchant".equals(clientType))
                        currentUserRole = 4;

                    // 1: 仅限男性, 2: 仅限女性
                    int topicGender = avTopic.getInt(Topics.ACCESS_GENDER);
                    // Gender comes from the preference stored by loadUserDetail.
                    String userGender = PreferenceTool.getString("gender");
                    if(2 == topicGender) {
                        if(!forumAccessRoles.contains(currentUserRole) || !"female".equals(userGender)) {
                            ToastUtil.showWrongToast(context, R.string.tip_access_role_forbid);
                            return false;
                        }
                    } else if(1 == topicGender){
                        if(!forumAccessRoles.contains(currentUserRole) || !"male".equals(userGender)) {
                            ToastUtil.showWrongToast(context, R.string.tip_access_role_forbid);
                            return false;
                        }
                    } else {
                        if(!forumAccessRoles.contains(currentUserRole)) {
                            ToastUtil.showWrongToast(context, R.string.tip_access_role_forbid);
                            return false;
                        }
                    }
                } else if(forumAccessRoles.contains(-1)) {
                    ToastUtil.showWrongToast(context, R.string.tip_access_role_forbid);
                    return false;
                }
            }
        }
        return true;
    }
}
