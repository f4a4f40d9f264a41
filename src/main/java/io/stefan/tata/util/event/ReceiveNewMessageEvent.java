/*
 * Holds nothing; receivers act only on the type itself.
 */
package io.stefan.tata.util.event;

public class ReceiveNewMessageEvent {
}
