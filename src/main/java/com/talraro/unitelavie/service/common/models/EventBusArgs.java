/*
 * Message carried on an event bus: an EventBusType tag with an untyped payload.
 */
package com.talraro.unitelavie.service.common.models;

import com.talraro.unitelavie.service.common.EventBusType;

public class EventBusArgs {
    public EventBusType type;

    private Object args;

    public EventBusArgs() {
    }

    public EventBusArgs(EventBusType type, Object args) {
        this.type = type;
        this.args = args;
    }

    /**
     * Returns the payload cast to T, or null when none is set; the cast is unchecked, so a payload
     * of the wrong type fails only where the caller uses the result.
     */
    public <T> T getArgs(Class<T> targetType) {
        if (this.args != null) {
            return (T) this.args;
        } else {
            return null;
        }
    }

    public void setArgs(Object args) {
        this.args = args;
    }

    @Override
    public String toString() {
        return "EventBusArgs{" +
                "type=" + type +
                ", args=" + args +
                '}';
    }
}
