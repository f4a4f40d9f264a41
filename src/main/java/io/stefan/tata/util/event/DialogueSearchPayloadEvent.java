/*
 * Carries a CharSequence payload as a public field set at construction.
 */
package io.stefan.tata.util.event;

public class DialogueSearchPayloadEvent {
	public CharSequence payload;

	public DialogueSearchPayloadEvent(CharSequence payload) {
		this.payload = payload;
	}
}
