/*
 * Describes a group as it is stored and sent: its id, name, password and member machines. Each
 * field is written under the capitalized JSON key named in its annotation, so fastjson2 reads and
 * writes the same keys in both directions. Apart from plain accessors, clone produces an
 * independent copy that can be edited without touching the original. toString renders the whole
 * object as that JSON, password included.
 */
package com.talraro.unitelavie.service.common.models;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组信息描述
 */
public class GroupInfo implements Cloneable {
    /**
     * 群组标识
     */
    @JSONField(name = "Id")
    private String id;

    /**
     * 群组名称
     */
    @JSONField(name = "Name")
    private String name;

    /**
     * 群组密码
     */
    @JSONField(name = "Pwd")
    private String pwd;

    /**
     * 群组成员
     */
    @JSONField(name = "Machines")
    private List<MachineInfo> machines;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /**
     * The list is kept by reference, so callers that add or remove members change this group.
     */
    public List<MachineInfo> getMachines() {
        return machines;
    }

    public void setMachines(List<MachineInfo> machines) {
        this.machines = machines;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * The copy gets its own member list holding clones of the members, so changing either the list
     * or a member through the copy leaves this group untouched. A null list stays null.
     */
    @Override
    public GroupInfo clone() {
        GroupInfo group = new GroupInfo();
        group.setId(this.id);
        group.setName(this.name);
        group.setPwd(this.pwd);
        if (this.machines != null) {
            // The new list is sized to the source, so it fills without growing. Member order is
            // kept, and null entries stay null in the same positions.
            List<MachineInfo> list = new ArrayList<>(this.machines.size());
            for (MachineInfo machine : this.machines) {
                list.add(machine == null ? null : machine.clone());
            }
            group.setMachines(list);
        }
        return group;
    }
}
