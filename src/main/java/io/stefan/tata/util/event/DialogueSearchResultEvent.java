/*
 * Carries a list of conversations; hasResult reports false for a null list as well as an empty
 * one.
 */
package io.stefan.tata.util.event;

import com.avos.avoscloud.im.v2.AVIMConversation;

import java.util.List;

public class DialogueSearchResultEvent {
	public List<AVIMConversation> conversationList;

	public DialogueSearchResultEvent(List<AVIMConversation> conversationList) {
		this.conversationList = conversationList;
	}

	public boolean hasResult() {
		return conversationList != null && !conversationList.isEmpty();
	}
}
