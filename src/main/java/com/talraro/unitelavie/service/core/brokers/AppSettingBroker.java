/*
 * Lazily created singleton that forwards application-setting calls to the AppsSettingManager
 * singleton. Renaming the local machine also pushes the updated machine info to MachineManager and
 * to the stored group member list, so all three hold the same name.
 */
package com.talraro.unitelavie.service.core.brokers;

import com.talraro.unitelavie.service.common.models.GroupInfo;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.core.AppsSettingManager;
import com.talraro.unitelavie.service.core.MachineManager;

public class AppSettingBroker extends AbstractBroker {

    /*** Single Instance(Object) of AppSettingBroker.*/
    private static volatile AppSettingBroker sInstance;

    /*** No Arguments Constructor. */
    private AppSettingBroker() {
    }


    /**
     * A Get Method of global static value(instance).
     *
     * @return The new instance of AppSettingBroker if sInstance is null. Otherwise, return sInstance.
     */
    public static AppSettingBroker getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first read see a fully
        // built instance. The second check inside the lock stops two threads that both saw null
        // from each creating an instance.
        if (sInstance == null) {
            synchronized (AppSettingBroker.class) {
                if (sInstance == null)
                    sInstance = new AppSettingBroker();
            }
        }
        return sInstance;
    }

    public void initialize() {
        AppsSettingManager.getInstance().initialize();
    }

    public void release() {
        AppsSettingManager.getInstance().release();
    }

    public MachineInfo getLocalMachineInfo() {
        return AppsSettingManager.getInstance().getLocalMachineInfo();
    }

    public void setLocalMachineName(String machineName) {
        AppsSettingManager.getInstance().setLocalMachineName(machineName);
        // The rename runs first and the info is read again after it, so both updates here carry
        // the new name.
        MachineManager.getInstance().updateLocalMachineInfo(AppsSettingManager.getInstance().getLocalMachineInfo());
        AppsSettingManager.getInstance().updateGroupMember(AppsSettingManager.getInstance().getLocalMachineInfo());
    }

    public GroupInfo getGroupInfo() {
        return AppsSettingManager.getInstance().getGroupInfo();
    }

    public void deleteGroupMemberFromLocalConfig(String machineId) {
        AppsSettingManager.getInstance().removeGroupMember(machineId);
    }

}
