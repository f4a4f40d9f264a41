/*
 * Carries an int count as a public field set at construction.
 */
package io.stefan.tata.util.event;

public class DialogueUnreadCountEvent {
	public int count;

	public DialogueUnreadCountEvent(int count) {
		this.count = count;
	}
}
