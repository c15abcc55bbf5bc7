/*
 * Pairs an event type with an untyped payload, which brokers hand to their listener.
 */
package com.talraro.unitelavie.service.core.brokers;

public class BrokerEventArgs {

    private BrokerEventType type;
    private Object args;


    /**
     * NO Arguments Constructor. *
     */
    public BrokerEventArgs() {
    }

    /**
     * ALL Arguments Constructor.
     *
     * @param type
     */
    public BrokerEventArgs(BrokerEventType type, Object args) {
        this.type = type;
        this.args = args;
    }

    public BrokerEventType getType() {
        return type;
    }

    public void setType(BrokerEventType type) {
        this.type = type;
    }

    /**
     * The clazz argument only fixes T and is never checked; the cast is unchecked, so a payload of
     * another type fails with ClassCastException where the caller uses the result. A null payload
     * returns null.
     */
    public <T> T getArgs(Class<T> clazz) {
        if(args!=null)
            return (T)args;

        return null;
    }

    public void setArgs(Object args) {
        this.args = args;
    }

    @Override
    public String toString() {
        return "BrokerEventArgs{" +
                "type=" + type +
                ", args=" + args +
                '}';
    }

}
