/*
 * JSON message of type Reject that carries one reason value under the key reason, next to the
 * inherited id and msg_type.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.ConnectRejectReason;

public class RejectMessage extends AbstractMessage {

    @JSONField(name = "reason")
    private ConnectRejectReason reason;

    public RejectMessage() {
        super(MessageType.Reject);
    }

    /**
     * Sets the reason through setReason on top of the random id and type. A null reason is stored
     * as given.
     */
    public RejectMessage(ConnectRejectReason reason) {
        super(MessageType.Reject);
        setReason(reason);
    }

    public ConnectRejectReason getReason() {
        return reason;
    }

    public void setReason(ConnectRejectReason reason) {
        this.reason = reason;
    }
}
