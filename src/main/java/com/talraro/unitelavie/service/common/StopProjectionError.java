/*
 * Result of stopping projection: success or no existing session.
 */
package com.talraro.unitelavie.service.common;

public enum StopProjectionError {
    NoError,
    ErrorProjectionSessionNotExist,;
}
