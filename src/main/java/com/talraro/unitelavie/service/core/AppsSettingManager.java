/*
 * Holds the process-wide copies of this device's own machine record and of the group it belongs
 * to. It loads both from ConfigHelper storage and writes changes back through it, except in
 * createGroupInfo. initialize loads the local record first and then the group, so the group's
 * member states can be reset against the local id; release drops both. Readers get clones, while
 * the mutators change the held objects and persist them. Only initialize, release and
 * updateGroupMember take workLock; the other methods touch the fields without it.
 */
package com.talraro.unitelavie.service.core;

import android.util.Log;

import com.talraro.unitelavie.service.common.MachineRole;
import com.talraro.unitelavie.service.common.MachineState;
import com.talraro.unitelavie.service.common.MachineType;
import com.talraro.unitelavie.service.common.models.GroupInfo;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.security.SecretKeyGenerator;
import com.talraro.unitelavie.utils.ConfigHelper;
import com.talraro.unitelavie.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AppsSettingManager {
    private static final String TAG = AppsSettingManager.class.getSimpleName();

    /**
     * Double-checked locking: volatile makes the instance built inside the synchronized block
     * visible to threads that read it without the lock.
     */
    private static volatile AppsSettingManager sInstance;

    public static AppsSettingManager getInstance() {

        if (sInstance == null) {
            synchronized (AppsSettingManager.class) {
                if (sInstance == null) {
                    sInstance = new AppsSettingManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Milliseconds each locked method waits for workLock; if the lock is not acquired in time, the
     * method returns without doing its work and without an error.
     */
    private static final Long DEFAULT_OPERATION_TIMEOUT = 30000L;

    private final ReentrantLock workLock = new ReentrantLock();
    /**
     * Makes repeated initialize or release calls do nothing until the opposite one runs; it is
     * read and written only under workLock.
     */
    private boolean initialized = false;

    private MachineInfo localMachineInfo;

    private GroupInfo groupInfo;

    private AppsSettingManager() {

    }

    /**
     * Loads both records once. The local record comes first because initGroupInfo needs its id;
     * with the order reversed, every stored member's state would stay as it was saved.
     */
    public void initialize() {
        try {
            if (workLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (!initialized) {
                    initLocalMachineInfo();
                    initGroupInfo();
                    initialized = true;
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "initialize: ", e);
        } finally {
            // Unlocks only when tryLock succeeded; an unconditional unlock after a timeout would
            // throw IllegalMonitorStateException.
            if (workLock.isHeldByCurrentThread()) workLock.unlock();
        }
    }

    /**
     * Clears the held records without touching storage, so the next getLocalMachineInfo reloads
     * from ConfigHelper, while getGroupInfo returns null until initialize runs again.
     */
    public void release() {
        try {
            if (workLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (initialized) {
                    if (localMachineInfo != null) {
                        localMachineInfo = null;
                    }
                    if (groupInfo != null) {
                        groupInfo = null;
                    }
                    initialized = false;
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "release: ", e);
        } finally {
            if (workLock.isHeldByCurrentThread()) workLock.unlock();
        }
    }

    /**
     * Loads the local record lazily when it is missing, then returns a clone rather than the held
     * instance, so the caller's changes do not reach it; setLocalMachineName is the way to rename.
     */
    public MachineInfo getLocalMachineInfo() {
        if (localMachineInfo == null) {
            initLocalMachineInfo();
        }

        return localMachineInfo.clone();
    }

    /**
     * Does nothing when no record is held, for example after release or deleteLocalMachineInfo;
     * unlike getLocalMachineInfo it does not reload first.
     */
    public void setLocalMachineName(String name) {
        if (localMachineInfo != null) {
            localMachineInfo.setName(name);
            ConfigHelper.getInstance().updateLocalMachineInfo(localMachineInfo);
        }
    }

    /**
     * The next read of the local record then goes through initLocalMachineInfo again, which builds
     * a new record with a new random id whenever storage returns none.
     */
    public void deleteLocalMachineInfo() {
        ConfigHelper.getInstance().deleteLocalMachineInfo();
        localMachineInfo = null;
    }

    /**
     * Returns null, not an empty group, when the device is in no group.
     */
    public GroupInfo getGroupInfo() {
        if (groupInfo == null) {
            return null;
        }

        return groupInfo.clone();
    }

    /**
     * Keeps the caller's instance itself, so later changes the caller makes to that object also
     * change the held group.
     */
    public void updateGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
        ConfigHelper.getInstance().updateGroupInfo(this.groupInfo);
    }

    /**
     * Makes the new group current, persists it and returns the held instance itself rather than a
     * clone.
     */
    public GroupInfo createGroup(String id, String name, String pwd) {
        groupInfo = new GroupInfo();
        groupInfo.setId(id);
        groupInfo.setName(name);
        groupInfo.setPwd(pwd);

        // The new group starts with the held local record as its only member, the same instance
        // and not a clone; it is reloaded first if it was released or deleted.
        if (localMachineInfo == null) {
            initLocalMachineInfo();
        }
        var machines = new ArrayList<MachineInfo>();
        machines.add(localMachineInfo);
        groupInfo.setMachines(machines);

        ConfigHelper.getInstance().updateGroupInfo(groupInfo);

        return groupInfo;
    }

    /**
     * Clears the held group before deleting it from storage; getGroupInfo returns null afterwards.
     */
    public void deleteGroupInfo() {
        this.groupInfo = null;
        ConfigHelper.getInstance().deleteGroupInfo();
    }

    /**
     * Finds members by id and copies every field of the given machine except the id. The whole
     * group is persisted after each match, and a machine whose id matches no member changes
     * nothing.
     */
    public void updateGroupMember(MachineInfo machine) {
        try {
            if (workLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (groupInfo != null) {
                    for (var m : groupInfo.getMachines()) {
                        if (m.getId().equals(machine.getId())) {
                            m.setPickupCapable(machine.getPickupCapable());
                            m.setPickupEnable(machine.getPickupEnable());
                            m.setName(machine.getName());
                            m.setMacAddresss(machine.getMacAddresss());
                            m.setType(machine.getType());
                            m.setRole(machine.getRole());
                            m.setRoleUpdateTime(machine.getRoleUpdateTime());
                            m.setState(machine.getState());
                            m.setIpAddress(machine.getIpAddress());
                            ConfigHelper.getInstance().updateGroupInfo(groupInfo);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "updateGroupMember: ", e);
        } finally {
            if (workLock.isHeldByCurrentThread()) workLock.unlock();
        }
    }

    /**
     * Removes only the first member with this id, then persists the group even when no member
     * matched.
     */
    public void removeGroupMember(String machineId) {
        if (groupInfo != null) {
            Iterator<MachineInfo> iterator = groupInfo.getMachines().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getId().equals(machineId)) {
                    iterator.remove();
                    break;
                }
            }

            ConfigHelper.getInstance().updateGroupInfo(groupInfo);
        }
    }

    /**
     * Makes a group with a random UUID id, an empty member list and a password from
     * SecretKeyGenerator current; nothing is written through ConfigHelper here and the local
     * record is not added as a member.
     */
    public GroupInfo createGroupInfo(String groupName) {
        groupInfo = new GroupInfo();
        groupInfo.setName(groupName);
        groupInfo.setId(UUID.randomUUID().toString());
        groupInfo.setMachines(new ArrayList<>());
        groupInfo.setPwd(SecretKeyGenerator.create());

        return groupInfo;
    }

    /**
     * Prefers the stored record; only when storage has none does it build a default one with a
     * random id, Normal role and Online state, and persist it straight away.
     */
    private void initLocalMachineInfo() {
        localMachineInfo = ConfigHelper.getInstance().getLocalMachineInfo();
        if (localMachineInfo == null) {
            localMachineInfo = new MachineInfo();
            localMachineInfo.setId(UUID.randomUUID().toString());
            localMachineInfo.setIpAddress(DeviceUtils.getHostAddress());
            localMachineInfo.setName(DeviceUtils.getDeviceName());
            localMachineInfo.setRole(MachineRole.Normal);
            localMachineInfo.setPickupCapable(false); // 非收取点，false
            localMachineInfo.setPickupEnable(false);
            localMachineInfo.setRoleUpdateTime(new Date());
            localMachineInfo.setState(MachineState.Online);

            ConfigHelper.getInstance().updateLocalMachineInfo(localMachineInfo);
        }

        // The type is recomputed from the device on every load instead of being taken from
        // storage; for a new record it is set after the record was persisted.
        localMachineInfo.setType(DeviceUtils.isTablet() ? MachineType.AndroidPad : MachineType.AndroidPhone);
    }

    /**
     * Stored member states are reset on load: each member is marked Offline except the one whose
     * id matches the local record, which is marked Online.
     */
    private void initGroupInfo() {
        groupInfo = ConfigHelper.getInstance().getGroupInfo();
        // Without a held local record the group is kept exactly as loaded, a null member list
        // included; with one, a null member list becomes an empty list.
        if (groupInfo != null && localMachineInfo != null) {
            if (groupInfo.getMachines() == null) {
                groupInfo.setMachines(new ArrayList<>());
            }
            for (var m : groupInfo.getMachines()) {
                // Example: stored members A (the local id) and B come out as A Online and B
                // Offline.
                m.setState(m.getId().equals(localMachineInfo.getId()) ? MachineState.Online : MachineState.Offline);
            }
        }
    }
}
