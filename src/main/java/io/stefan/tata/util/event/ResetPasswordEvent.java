package io.stefan.tata.util.event;

/**
 * 重置密码事件
 */
public class ResetPasswordEvent {
}
