/*
 * Coordinates group discovery and hands joining, leaving and connecting to MachineManager.
 * initialize starts the shared GroupDiscoverer when it is not already running and installs this
 * class's found callback; release closes the discoverer. While the device is in no group,
 * discovery results go to the app listener; once a group is held, they are used to connect to
 * peers that announce the same group id and are not yet known by address.
 */
package com.talraro.unitelavie.service.core;

import android.util.Log;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.service.common.models.DiscoverResult;
import com.talraro.unitelavie.service.core.discovery.Discoverer;
import com.talraro.unitelavie.service.core.discovery.GroupDiscoverer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class GroupManager {
    private static final String TAG = GroupManager.class.getSimpleName();

    private static volatile GroupManager sInstance;

    public static GroupManager getInstance() {

        if (sInstance == null) {
            synchronized (GroupManager.class) {
                if (sInstance == null) {
                    sInstance = new GroupManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Milliseconds initialize and release wait for workLock before giving up without an error.
     */
    private static final Long DEFAULT_OPERATION_TIMEOUT = 30000L;

    private final ReentrantLock workLock = new ReentrantLock();
    private boolean initialized = false;

    /**
     * App callback that receives discovery results while this device is in no group; it is read
     * from the found callback.
     */
    private Discoverer.OnFoundListener groupFoundListener;

    private GroupManager() {

    }

    public void initialize() {
        try {
            if (workLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (!initialized) {

                    if (!GroupDiscoverer.getInstance().isRunning()) {
                        GroupDiscoverer.getInstance().start();
                    }
                    // The callback is set even when the discoverer was already running, so results
                    // from a discoverer started elsewhere also reach onFound.
                    GroupDiscoverer.getInstance().setOnFoundListener(onFound());

                    initialized = true;
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "initialize: ", e);
        } finally {
            if (workLock.isHeldByCurrentThread()) workLock.unlock();
        }
    }

    /**
     * Stops discovery but leaves the discoverer's found callback and groupFoundListener in place.
     */
    public void release() {
        try {
            if (workLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (initialized) {
                    if (GroupDiscoverer.getInstance().isRunning()) {
                        GroupDiscoverer.getInstance().close();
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
     * Starts a group search bounded by DISCOVERY_GROUP_TIMEOUT unless a group search is already
     * running.
     */
    public void startSearchGroup() {
        if (!GroupDiscoverer.getInstance().isSearchGroup()) {
            GroupDiscoverer.getInstance().searchGroup(Constants.DISCOVERY_GROUP_TIMEOUT);
        }
    }

    public void stopSearchGroup() {
        GroupDiscoverer.getInstance().stopSearchGroup();
    }

    public void joinGroup(String groupId, String groupName, String groupPwd, String address, Long timeout) {
        MachineManager.getInstance().joinGroup(groupId, groupName, groupPwd, address, timeout);
    }

    public void exitGroup() {
        MachineManager.getInstance().exitGroup();
    }

    /**
     * Member search takes no timeout argument here, unlike startSearchGroup.
     */
    public void startSearchGroupMember() {
        if (!GroupDiscoverer.getInstance().isSearchMachine()) {
            GroupDiscoverer.getInstance().searchMachine();
        }
    }

    public void stopSearchGroupMember() {
        GroupDiscoverer.getInstance().stopSearchMachine();
    }

    public void setOnFoundListener(Discoverer.OnFoundListener listener) {
        this.groupFoundListener = listener;
    }

    public void setOnJoinGroupListener(MachineListener.OnJoinGroupListener listener) {
        MachineManager.getInstance().setOnJoinGroupListener(listener);
    }

    /**
     * Passes the listener to the same MachineManager setter that setOnUpdateGroupListener uses.
     */
    public void setOnExitGroupListener(MachineListener.OnUpdateGroupInfoListener listener) {
        MachineManager.getInstance().setOnUpdateGroupInfoListener(listener);
    }

    public void setOnUpdateGroupListener(MachineListener.OnUpdateGroupInfoListener listener) {
        MachineManager.getInstance().setOnUpdateGroupInfoListener(listener);
    }

    /**
     * Builds the callback given to GroupDiscoverer. args is cast to DiscoverResult; a failed cast
     * or any other exception is only logged.
     */
    private Discoverer.OnFoundListener onFound() {
        return (sender, args) -> {
            try {
                var result = (DiscoverResult) args;

                var groupInfo = AppsSettingManager.getInstance().getGroupInfo();
                // With no group held and an app listener set, the raw result goes to the app and
                // handling stops; with no group and no listener the code below still runs but
                // connects to nothing.
                if (groupInfo == null) {
                    if (groupFoundListener != null) {
                        groupFoundListener.onFound(sender, args);
                        return;
                    }
                }

                // 同组内机器，或者IP除重发起连接
                var hostAddress = result.getMachineIPAddress();

                // Connects only when no machine is known at the announced address and the
                // announced group id equals the held group's id, passing the held group's id, name
                // and password. For example, a result from an address already known, or carrying
                // another group's id, is dropped.
                if (MachineManager.getInstance().getMachineByAddress(hostAddress) == null) {
                    if (groupInfo != null) {
                        if (result.getGroupId().equals(groupInfo.getId())) {
                            MachineManager.getInstance().connect(groupInfo.getId(),
                                    groupInfo.getName(),
                                    groupInfo.getPwd(),
                                    hostAddress,
                                    Constants.MACHINE_CONNECT_TIMEOUT);
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "method: onFound, exception: " + e.getMessage());
            }
        };
    }
}
