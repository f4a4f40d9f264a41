/*
 * Supplies chat user profiles by looking up each requested id in the UserDetail table, one after
 * another. Each lookup's callback adds any user it finds to the handler for that call, then starts
 * the next lookup. When the id list runs out, a complete message is posted, and the handler passes
 * the collected users to the chat callback.
 */
package io.stefan.tata.util;

import android.os.Handler;
import android.os.Message;

import cn.leancloud.chatkit.LCChatKitUser;
import cn.leancloud.chatkit.LCChatProfileProvider;
import cn.leancloud.chatkit.LCChatProfilesCallBack;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;

import io.stefan.tata.po.UserDetail;

import java.util.ArrayList;
import java.util.List;

public class CustomUserProvider implements LCChatProfileProvider {

    private final static int MSG_RUNNING = 1;
    private final static int MSG_COMPLETE = 2;

    private static class SingletonHolder {
        private static final CustomUserProvider INSTANCE = new CustomUserProvider();
    }

    public static CustomUserProvider getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void fetchProfiles(List<String> userIds, LCChatProfilesCallBack callBack) {
        // Each call has its own handler, which collects this call's users for its callback only.
        // The handler binds to the calling thread's Looper, so that thread needs one, and done
        // arrives on it.
        MsgHandler msgHandler = new MsgHandler(callBack);
          queryUserDetail(userIds, msgHandler);
    }

    private void queryUserDetail(final List<String> userIds, final MsgHandler msgHandler) {
        if(userIds != null && !userIds.isEmpty()) {
            // Consumes the caller's list in place, so it must be mutable and ends up empty; ids
            // are looked up in list order.
            final String userId = userIds.remove(0);
            AVQuery<AVObject> avQuery = new AVQuery<>(UserDetail.CLASS_NAME);
            avQuery.whereEqualTo(UserDetail.USER_ID, userId);
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // A failed or empty lookup is skipped without an error, so done may receive
                    // fewer users than ids, or none.
                    if (e == null && avObject != null) {
                        String nickname = avObject.getString(UserDetail.NAME);
                        AVFile avFile = avObject.getAVFile(UserDetail.AVATAR);
                        String avatarUrl = "";
                        if(avFile != null)
                            avatarUrl = avFile.getUrl();
                        msgHandler.partUsers.add(new LCChatKitUser(userId, nickname, avatarUrl));
                    }
                    // The next lookup starts only after this one has answered, so at most one
                    // query per call is in flight at a time.
                    queryUserDetail(userIds, msgHandler);
                }
            });
            msgHandler.sendEmptyMessage(MSG_RUNNING);
        } else {
            // Also taken at once for a null or empty list, in which case done gets an empty list.
            Message msg = new Message();
            msg.what = MSG_COMPLETE;
            msgHandler.sendMessage(msg);
        }
    }

    private static class MsgHandler extends Handler {

        private LCChatProfilesCallBack callBack;
        private List<LCChatKitUser> partUsers = new ArrayList<>();

        MsgHandler(LCChatProfilesCallBack callBack) {
            this.callBack = callBack;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_COMPLETE:
                    // The error is always null here; lookup failures show up only as missing
                    // users.
                    callBack.done(partUsers, null);
                    break;
            }
        }
    }
}
