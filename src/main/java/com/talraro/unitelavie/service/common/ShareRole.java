/*
 * Marks whether this side sends or receives a share.
 */
package com.talraro.unitelavie.service.common;

public enum ShareRole {
    SENDER,
    RECEIVER
}
