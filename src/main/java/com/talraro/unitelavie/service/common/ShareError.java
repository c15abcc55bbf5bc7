/*
 * Result codes for a share: success, user rejection, insufficient storage, busy.
 */
package com.talraro.unitelavie.service.common;

public enum ShareError {
    ErrorNoError,
    ErrorUserReject,
    ErrorInsufficientStorage,
    ErrorBusy;
}
