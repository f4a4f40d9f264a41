/*
 * Holds three public strings, filled from the constructor arguments in the same order.
 */
package io.stefan.tata.util.event;

/**
 * 更新个人信息事件，携带头像、简介、昵称
 */
public class UpdateUserDetailEvent {
	public String avatar;
	public String brief;
	public String name;

	public UpdateUserDetailEvent(String avatar, String brief, String name) {
		this.avatar = avatar;
		this.brief = brief;
		this.name = name;
	}
}
