/*
 * An event object that holds an integer kind, assigned through setType.
 */
package io.stefan.tata.util;

/**
 * 通用通知事件，type 区分通知种类。
 */
public class NotifyEvent<T> {
    private int type;

    public void setType(int type) {
        this.type = type;
    }
}
