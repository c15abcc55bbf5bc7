/*
 * Reply telling the peer whether this side is ready for the announced data transfer.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;

/**
 * Answer to PrepareDataTransfer; its id is the transfer id being answered, set by the caller.
 */
public class PrepareDataTransferResultMessage extends AbstractMessage {

    /**
     * This is a primitive, so a body without the key decodes as false.
     */
    @JSONField(name = "prepared")
    private boolean prepared;

    public PrepareDataTransferResultMessage() {
        super(MessageType.PrepareDataTransferResult);
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }
}
