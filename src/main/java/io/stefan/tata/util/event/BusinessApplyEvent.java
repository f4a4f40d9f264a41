/*
 * Carries no data; its type alone marks that this event happened.
 */
package io.stefan.tata.util.event;

// 用户服务申请通过事件
public class BusinessApplyEvent {
	public BusinessApplyEvent(){
	}
}
