/*
 * Finds other machines and groups on the local network by broadcasting UDP discovery messages and
 * handing replies to the found listener. start binds a DatagramSocketChannel on the discovery port
 * with onRead as its listener. The search methods then run background loops that call search with
 * a message built from the local settings, sleeping for a fixed interval after each round. Replies
 * arrive on the channel's read thread and reach onRead, which passes them on only while a group or
 * machine search is running. searchLock guards the search and stop calls, startLock guards start
 * and close, and close ends every loop and closes the socket.
 */
package com.talraro.unitelavie.service.core.discovery;

import android.util.Log;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.service.common.MachineRole;
import com.talraro.unitelavie.service.common.MachineType;
import com.talraro.unitelavie.service.common.models.DiscoverResult;
import com.talraro.unitelavie.service.common.models.GroupInfo;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.core.AppsSettingManager;
import com.talraro.unitelavie.service.core.executor.DefaultExecutorProvider;
import com.talraro.unitelavie.service.core.net.IPEndPoint;
import com.talraro.unitelavie.service.core.net.channel.Channel;
import com.talraro.unitelavie.service.core.net.channel.ChannelState;
import com.talraro.unitelavie.service.core.net.channel.DatagramSocketChannel;
import com.talraro.unitelavie.service.core.net.packet.PacketHeader;
import com.talraro.unitelavie.service.core.protocol.GroupDiscoveryMessage;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.core.protocol.MessageConverter;
import com.talraro.unitelavie.service.core.protocol.MessageType;
import com.talraro.unitelavie.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 组中用于查找对方的服务
 */
public class GroupDiscoverer extends AbstractDiscoverer
{
    /**
     * Volatile so that the double-checked creation in getInstance gives other threads a fully
     * built object.
     */
    private static volatile GroupDiscoverer sInstance = null;
    private final String TAG = GroupDiscoverer.class.getSimpleName();
    /**
     * Milliseconds to wait for startLock or searchLock; if the lock stays busy for 30 seconds, the
     * call gives up and does nothing.
     */
    private final Long DEFAULT_OPERATION_TIMEOUT = 30000L;
    private final ReentrantLock startLock;
    private final ReentrantLock searchLock;
    /**
     * Created by start and kept after close; search does nothing while this is still null, that
     * is, before the first start.
     */
    private DatagramSocketChannel datagramSocketChannel;
    /**
     * started is true from a successful start until close; the two search flags both mark a
     * running loop and act as its stop signal. Each search takes the next run number, so a loop
     * that a newer search of its kind replaced ends and leaves the flag to the newer one.
     */
    private volatile Boolean started = false;
    private volatile Boolean searchMachine = false;
    private volatile Boolean searchGroup = false;
    private volatile int groupSearchRun = 0;
    private volatile int machineSearchRun = 0;

    private GroupDiscoverer()
    {
        startLock = new ReentrantLock();
        searchLock = new ReentrantLock();
    }

    public static GroupDiscoverer getInstance()
    {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (sInstance == null) {
            synchronized (GroupDiscoverer.class) {
                if (sInstance == null) {
                    sInstance = new GroupDiscoverer();
                }
            }
        }
        return sInstance;
    }

    /**
     * Sends one message to the subnet broadcast address twice, once to the manager port and once
     * to the discovery port. It returns quietly when no broadcast address is known or start has
     * not created the channel, and it only logs errors, so a loop calling it keeps going.
     */
    @Override
    public void search(Message message)
    {
        try {
            String ip = DeviceUtils.getBroadcastAddress();
            if (ip == null) {
                Log.e(TAG, "method: find thread, broadcast address is null");
                return;
            }
            if (datagramSocketChannel == null) {
                return;
            }
            IPEndPoint responderEndPoint = IPEndPoint.parse(ip, Constants.MACHINE_MANAGER_UDP_PORT);
            datagramSocketChannel.sendTo(responderEndPoint, message);
            IPEndPoint discovererEndPoint = IPEndPoint.parse(ip, Constants.MACHINE_DISCOVERY_UDP_PORT);
            datagramSocketChannel.sendTo(discovererEndPoint, message);
        }
        catch (Exception e)
        {
            Log.e(TAG, "method: find, exception: " + e.getMessage());
        }
    }

    /**
     * 持续查找组信息，直到超过给定时长或调用stop函数。
     *
     * @param duration 查找时长（毫秒）
     */
    public void searchGroup(Long duration)
    {
        try {
            // tryLock waits up to 30 s; the search starts only if the lock was taken, start has
            // run and no group search is running, so a second call made while one runs is ignored.
            if (searchLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS) && started && !searchGroup) {
                searchGroup = true;
                // Example: run 1 is stopped and run 2 starts before the run 1 loop wakes; that
                // loop then sees run != groupSearchRun, ends, and leaves searchGroup to run 2.
                int run = ++groupSearchRun;
                CompletableFuture.runAsync(() -> {
                    try {
                        // Built once, so changes to the group or local machine settings made
                        // during this search are not sent until the next search.
                        GroupDiscoveryMessage message = generateGroupDiscoveryMessage();
                        Long now;
                        Long start = now = System.currentTimeMillis();
                        // duration is in milliseconds and is checked after each sleep, so with 0
                        // no message is sent; a null duration throws on unboxing, which the catch
                        // logs before finally clears the flag.
                        while (searchGroup && run == groupSearchRun && now - start < duration) {
                            search(message);
                            Thread.sleep(Constants.DISCOVERY_MACHINE_INTERVAL);
                            now = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "method: find thread, exception: " + e.getMessage());
                    } finally {
                        // Cleared on every exit of the newest run, including errors, so a later
                        // call can start a new search.
                        if (run == groupSearchRun) {
                            searchGroup = false;
                        }
                    }
                }, DefaultExecutorProvider.getInstance().getExecutor());
            }
        } catch (Exception e) {
            Log.e(TAG, "method: find, exception: " + e.getMessage());
        } finally {
            // The lock covers only the check and the hand-off to the pool, not the search itself;
            // isHeldByCurrentThread covers a tryLock that timed out.
            if (searchLock.isHeldByCurrentThread()) searchLock.unlock();
        }
    }

    /**
     * Same steps as searchGroup, but with searchMachine and machineSearchRun, which it shares with
     * the open-ended searchMachine, so only one machine search of either kind runs at a time.
     */
    public void searchMachine(Long duration)
    {
        try {
            if (searchLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS) && started && !searchMachine) {
                searchMachine = true;
                int run = ++machineSearchRun;
                // No executor is passed, so this task runs on CompletableFuture's default async
                // pool, not on the DefaultExecutorProvider threads that searchGroup uses.
                CompletableFuture.runAsync(() -> {
                    try {
                        GroupDiscoveryMessage message = generateGroupDiscoveryMessage();
                        Long now;
                        Long start = now = System.currentTimeMillis();
                        while (searchMachine && run == machineSearchRun && now - start < duration) {
                            search(message);
                            Thread.sleep(Constants.DISCOVERY_MACHINE_INTERVAL);
                            now = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "method: find thread, exception: " + e.getMessage());
                    } finally {
                        if (run == machineSearchRun) {
                            searchMachine = false;
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "method: find, exception: " + e.getMessage());
        } finally {
            if (searchLock.isHeldByCurrentThread()) searchLock.unlock();
        }
    }

    /**
     * 持续查找组信息，直到调用stop函数
     */
    public void searchMachine()
    {
        // Runs until stopSearchMachine or close clears searchMachine, or until a newer machine
        // search takes the run number.
        try {
            if (searchLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS) && started && !searchMachine) {
                searchMachine = true;
                int run = ++machineSearchRun;
                CompletableFuture.runAsync(() -> {
                    try {
                        while (searchMachine && run == machineSearchRun) {
                            // Rebuilt every round, so settings changes reach the network on the
                            // next round of this open-ended search.
                            GroupDiscoveryMessage message = generateGroupDiscoveryMessage();
                            search(message);
                            // Sleeps for DISCOVERY_MACHINE_INTERVAL_EX, not the interval that the
                            // timed searches use.
                            Thread.sleep(Constants.DISCOVERY_MACHINE_INTERVAL_EX);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "method: find thread, exception: " + e.getMessage());
                    } finally {
                        if (run == machineSearchRun) {
                            searchMachine = false;
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "method: find, exception: " + e.getMessage());
        } finally {
            if (searchLock.isHeldByCurrentThread()) searchLock.unlock();
        }
    }

    /**
     * 停止查找组信息
     */
    public void stopSearchGroup()
    {
        try {
            // Only clears the flag; a loop that is sleeping ends at the check after its sleep
            // finishes.
            if (searchLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS) && searchGroup) {
                searchGroup = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "stopSearchGroup: " + e.getMessage());
        } finally {
            if (searchLock.isHeldByCurrentThread()) searchLock.unlock();
        }
    }

    public void stopSearchMachine()
    {
        try {
            if (searchLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS) && searchMachine) {
                searchMachine = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "stopSearchMachine: " + e.getMessage());
        } finally {
            if (searchLock.isHeldByCurrentThread()) searchLock.unlock();
        }
    }

    @Override
    public void start()
    {
        try {
            // If creating or starting the channel throws, for example because the port is already
            // bound, the catch resets started so that a later start can try again.
            if (startLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS) && !started) {
                started = true;
                datagramSocketChannel = new DatagramSocketChannel(Constants.MACHINE_DISCOVERY_UDP_PORT);
                // Set before start so that the new read thread never sees a missing listener and
                // drops early datagrams.
                datagramSocketChannel.setOnReadListener(onRead());
                datagramSocketChannel.start();
            }
        } catch (Exception e) {
            started = false;
            Log.e(TAG, "method: start, exception: " + e.getMessage());
        } finally {
            if (startLock.isHeldByCurrentThread()) startLock.unlock();
        }
    }

    public boolean isSearchGroup()
    {
        return searchGroup;
    }

    public boolean isSearchMachine()
    {
        return searchMachine;
    }

    public boolean isRunning()
    {
        return started;
    }

    @Override
    public void close()
    {
        try {
            // Clearing both search flags ends running loops at their next check, and clearing
            // started makes later search calls refuse to run; a later start builds a new channel.
            if (startLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                searchGroup = false;
                searchMachine = false;
                started = false;
                // Skips a channel that its own read thread has already closed.
                if (datagramSocketChannel != null && datagramSocketChannel.getState() != ChannelState.CLOSE) {
                    datagramSocketChannel.close();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "method: close, exception: " + e.getMessage());
        } finally {
            if (startLock.isHeldByCurrentThread()) startLock.unlock();
        }
    }

    /**
     * Runs on the channel's read thread for each datagram that passes the channel's filter.
     */
    private Channel.OnReadListener onRead()
    {
        return (source, packet) -> {
            try {
                // Datagrams that arrive between searches reach no listener.
                if (!searchGroup && !searchMachine) {
                    return;
                }

                PacketHeader header = packet.getHeader();
                if (header.getMessageType() != MessageType.GroupDiscovery) {
                    return;
                }
                GroupDiscoveryMessage groupDiscoveryMessage = MessageConverter
                        .parse(packet.getBody(), GroupDiscoveryMessage.class);
                // Messages with no group id are skipped before their member list is read;
                // generateGroupDiscoveryMessage sends an empty id and a null list when the sender
                // has no group.
                if (foundListener != null && groupDiscoveryMessage.getGroupId() != null  &&
                        !groupDiscoveryMessage.getGroupId().isEmpty()) {
                    DiscoverResult result = new DiscoverResult();
                    result.setGroupId(groupDiscoveryMessage.getGroupId());
                    result.setGroupName(groupDiscoveryMessage.getGroupName());
                    result.setMachineId(groupDiscoveryMessage.getMachineId());
                    result.setMachineName(groupDiscoveryMessage.getMachineName());
                    result.setRole(groupDiscoveryMessage.getMachineRole());
                    // The cast holds because DatagramSocketChannel reports the sender as an
                    // IPEndPoint; the address comes from the datagram, not from the message.
                    result.setMachineIPAddress(((IPEndPoint) source).getAddress().getHostAddress());
                    List<MachineInfo> machineInfos = new ArrayList<>();
                    for (MachineInfo machineInfo : groupDiscoveryMessage.getGroupMachines()) {
                        // If a member has the sender's machine id and is of type AndroidPad,
                        // AndroidPhone, IPad or IPhone, the whole message is dropped and the
                        // listener is not called; otherwise every member is copied.
                        if (machineInfo.getId().equals(groupDiscoveryMessage.getMachineId())
                                && (machineInfo.getType() == MachineType.AndroidPad
                                || machineInfo.getType() == MachineType.AndroidPhone
                                || machineInfo.getType() == MachineType.IPad
                                || machineInfo.getType() == MachineType.IPhone)) {
                            return;
                        }
                        machineInfos.add(machineInfo);
                    }
                    result.setGroupMembers(machineInfos);
                    foundListener.onFound(this, result);
                }
            } catch (Exception e) {
                Log.e(TAG, "method: onRead, exception: " + e.getMessage());
            }
        };
    }

    /**
     * Describes this machine from AppsSettingManager: the group's id and name, or empty strings
     * without a group, and a member list holding only the local machine, or null without a group.
     * Missing local machine info gives an empty id and name and the Undefine role.
     */
    private GroupDiscoveryMessage generateGroupDiscoveryMessage()
    {
        GroupInfo groupInfo = AppsSettingManager.getInstance().getGroupInfo();
        MachineInfo localMachine = AppsSettingManager.getInstance().getLocalMachineInfo();
        GroupDiscoveryMessage groupDiscoveryMessage = new GroupDiscoveryMessage();
        groupDiscoveryMessage.setGroupId(groupInfo == null ? "" : groupInfo.getId());
        groupDiscoveryMessage.setGroupName(groupInfo == null ? "" : groupInfo.getName());
        List<MachineInfo> groupMachines = new ArrayList<>();
        groupMachines.add(localMachine);
        groupDiscoveryMessage.setGroupMachines(groupInfo == null ? null : groupMachines);
        groupDiscoveryMessage.setMachineId(localMachine == null ? "" : localMachine.getId());
        groupDiscoveryMessage.setMachineName(localMachine == null ? "" : localMachine.getName());
        groupDiscoveryMessage.setMachineRole(localMachine == null ? MachineRole.Undefine : localMachine.getRole());
        return groupDiscoveryMessage;
    }
}
