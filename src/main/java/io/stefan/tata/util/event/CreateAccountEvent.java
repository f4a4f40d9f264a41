package io.stefan.tata.util.event;

/**
 * 创建帐号事件
 */
public class CreateAccountEvent {
}
