/*
 * One entry of a data transfer: its name, category, progress state, and source and destination
 * paths. The JSONField annotations set the capitalized keys that fastjson2 writes and reads, such
 * as SourcePath and DestinationPath, so those keys, not the Java names, form the JSON shape. The
 * fields are public and also have plain accessors that only read or assign them, so callers may
 * set values either way with the same effect.
 */
package com.talraro.unitelavie.service.common.models;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.DataTransferState;
import com.talraro.unitelavie.service.common.DataTransferType;

public class DataTransferItem {

    @JSONField(name = "Name")
    public String name;

    @JSONField(name = "State")
    public DataTransferState state;

    @JSONField(name = "Type")
    public DataTransferType type;

    @JSONField(name = "SourcePath")
    public String sourcePath;

    @JSONField(name = "DestinationPath")
    public String destinationPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataTransferState getState() {
        return state;
    }

    public void setState(DataTransferState state) {
        this.state = state;
    }

    public DataTransferType getType() {
        return type;
    }

    public void setType(DataTransferType type) {
        this.type = type;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getDestinationPath() {
        return destinationPath;
    }

    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }
}
