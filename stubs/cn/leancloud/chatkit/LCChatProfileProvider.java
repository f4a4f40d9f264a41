// Stand-in for LeanCloud ChatKit's LCChatProfileProvider: the app's source of users' names and avatars.
package cn.leancloud.chatkit;

import java.util.List;

public interface LCChatProfileProvider {
    void fetchProfiles(List<String> userIdList, LCChatProfilesCallBack profilesCallBack);
}
