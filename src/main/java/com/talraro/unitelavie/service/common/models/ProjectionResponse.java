/*
 * Event value for a peer's answer to a projection request: the peer's address and machine, the
 * event type, an error code and, for answer events, the SDP text of the WebRTC answer. Instances
 * are filled through setters. toString prints machineName, which has only a setter, but leaves out
 * webRtcAnswer, so the SDP body never appears in its output.
 */
package com.talraro.unitelavie.service.common.models;

import com.talraro.unitelavie.service.common.ProjectionError;
import com.talraro.unitelavie.service.common.ProjectionEventType;

/**
 * 投屏应答事件
 */
public class ProjectionResponse {

    /**
     * 对端 IP 地址
     */
    private String address;

    private String machineId;

    private String machineName;

    private ProjectionEventType type;

    /**
     * This stays null unless setError is called.
     */
    private ProjectionError error;

    /**
     * SDP text of the peer's WebRTC answer; only set for answer events.
     */
    private String webRtcAnswer;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public ProjectionEventType getType() {
        return type;
    }

    public void setType(ProjectionEventType type) {
        this.type = type;
    }

    public ProjectionError getError() {
        return error;
    }

    public void setError(ProjectionError error) {
        this.error = error;
    }

    public String getWebRtcAnswer() {
        return webRtcAnswer;
    }

    public void setWebRtcAnswer(String webRtcAnswer) {
        this.webRtcAnswer = webRtcAnswer;
    }

    @Override
    public String toString() {
        return "ProjectionResponse{address='" + address + "', machineId='" + machineId
                + "', machineName='" + machineName + "', type=" + type + ", error=" + error + "}";
    }
}
