/*
 * Immutable outcome of a join attempt: a success flag and, on failure, the reject reason. Both
 * values are final, fixed in the constructor and only read after that.
 */
package com.talraro.unitelavie.service.common.models;

import com.talraro.unitelavie.service.common.ConnectRejectReason;

/**
 * 加入群组结果；成功时 reason 为 null
 */
public class JoinGroupResult {

    private final boolean success;

    private final ConnectRejectReason reason;

    public JoinGroupResult(boolean success, ConnectRejectReason reason) {
        this.success = success;
        this.reason = reason;
    }

    public boolean isSuccess() {
        return success;
    }

    public ConnectRejectReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "JoinGroupResult{success=" + success + ", reason=" + reason + "}";
    }
}
