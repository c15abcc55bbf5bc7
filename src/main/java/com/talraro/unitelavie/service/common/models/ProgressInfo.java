/*
 * Snapshot of a file transfer's progress: its id, category, role, state and error code, plus rate,
 * speed, remaining time, current file and file counts. Every field is a nullable object, and the
 * class only stores what callers set. It computes nothing, so speed and remainTime arrive as
 * already-formatted text.
 */
package com.talraro.unitelavie.service.common.models;

import com.talraro.unitelavie.service.common.DataTransferError;
import com.talraro.unitelavie.service.common.DataTransferRole;
import com.talraro.unitelavie.service.common.DataTransferState;
import com.talraro.unitelavie.service.common.DataTransferType;

/**
 * 文件传送进度描述
 */
public class ProgressInfo {
    /**
     * 文件传送唯一标识
     */
    private String id;

    /**
     * 文件传送类型
     */
    private DataTransferType type;

    /**
     * 执行角色
     */
    private DataTransferRole role;

    /**
     * 传送状态
     */
    private DataTransferState state;

    /**
     * 传送错误码
     */
    private DataTransferError error;

    /**
     * Stored as given; nothing here limits it to a range or relates it to the file counts.
     */
    private Double transferRate;

    /**
     * Printed by toString under the label transferredFileCount.
     */
    private Integer fileCount;

    /**
     * Free-form text, so any unit formatting is done by whoever sets it.
     */
    private String speed;

    /**
     * Name of the file in progress, kept as the setter's caller supplies it.
     */
    private String currentTransferFile;

    private String remainTime;
    /**
     * Printed by toString under the label fileCount, not totalFile.
     */
    private Integer totalFile;

    /**
     * Leaves every field null until set.
     */
    public ProgressInfo() {
    }

    /**
     * Sets only id, type, state and error; role and the six progress fields stay null until their
     * setters run.
     */
    public ProgressInfo(String id, DataTransferType type, DataTransferState state, DataTransferError error) {
        this.id = id;
        this.type = type;
        this.state = state;
        this.error = error;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DataTransferRole getRole() {
        return role;
    }

    public void setRole(DataTransferRole role) {
        this.role = role;
    }

    public DataTransferType getType() {
        return type;
    }

    public void setType(DataTransferType type) {
        this.type = type;
    }

    public DataTransferState getState() {
        return state;
    }

    public void setState(DataTransferState state) {
        this.state = state;
    }

    public DataTransferError getError() {
        return error;
    }

    public void setError(DataTransferError error) {
        this.error = error;
    }

    public String getCurrentTransferFile() {
        return currentTransferFile;
    }

    public void setCurrentTransferFile(String currentTransferFile) {
        this.currentTransferFile = currentTransferFile;
    }

    public String getRemainTime() {
        return remainTime;
    }

    public void setRemainTime(String remainTime) {
        this.remainTime = remainTime;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public Double getTransferRate() {
        return transferRate;
    }

    public void setTransferRate(Double transferRate) {
        this.transferRate = transferRate;
    }

    public Integer getTotalFile() {
        return totalFile;
    }

    public void setTotalFile(Integer totalFile) {
        this.totalFile = totalFile;
    }

    public Integer getFileCount() {
        return fileCount;
    }

    public void setFileCount(Integer fileCount) {
        this.fileCount = fileCount;
    }

    /**
     * The fileCount label carries totalFile and the transferredFileCount label carries fileCount,
     * so read log lines by value rather than by field name.
     */
    @Override
    public String toString() {
        return "ProgressInfo{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", state=" + state +
                ", error=" + error +
                ", currentTransferFile='" + currentTransferFile + '\'' +
                ", speed='" + speed + '\'' +
                ", remainTime='" + remainTime + '\'' +
                ", transferRate=" + transferRate + '\'' +
                ", fileCount=" + totalFile + '\'' +
                ", transferredFileCount=" + fileCount + '}';
    }
}
