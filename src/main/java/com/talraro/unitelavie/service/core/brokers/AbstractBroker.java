/*
 * Holds the single event listener that subclass brokers notify; each call to set replaces the
 * previous one.
 */
package com.talraro.unitelavie.service.core.brokers;

public class AbstractBroker implements Broker {
    protected OnEventListener eventListener = null;


    @Override
    public void setOnEventListener(OnEventListener eventListener){
        this.eventListener = eventListener;
    }

}
