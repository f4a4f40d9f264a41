// Stand-in for LeanCloud ChatKit's LCChatProfilesCallBack: the profiles a provider found.
package cn.leancloud.chatkit;

import java.util.List;

public interface LCChatProfilesCallBack {
    void done(List<LCChatKitUser> userList, Exception exception);
}
