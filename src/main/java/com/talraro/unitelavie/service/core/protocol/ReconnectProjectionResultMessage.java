/*
 * JSON reply of type ReconnectProjectionResult that carries one error value.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.ReconnectProjectionError;

public class ReconnectProjectionResultMessage extends AbstractMessage {

    /**
     * Written under the key error rather than the field name. The field is public, so it can be
     * set with or without the setter.
     */
    @JSONField(name = "error")
    public ReconnectProjectionError reconnectProjectionError;

    public ReconnectProjectionResultMessage() {
        super(MessageType.ReconnectProjectionResult);
    }

    public ReconnectProjectionError getReconnectProjectionError() {
        return reconnectProjectionError;
    }

    public void setReconnectProjectionError(ReconnectProjectionError reconnectProjectionError) {
        this.reconnectProjectionError = reconnectProjectionError;
    }
}
