/*
 * EventBus payload pairing an integer event type with any positional values.
 */
package com.weltevel.baselib.com;

public class MessageEvent {

    public int eventType;

    public Object[] values;

    public MessageEvent(int eventType, Object... values) {
        this.eventType = eventType;
        this.values = values;
    }
}
