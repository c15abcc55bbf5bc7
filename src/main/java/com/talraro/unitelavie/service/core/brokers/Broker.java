/*
 * Contract for brokers that report core events through one listener callback.
 */
package com.talraro.unitelavie.service.core.brokers;

public interface Broker {

    interface OnEventListener {
        void onEvent(BrokerEventArgs args);
    }

    void setOnEventListener(OnEventListener eventListener);

}
