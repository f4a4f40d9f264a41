/*
 * Orders conversations newest first by update time, so sorting a list with it puts the most
 * recently updated conversation at index 0.
 */
package io.stefan.tata.util;

import android.support.annotation.NonNull;

import com.avos.avoscloud.im.v2.AVIMConversation;

import java.util.Comparator;
import java.util.Date;

public class AVIMConversationComparator implements Comparator<AVIMConversation> {

    @Override
    public int compare(@NonNull AVIMConversation conv1, @NonNull AVIMConversation conv2) {
        Date conv1UpdateTime = conv1.getUpdatedAt();
        Date conv2UpdateTime = conv2.getUpdatedAt();
       // An earlier conv1 returns 1 and sorts after conv2; equal times return 0.
       return conv1UpdateTime.getTime() < conv2UpdateTime.getTime() ? 1 : (conv1UpdateTime.getTime() == conv2UpdateTime.getTime() ? 0 : -1);
    }
}
