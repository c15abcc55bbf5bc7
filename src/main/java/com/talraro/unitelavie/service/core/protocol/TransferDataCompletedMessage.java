/*
 * Signals that a transfer of a given DataTransferType has finished, sent as a
 * TransferDataCompleted message.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.DataTransferType;

public class TransferDataCompletedMessage extends AbstractMessage {

    /**
     * 数据类型
     */
    @JSONField(name = "data_type")
    private DataTransferType dataType;

    public TransferDataCompletedMessage() {
        super(MessageType.TransferDataCompleted);
    }

    /**
     * The id is not a field of this class; it goes into the inherited message id through setId, so
     * the notice carries that id on the wire.
     */
    public TransferDataCompletedMessage(String id, DataTransferType dataType) {
        super(MessageType.TransferDataCompleted);
        super.setId(id);
        this.dataType = dataType;
    }

    public DataTransferType getDataType() {
        return dataType;
    }

    public void setDataType(DataTransferType dataType) {
        this.dataType = dataType;
    }

}
