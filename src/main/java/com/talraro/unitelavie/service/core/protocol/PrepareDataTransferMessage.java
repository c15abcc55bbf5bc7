/*
 * JSON message of type PrepareDataTransfer carrying a transfer id, a transfer type and the
 * opposite machine's id, under the keys transfer_id, transfer_type and opposite_machine_id.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.TransferType;

public class PrepareDataTransferMessage extends AbstractMessage {

    @JSONField(name = "transfer_id")
    private String transferId;

    @JSONField(name = "transfer_type")
    private TransferType transferType;

    @JSONField(name = "opposite_machine_id")
    private String oppositeMachineId;

    public PrepareDataTransferMessage() {
        super(MessageType.PrepareDataTransfer);
    }

    /**
     * Takes no message id, so the base assigns a random UUID. That id is separate from transferId,
     * which is written under its own transfer_id key; null arguments are stored as given.
     */
    public PrepareDataTransferMessage(String transferId, TransferType transferType, String oppositeMachineId) {
        super(MessageType.PrepareDataTransfer);
        this.transferId = transferId;
        this.transferType = transferType;
        this.oppositeMachineId = oppositeMachineId;
    }

    public String getTransferId() {
        return transferId;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    public String getOppositeMachineId() {
        return oppositeMachineId;
    }

    public void setOppositeMachineId(String oppositeMachineId) {
        this.oppositeMachineId = oppositeMachineId;
    }

    public TransferType getTransferType() {
        return transferType;
    }

    public void setTransferType(TransferType transferType) {
        this.transferType = transferType;
    }
}
