/*
 * Describes one machine: its identity, host name, MAC and IP addresses, role with the time that
 * role was updated, device type, online state and two pickup flags. toString writes the object as
 * JSON with the keys given by the JSONField annotations, such as Id and MacAddresss, and parse
 * reads that same form back, so the two round-trip through fastjson2. clone builds a fresh
 * instance through the setters rather than through Object.clone, copying each field by plain
 * assignment.
 */
package com.talraro.unitelavie.service.common.models;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.MachineRole;
import com.talraro.unitelavie.service.common.MachineState;
import com.talraro.unitelavie.service.common.MachineType;

import java.util.Date;
import java.util.List;

/**
 * 机器信息描述
 */
public class MachineInfo implements Cloneable {
    /**
     * 机器标识
     */
    @JSONField(name = "Id")
    private String id;

    /**
     * 主机名称
     */
    @JSONField(name = "Name")
    private String name;

    /**
     * 所有MAC地址
     */
    @JSONField(name = "MacAddresss")
    private List<String> macAddresss;

    /**
     * 地址
     */
    @JSONField(name = "IpAddress")
    private String ipAddress;

    /**
     * 机器角色
     */
    @JSONField(name = "Role")
    private MachineRole role;

    /**
     * 机器类型
     */
    @JSONField(name = "Type")
    private MachineType type;

    /**
     * 状态
     */
    @JSONField(name = "State")
    private MachineState state;

    /**
     * 角色更新时间
     */
    @JSONField(name = "RoleUpdateTime")
    private Date roleUpdateTime;

    /**
     * 导入引擎是否开启
     */
    @JSONField(name = "IsPickupEnable")
    private Boolean pickupEnable;

    /**
     * 导入引擎是否可用
     */
    @JSONField(name = "IsPickupCapable")
    private Boolean pickupCapable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public List<String> getMacAddresss() {
        return macAddresss;
    }

    public void setMacAddresss(List<String> macAddresss) {
        this.macAddresss = macAddresss;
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

    public MachineState getState() {
        return state;
    }

    public void setState(MachineState state) {
        this.state = state;
    }

    public MachineType getType() {
        return type;
    }

    public void setType(MachineType type) {
        this.type = type;
    }

    public Boolean getPickupCapable() {
        return pickupCapable;
    }

    public void setPickupCapable(Boolean pickupCapable) {
        this.pickupCapable = pickupCapable;
    }

    public Boolean getPickupEnable() {
        return pickupEnable;
    }

    public void setPickupEnable(Boolean pickupEnable) {
        this.pickupEnable = pickupEnable;
    }

    @Override
    public String toString() {
        // Key names follow the JSONField annotations, so pickupEnable is written as
        // IsPickupEnable, and parse expects those same keys.
        return JSON.toJSONString(this);
    }

    /**
     * Builds an instance from a JSON string in the toString form; keys absent from the input leave
     * their fields null.
     */
    public static MachineInfo parse(String val) {
        return JSON.parseObject(val, MachineInfo.class);
    }

    /**
     * Copies all ten fields; a field added to the class must also be copied here, or clones will
     * come back without it.
     */
    @Override
    public MachineInfo clone() {
        MachineInfo machine = new MachineInfo();
        machine.setId(this.id);
        machine.setIpAddress(this.ipAddress);
        // The MAC list is shared, not copied, so adding an address to a clone's list also changes
        // the original's list.
        machine.setMacAddresss(this.macAddresss);
        machine.setRole(this.role);
        machine.setPickupCapable(this.pickupCapable);
        machine.setPickupEnable(this.pickupEnable);
        // The Date is shared as well, so calling setTime on one instance's Date alters the
        // other's.
        machine.setRoleUpdateTime(this.roleUpdateTime);
        machine.setState(this.state);
        machine.setType(this.type);
        machine.setName(this.name);
        return machine;
    }
}
