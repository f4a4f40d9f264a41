// Stand-in for LeanCloud IM's AVIMConversationQueryCallback: the result of an IM call, delivered on the main thread.
package com.avos.avoscloud.im.v2.callback;

import java.util.List;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMConversationQueryCallback {
    public abstract void done(List<AVIMConversation> conversations, AVIMException e);
}
