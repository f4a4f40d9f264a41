/*
 * Carries an int position as a public field set at construction.
 */
package io.stefan.tata.util.event;

public class DialogueDeleteEvent {
	public int position;

	public DialogueDeleteEvent(int position) {
		this.position = position;
	}
}
