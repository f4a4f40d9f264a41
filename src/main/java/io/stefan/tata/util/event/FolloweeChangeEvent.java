package io.stefan.tata.util.event;

/**
 * 用户关注关系发生变化事件
 */
public class FolloweeChangeEvent {
}
