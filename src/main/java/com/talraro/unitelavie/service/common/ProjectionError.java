/*
 * Result codes for projection operations, covering a missing app, session existence, refusal and
 * an app not stopped.
 */
package com.talraro.unitelavie.service.common;

public enum ProjectionError {
    UNKNOWN,
    NO_ERROR,
    PROJECTION_APP_NOT_INSTALLED,
    PROJECTION_SESSION_EXISTS,
    PROJECTION_SESSION_NOT_EXISTS,
    USER_REFUSED,
    PROJECTION_APP_NOT_STOP
}
