/*
 * Carries the file names and total byte count that announce a transfer. Its message id doubles as
 * the share id, which is why the three-argument constructor overwrites the generated id.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;

import java.util.List;

/**
 * Names of the files of a transfer and their summed size; the message id is the share id.
 */
public class FileListMessage extends AbstractMessage {

    @JSONField(name = "file_list")
    private List<String> fileList;

    /**
     * This is a boxed Long, so an absent key decodes to null rather than 0.
     */
    @JSONField(name = "total_size")
    private Long totalSize;

    /**
     * No-argument form, used when JSON decoding or setters fill the fields.
     */
    public FileListMessage() {
        super(MessageType.FileList);
    }

    /**
     * The given id replaces the random one from the super constructor; the list is kept by
     * reference, not copied.
     */
    public FileListMessage(String id, Long totalSize, List<String> fileNames) {
        super(MessageType.FileList);
        setId(id);
        this.totalSize = totalSize;
        this.fileList = fileNames;
    }

    public List<String> getFileList() {
        return fileList;
    }

    public void setFileList(List<String> fileList) {
        this.fileList = fileList;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(Long totalSize) {
        this.totalSize = totalSize;
    }
}
