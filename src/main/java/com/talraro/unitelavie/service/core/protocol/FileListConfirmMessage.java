/*
 * JSON message of type FileListConfirm with no fields of its own. The id constructor replaces the
 * random UUID with the caller's id.
 */
package com.talraro.unitelavie.service.core.protocol;

public class FileListConfirmMessage extends AbstractMessage {

    public FileListConfirmMessage() {
        super(MessageType.FileListConfirm);
    }

    public FileListConfirmMessage(String id) {
        super(MessageType.FileListConfirm);
        setId(id);
    }
}
