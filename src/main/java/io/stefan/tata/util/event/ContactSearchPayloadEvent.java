/*
 * Carries a CharSequence payload as a public field set at construction.
 */
package io.stefan.tata.util.event;

public class ContactSearchPayloadEvent {
	public CharSequence payload;

	public ContactSearchPayloadEvent(CharSequence payload) {
		this.payload = payload;
	}
}
