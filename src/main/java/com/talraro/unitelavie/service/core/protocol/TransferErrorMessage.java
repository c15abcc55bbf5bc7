/*
 * Reports a failed data transfer as a TransferError message, naming the file by its file_id and
 * the failure by a DataTransferError under "error".
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.DataTransferError;

public class TransferErrorMessage extends AbstractMessage {

    /**
     * 文件 id
     */
    @JSONField(name = "file_id")
    private String fileId;

    /**
     * 错误
     */
    @JSONField(name = "error")
    private DataTransferError error;

    public TransferErrorMessage() {
        super(MessageType.TransferError);
    }

    /**
     * The id goes into the inherited message id through setId, separate from fileId, so one
     * message carries both the message id and the file id.
     */
    public TransferErrorMessage(String id, String fileId, DataTransferError error) {
        super(MessageType.TransferError);
        super.setId(id);
        this.fileId = fileId;
        this.error = error;
    }

    public DataTransferError getError() {
        return error;
    }

    public void setError(DataTransferError error) {
        this.error = error;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
