package com.talraro.unitelavie.service.common;

/** 机器状态信息
 */
public enum MachineState {
    /**
     * Serialized by name under the MachineInfo key State.
     */
    Offline,        // 离线
    Online          // 在线
}
