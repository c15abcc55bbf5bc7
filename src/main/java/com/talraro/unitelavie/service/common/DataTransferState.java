/*
 * Stages a transfer item passes through: preparing, transferring, completed.
 */
package com.talraro.unitelavie.service.common;

public enum DataTransferState {
    Preparing,
    Transfering,
    Completed;
}
