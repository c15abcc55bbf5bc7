package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.MachineRole;
import com.talraro.unitelavie.service.common.MachineState;
import com.talraro.unitelavie.service.common.MachineType;

import java.util.Date;
import java.util.List;

/**
 * Positive answer to a ConnectMessage, describing the accepting machine and its group. groupPwd
 * carries the AES-encrypted group password as text.
 */
public class AcceptMessage extends AbstractMessage {

    @JSONField(name = "group_id")
    private String groupId;

    @JSONField(name = "group_name")
    private String groupName;

    @JSONField(name = "group_pwd")
    private String groupPwd;

    @JSONField(name = "machine_id")
    private String machineId;

    @JSONField(name = "machine_name")
    private String machineName;

    @JSONField(name = "mac")
    private List<String> mac;

    @JSONField(name = "role")
    private MachineRole role;

    @JSONField(name = "role_update_time")
    private Date roleUpdateTime;

    @JSONField(name = "type")
    private MachineType type;

    @JSONField(name = "state")
    private MachineState state;

    @JSONField(name = "pickup_capable")
    private Boolean pickupCapable;

    @JSONField(name = "pickup_enable")
    private Boolean pickupEnable;

    public AcceptMessage() {
        super(MessageType.Accept);
    }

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

    public String getGroupPwd() {
        return groupPwd;
    }

    public void setGroupPwd(String groupPwd) {
        this.groupPwd = groupPwd;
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

    public List<String> getMac() {
        return mac;
    }

    public void setMac(List<String> mac) {
        this.mac = mac;
    }

    public MachineRole getRole() {
        return role;
    }

    public void setRole(MachineRole role) {
        this.role = role;
    }

    public Date getRoleUpdateTime() {
        return roleUpdateTime;
    }

    public void setRoleUpdateTime(Date roleUpdateTime) {
        this.roleUpdateTime = roleUpdateTime;
    }

    public MachineType getType() {
        return type;
    }

    public void setType(MachineType type) {
        this.type = type;
    }

    public MachineState getState() {
        return state;
    }

    public void setState(MachineState state) {
        this.state = state;
    }

    /**
     * Boxed, so it is null when the JSON lacked the key.
     */
    @JSONField(name = "pickup_capable")
    public Boolean isPickupCapable() {
        return pickupCapable;
    }

    public void setPickupCapable(Boolean pickupCapable) {
        this.pickupCapable = pickupCapable;
    }

    /**
     * Same null rule as isPickupCapable.
     */
    @JSONField(name = "pickup_enable")
    public Boolean isPickupEnable() {
        return pickupEnable;
    }

    public void setPickupEnable(Boolean pickupEnable) {
        this.pickupEnable = pickupEnable;
    }
}
