/*
 * Marks whether this side sends or receives in a data transfer.
 */
package com.talraro.unitelavie.service.common;

public enum DataTransferRole {
    SENDER,
    RECEIVER;
}
