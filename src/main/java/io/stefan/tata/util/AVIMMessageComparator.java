/*
 * Orders messages newest first by timestamp: the earlier message compares greater, so sorting puts
 * the latest message first.
 */
package io.stefan.tata.util;

import com.avos.avoscloud.im.v2.AVIMMessage;

import java.util.Comparator;

public class AVIMMessageComparator implements Comparator<AVIMMessage> {

    @Override
    public int compare(AVIMMessage msg1, AVIMMessage msg2) {
        return msg1.getTimestamp() < msg2.getTimestamp() ? 1 : (msg1.getTimestamp() == msg2.getTimestamp() ? 0 : -1);
    }
}
