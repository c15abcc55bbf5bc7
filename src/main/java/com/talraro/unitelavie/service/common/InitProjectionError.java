/*
 * Result of starting projection: success, session already exists, or user refused.
 */
package com.talraro.unitelavie.service.common;

public enum InitProjectionError {
    NoError,
    ErrorProjectionSessionExist,
    ErrorUserRefused;
}
