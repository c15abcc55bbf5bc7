/*
 * Answers a stop-projection request with a StopProjectionResult message whose single payload is an
 * error value, serialised under the "error" key. The empty constructor leaves that error null for
 * deserialisation, and the other constructor sets it directly.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.StopProjectionError;

public class StopProjectionResultMessage extends AbstractMessage {

    /**
     * 错误
     */
    @JSONField(name = "error")
    private StopProjectionError error;

    public StopProjectionResultMessage() {
        super(MessageType.StopProjectionResult);
    }

    public StopProjectionResultMessage(StopProjectionError error) {
        super(MessageType.StopProjectionResult);
        this.error = error;
    }

    public StopProjectionError getError() {
        return error;
    }

    public void setError(StopProjectionError error) {
        this.error = error;
    }

}
