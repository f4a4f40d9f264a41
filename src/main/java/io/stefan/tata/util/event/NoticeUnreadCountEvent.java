/*
 * Carries an int count as a public field set at construction.
 */
package io.stefan.tata.util.event;

public class NoticeUnreadCountEvent {
	public int count;

	public NoticeUnreadCountEvent(int count) {
		this.count = count;
	}
}
