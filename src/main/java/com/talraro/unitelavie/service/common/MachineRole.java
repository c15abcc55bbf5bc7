package com.talraro.unitelavie.service.common;

/** 机器角色信息
 */
public enum MachineRole {
    /**
     * Serialized by name under the MachineInfo key Role, so renaming a constant changes the wire
     * value.
     */
    Undefine,       // 未定义
    PickupEngine,   // 数据传送引擎
    Normal          // 正常角色
}
