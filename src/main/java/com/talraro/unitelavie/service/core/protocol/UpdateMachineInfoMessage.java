/*
 * Sends a MachineInfo model as an UpdateMachineInfo message. On the wire the JSON key is "info",
 * not the Java name machineInfo, and the empty constructor leaves it null.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.models.MachineInfo;

public class UpdateMachineInfoMessage extends AbstractMessage {

    /**
     * 机器信息
     */
    @JSONField(name = "info")
    private MachineInfo machineInfo;

    public UpdateMachineInfoMessage() {
        super(MessageType.UpdateMachineInfo);
    }

    public UpdateMachineInfoMessage(MachineInfo machineInfo) {
        super(MessageType.UpdateMachineInfo);
        this.machineInfo = machineInfo;
    }

    public MachineInfo getMachineInfo() {
        return machineInfo;
    }

    public void setMachineInfo(MachineInfo machineInfo) {
        this.machineInfo = machineInfo;
    }

}
