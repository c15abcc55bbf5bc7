/*
 * Event value carrying a projection request from a peer: the address it came from, the machine
 * that sent it and the kind of event. For the start of a session it also carries the initiator
 * role and whether WebRTC is ready. Instances are filled through setters, and toString prints
 * every field, including the two that have only setters.
 */
package com.talraro.unitelavie.service.common.models;

import com.talraro.unitelavie.service.common.ProjectionEventType;
import com.talraro.unitelavie.service.common.WirelessDisplayInitiatorRole;

/**
 * 投屏请求事件
 */
public class ProjectionRequest {

    /**
     * 对端 IP 地址
     */
    private String address;

    private String machineId;

    private String machineName;

    private ProjectionEventType type;

    /**
     * Set only for INIT requests; null otherwise.
     */
    private WirelessDisplayInitiatorRole initiatorRole;

    /**
     * This is a primitive, so it reads false until setWebRtcReady is called.
     */
    private boolean webRtcReady;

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

    public String getMachineName() {
        return machineName;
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

    public void setInitiatorRole(WirelessDisplayInitiatorRole initiatorRole) {
        this.initiatorRole = initiatorRole;
    }

    public void setWebRtcReady(boolean webRtcReady) {
        this.webRtcReady = webRtcReady;
    }

    @Override
    public String toString() {
        return "ProjectionRequest{address='" + address + "', machineId='" + machineId
                + "', machineName='" + machineName + "', type=" + type
                + ", initiatorRole=" + initiatorRole + ", webRtcReady=" + webRtcReady + "}";
    }
}
