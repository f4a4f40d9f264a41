// Stand-in for LeanCloud IM's AVIMConversationCallback: the result of an IM call, delivered on the main thread.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMConversationCallback {
    public abstract void done(AVIMException e);
}
