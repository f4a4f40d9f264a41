package io.stefan.tata.util.event;

/**
 * 身份认证事件
 */
public class IdentityAuthEvent {
}
