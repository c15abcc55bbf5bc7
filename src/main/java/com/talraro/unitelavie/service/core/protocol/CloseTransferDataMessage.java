/*
 * JSON message of type CloseTransferData that carries one transfer type under the key
 * transfer_type, alongside the inherited id and msg_type.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.TransferType;

public class CloseTransferDataMessage extends AbstractMessage {
    /**
     * 传输类型
     */
    @JSONField(name = "transfer_type")
    private TransferType transferType;

    public CloseTransferDataMessage() {
        super(MessageType.CloseTransferData);
    }

    /**
     * The base constructor first assigns a random UUID, then setId replaces it with the caller's
     * id. A null id is stored as null.
     */
    public CloseTransferDataMessage(String id, TransferType transferType) {
        super(MessageType.CloseTransferData);
        super.setId(id);
        this.transferType = transferType;
    }

    @Override
    public String getId() {
        return super.getId();
    }

    @Override
    public void setId(String id) {
        super.setId(id);
    }

    public TransferType getTransferType() {
        return transferType;
    }

    public void setTransferType(TransferType transferType) {
        this.transferType = transferType;
    }
}
