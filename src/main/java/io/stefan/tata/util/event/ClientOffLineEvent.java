/*
 * Carries an int code as a public field set by the constructor.
 */
package io.stefan.tata.util.event;

public class ClientOffLineEvent {
	public int code;
	public ClientOffLineEvent(int code) {
		this.code = code;
	}
}
