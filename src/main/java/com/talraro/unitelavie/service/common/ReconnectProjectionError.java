/*
 * Result of reconnecting projection: success or no existing session.
 */
package com.talraro.unitelavie.service.common;

public enum ReconnectProjectionError {
    NoError,
    ErrorProjectionSessionNotExist;
}
