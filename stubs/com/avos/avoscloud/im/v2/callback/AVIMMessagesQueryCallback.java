// Stand-in for LeanCloud IM's AVIMMessagesQueryCallback: the result of an IM call, delivered on the main thread.
package com.avos.avoscloud.im.v2.callback;

import java.util.List;

import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMException;

public abstract class AVIMMessagesQueryCallback {
    public abstract void done(List<AVIMMessage> messages, AVIMException e);
}
