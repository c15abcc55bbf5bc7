/*
 * States a share reports, from receipt and acceptance to its failure outcomes.
 */
package com.talraro.unitelavie.service.common;

public enum ShareState {
    RECEIVE,
    ACCEPTED,
    REJECT,
    CANCEL,
    TIMEOUT,
    DISCONNECTION,
    INSUFFICIENT_STORAGE,
    BUSY
}
