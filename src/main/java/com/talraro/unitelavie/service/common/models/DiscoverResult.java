/*
 * Holds one answer to a group search: the machine that replied, the address the reply came from,
 * that machine's role, and the group it belongs to along with the group's member list. The class
 * has only getters and setters and validates nothing, so every field stays null until it is set.
 */
package com.talraro.unitelavie.service.common.models;

import com.alibaba.fastjson2.JSON;
import com.talraro.unitelavie.service.common.MachineRole;

import java.util.List;

/**
 * 搜索到的群组：应答机器及其群组成员
 */
public class DiscoverResult {

    private String groupId;

    private String groupName;

    private String machineId;

    private String machineName;

    /**
     * Source address of the reply datagram, not an address carried in its body.
     */
    private String machineIPAddress;

    private MachineRole role;

    /**
     * setGroupMembers stores the list it is given and getGroupMembers returns that same object,
     * not a copy.
     */
    private List<MachineInfo> groupMembers;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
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

    public String getMachineIPAddress() {
        return machineIPAddress;
    }

    public void setMachineIPAddress(String machineIPAddress) {
        this.machineIPAddress = machineIPAddress;
    }

    public MachineRole getRole() {
        return role;
    }

    public void setRole(MachineRole role) {
        this.role = role;
    }

    public List<MachineInfo> getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(List<MachineInfo> groupMembers) {
        this.groupMembers = groupMembers;
    }

    @Override
    public String toString() {
        // fastjson2 serializes the object through its getters, so the output is a JSON object with
        // every field, which suits log lines.
        return JSON.toJSONString(this);
    }
}
