/*
 * Carries a user id as a public field set by the constructor.
 */
package io.stefan.tata.util.event;

public class AvatarClickEvent {
    public String userId;

    public AvatarClickEvent(String userId) {
        this.userId = userId;
    }
}
