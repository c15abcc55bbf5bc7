/*
 * Event message wrapping a list of MachineInfo records; MenuFragment receives it through EventBus
 * and copies its entries into the drawer's device list, and toString prints the list for logging.
 */
package com.talraro.unitelavie.event;

import com.talraro.unitelavie.service.common.models.MachineInfo;

import java.util.List;

public class MachineListEventMsg implements IEventMsg {

    private final List<MachineInfo> mMachineInfoList;

    public MachineListEventMsg(List<MachineInfo> machineInfoList) {
        this.mMachineInfoList = machineInfoList;
    }

    public List<MachineInfo> getMachineInfoList() {
        return mMachineInfoList;
    }

    @Override
    public String toString() {
        return "MachineListEventMsg{" +
                ", mMachineInfoList=" + mMachineInfoList +
                '}';
    }
}
