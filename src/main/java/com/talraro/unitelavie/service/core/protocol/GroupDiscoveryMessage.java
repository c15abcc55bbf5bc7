/*
 * One message type serves both sides of a group search. The searching machine broadcasts it, and
 * each machine that hears it answers with the same class filled with its own identity and role. If
 * the answering machine is in a group, it also fills in that group's id, name and member list.
 * Field names map to snake_case JSON keys through the annotations.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.MachineRole;
import com.talraro.unitelavie.service.common.models.MachineInfo;

import java.util.List;

/**
 * Used both as the broadcast search request and as its unicast reply. Without a group the group id
 * and name are empty and groupMachines is null.
 */
public class GroupDiscoveryMessage extends AbstractMessage {

    @JSONField(name = "group_id")
    private String groupId;

    @JSONField(name = "group_name")
    private String groupName;

    /**
     * Nested members are written with MachineInfo's own JSON mapping, and the list is stored by
     * reference.
     */
    @JSONField(name = "group_machines")
    private List<MachineInfo> groupMachines;

    @JSONField(name = "machine_id")
    private String machineId;

    @JSONField(name = "machine_name")
    private String machineName;

    /**
     * Role of the machine named by machineId and machineName in this same message.
     */
    @JSONField(name = "machine_role")
    private MachineRole machineRole;

    public GroupDiscoveryMessage() {
        super(MessageType.GroupDiscovery);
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

    public List<MachineInfo> getGroupMachines() {
        return groupMachines;
    }

    public void setGroupMachines(List<MachineInfo> groupMachines) {
        this.groupMachines = groupMachines;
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

    public MachineRole getMachineRole() {
        return machineRole;
    }

    public void setMachineRole(MachineRole machineRole) {
        this.machineRole = machineRole;
    }
}
