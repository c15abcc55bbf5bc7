package com.talraro.unitelavie.service.core.brokers;

import android.util.Log;

import com.talraro.unitelavie.service.core.GroupManager;
import com.talraro.unitelavie.service.core.MachineListener;
import com.talraro.unitelavie.service.core.discovery.Discoverer;

/**
 * Bridges GroupManager callbacks to broker events and forwards group commands to GroupManager.
 */
public class GroupBroker extends AbstractBroker {

    /*** Single Instance(Object) of GroupBroker.*/
    private static volatile GroupBroker sInstance;

    /*** No Arguments Constructor. Registers the group manager listeners. */
    private GroupBroker() {
        // Listeners are registered once, when the singleton is first built. Each one reads
        // eventListener when it fires, so a listener set later still gets events.
        GroupManager.getInstance().setOnFoundListener(onGroupFound());
        GroupManager.getInstance().setOnJoinGroupListener(onJoinGroup());
        // GroupBroker raises no event on group exit; MACHINE_EXIT_GROUP comes from MachineBroker.
        GroupManager.getInstance().setOnExitGroupListener(null);
        GroupManager.getInstance().setOnUpdateGroupListener(onUpdateGroupInfo());
    }

    /**
     * A Get Method of global static value(instance).
     *
     * @return The new instance of GroupBroker if sInstance is null. Otherwise, return sInstance.
     */
    public static GroupBroker getInstance() {
        // Double-checked locking on a volatile field; the constructor, and so the listener
        // registration, runs only once.
        if (sInstance == null) {
            synchronized (GroupBroker.class) {
                if (sInstance == null)
                    sInstance = new GroupBroker();
            }
        }
        return sInstance;
    }

    /**
     * Initializing group manager
     */
    public void initialize() {
        GroupManager.getInstance().initialize();
    }

    /**
     * Release group manager
     */
    public void release() {
        GroupManager.getInstance().release();
    }

    /**
     * Start search group
     */
    public void startSearchGroup() {
        GroupManager.getInstance().startSearchGroup();
    }

    /**
     * Stop search group
     */
    public void stopSearchGroup() {
        GroupManager.getInstance().stopSearchGroup();
    }

    /**
     * Join group
     *
     * @param groupId
     * @param groupName
     * @param groupPwd
     * @param address
     * @param timeout
     */
    public void joinGroup(String groupId, String groupName, String groupPwd, String address, Long timeout) {
        // All arguments pass through unchanged; timeout is a boxed Long and may be null.
        GroupManager.getInstance().joinGroup(groupId, groupName, groupPwd, address, timeout);
    }

    /**
     * Exit from group
     */
    public void exitGroup() {
        GroupManager.getInstance().exitGroup();
    }

    /**
     * Start search group member
     */
    public void startSearchGroupMember() {
        GroupManager.getInstance().startSearchGroupMember();
    }

    /**
     * Stop search group member
     */
    public void stopSearchGroupMember() {
        GroupManager.getInstance().stopSearchGroupMember();
    }

    /**
     * The discovered data becomes the GROUP_FOUND payload as it is; sender is not forwarded.
     */
    private Discoverer.OnFoundListener onGroupFound() {
        return (sender, data) -> {
            if (eventListener != null) {
                BrokerEventArgs args = new BrokerEventArgs(BrokerEventType.GROUP_FOUND, data);
                eventListener.onEvent(args);
            }
        };
    }

    private MachineListener.OnJoinGroupListener onJoinGroup() {
        return (sender, data) -> {
            // Without a listener the event is dropped and nothing is queued.
            if (eventListener != null) {
                BrokerEventArgs args = new BrokerEventArgs(BrokerEventType.JOIN_GROUP, data);
                eventListener.onEvent(args);
            }
        };
    }

    private MachineListener.OnUpdateGroupInfoListener onUpdateGroupInfo() {
        return (sender, data) -> {
            if (eventListener != null) {
                BrokerEventArgs args = new BrokerEventArgs(BrokerEventType.UPDATE_GROUP_INFO, data);
                // The log shows args.toString(), which prints the whole payload.
                Log.i("GroupBroker", "UPDATE_GROUP_INFO    args is-----------------: " + args);

                eventListener.onEvent(args);
            }
        };
    }

}
