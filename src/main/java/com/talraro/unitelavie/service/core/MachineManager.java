/*
 * Keeps a registry of peer machines reached over TCP, keyed by each peer's host address, and turns
 * their protocol messages into group, share and projection events for registered listeners.
 * initialize creates the maps, the timer, a UDP discovery responder and a TCP listener; run starts
 * the responder and listener; release closes everything and returns to the uninitialized state,
 * and all three serialize on workLock. Peers arrive either through the listener's accept callback
 * or through connect, and both paths go through initMachineIfAbsent, which attaches the message
 * and close callbacks. Outgoing share and projection calls find the peer by machine id and send
 * one message, and the replies come back through onMachineMessage, which dispatches by message
 * type to a handler. File shares are held as tasks keyed by share id, and a timer cancels any task
 * that is still Preparing when its confirm window ends.
 */
package com.talraro.unitelavie.service.core;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.service.common.ConnectRejectReason;
import com.talraro.unitelavie.service.common.DataTransferState;
import com.talraro.unitelavie.service.common.InitProjectionError;
import com.talraro.unitelavie.service.common.MachineRole;
import com.talraro.unitelavie.service.common.MachineState;
import com.talraro.unitelavie.service.common.ProjectionError;
import com.talraro.unitelavie.service.common.ProjectionEventType;
import com.talraro.unitelavie.service.common.ProjectionState;
import com.talraro.unitelavie.service.common.ReconnectProjectionError;
import com.talraro.unitelavie.service.common.ShareError;
import com.talraro.unitelavie.service.common.ShareRole;
import com.talraro.unitelavie.service.common.ShareState;
import com.talraro.unitelavie.service.common.ShareType;
import com.talraro.unitelavie.service.common.StopProjectionError;
import com.talraro.unitelavie.service.common.TransferType;
import com.talraro.unitelavie.service.common.WirelessDisplayInitiatorRole;
import com.talraro.unitelavie.service.common.models.DataItem;
import com.talraro.unitelavie.service.common.models.GroupInfo;
import com.talraro.unitelavie.service.common.models.JoinGroupResult;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.common.models.ProjectionRequest;
import com.talraro.unitelavie.service.common.models.ProjectionResponse;
import com.talraro.unitelavie.service.common.models.ScreenResolution;
import com.talraro.unitelavie.service.common.models.ShareInfo;
import com.talraro.unitelavie.service.core.discovery.DiscoverResponder;
import com.talraro.unitelavie.service.core.executor.DefaultExecutorProvider;
import com.talraro.unitelavie.service.core.net.channel.Channel;
import com.talraro.unitelavie.service.core.net.channel.ChannelListener;
import com.talraro.unitelavie.service.core.net.channel.SocketChannel;
import com.talraro.unitelavie.service.core.protocol.AcceptMessage;
import com.talraro.unitelavie.service.core.protocol.CancelTransferDataMessage;
import com.talraro.unitelavie.service.core.protocol.ConnectMessage;
import com.talraro.unitelavie.service.core.protocol.ExitGroupMessage;
import com.talraro.unitelavie.service.core.protocol.InitProjectionMessage;
import com.talraro.unitelavie.service.core.protocol.InitProjectionResultMessage;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.core.protocol.PrepareDataTransferMessage;
import com.talraro.unitelavie.service.core.protocol.PrepareDataTransferResultMessage;
import com.talraro.unitelavie.service.core.protocol.ReconnectProjectionMessage;
import com.talraro.unitelavie.service.core.protocol.ReconnectProjectionResultMessage;
import com.talraro.unitelavie.service.core.protocol.RejectMessage;
import com.talraro.unitelavie.service.core.protocol.ShareCancelMessage;
import com.talraro.unitelavie.service.core.protocol.ShareMessage;
import com.talraro.unitelavie.service.core.protocol.ShareResultMessage;
import com.talraro.unitelavie.service.core.protocol.StopProjectionResultMessage;
import com.talraro.unitelavie.service.core.protocol.UpdateGroupInfoMessage;
import com.talraro.unitelavie.service.core.protocol.UpdateMachineInfoMessage;
import com.talraro.unitelavie.service.core.protocol.WebRTCAnswerMessage;
import com.talraro.unitelavie.service.core.protocol.WebRTCClosedMessage;
import com.talraro.unitelavie.service.core.protocol.WebRTCOfferMessage;
import com.talraro.unitelavie.service.core.task.ShareReadTask;
import com.talraro.unitelavie.service.core.task.ShareWriteTask;
import com.talraro.unitelavie.service.core.task.Task;
import com.talraro.unitelavie.service.core.task.TaskType;
import com.talraro.unitelavie.service.security.AESCrypto;
import com.talraro.unitelavie.utils.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * Process-wide singleton. Every collection field stays null until initialize runs, so most public
 * methods check machines or tasks for null and return null or do nothing before that point.
 */
public class MachineManager {

    private final static String TAG = MachineManager.class.getSimpleName();
    /**
     * The field is volatile so that a thread which sees a non-null value in the unlocked first
     * check of getInstance also sees a fully constructed object.
     */
    private static volatile MachineManager sInstance;
    /**
     * Time in milliseconds that initialize, run, release and initMachineIfAbsent wait for their
     * lock. If the wait expires, the operation returns without doing anything and without
     * reporting an error.
     */
    private final static Long DEFAULT_OPERATION_TIMEOUT = 30000L;
    /**
     * Serializes initMachineIfAbsent, so that the check for an existing address followed by the
     * put into machines is atomic between the listener's accept thread and the executor threads
     * running connect.
     */
    private final ReentrantLock connectLock = new ReentrantLock();
    /**
     * Guards the lifecycle methods initialize, run and release, so that starting and tearing down
     * never interleave.
     */
    private final ReentrantLock workLock = new ReentrantLock();

    /**
     * Double-checked locking: the class lock is taken only on the first calls, while the instance
     * is still null.
     */
    public static MachineManager getInstance() {
        if (sInstance == null) {
            synchronized (MachineManager.class) {
                if (sInstance == null) {
                    sInstance = new MachineManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Does no setup. initialize must be called, and then run, before peers can connect or be
     * found.
     */
    private MachineManager() {
    }

    /**
     * Written only by initialize and release while they hold workLock. initialize only builds
     * state when the flag is false, and release only tears down when it is true.
     */
    private boolean initialized = false;
    /**
     * Maps share id to task: a ShareWriteTask for a file this side sends, or a ShareReadTask for
     * content this side accepted. Entries leave the map through finishTask, cancelTask, a rejected
     * share result, the timeout or release.
     */
    private ConcurrentHashMap<String, Task> tasks;
    /**
     * Keyed by the peer's host address string, not by machine id. An address has at most one
     * entry, and lookups by id must scan the values (see getMachine).
     */
    private ConcurrentHashMap<String, Machine> machines;
    private ChannelListener channelListener;
    private DiscoverResponder discoverResponder;
    private MachineListener.OnUpdateMachineInfoListener updateMachineInfoListener;
    private MachineListener.OnUpdateGroupInfoListener updateGroupInfoListener;
    private MachineListener.OnMachineExitGroupListener machineExitGroupListener;
    private MachineListener.OnJoinGroupListener joinGroupListener;
    private MachineListener.OnProcessListener processListener;
    private MachineListener.OnShareListener shareListener;
    private MachineListener.OnProjectionRequestListener projectionRequestListener;
    private MachineListener.OnProjectionRespondListener projectionRespondListener;
    /**
     * Schedules the share-confirm timeouts. release cancels it, and a cancelled java.util.Timer
     * can't schedule again, so initialize creates a new one each time.
     */
    private Timer timer;

    /**
     * Idempotent. A second call while already initialized changes nothing. Nothing is started
     * here: the responder and listener are only created, and run starts them.
     */
    public void initialize() {
        try {
            if (workLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (!this.initialized) {
                    machines = new ConcurrentHashMap<>();
                    tasks = new ConcurrentHashMap<>();
                    timer = new Timer();
                    discoverResponder = new DiscoverResponder(Constants.MACHINE_MANAGER_UDP_PORT);

                    channelListener = new ChannelListener(Constants.MACHINE_MANAGER_TCP_PORT);
                    // The accept callback is registered before run can start the listener, so
                    // every channel it accepts goes through initMachineIfAbsent.
                    channelListener.setOnAcceptListener(onChannelAccept());
                    this.initialized = true;
                    Log.i(TAG, "initialize: initialize finish!");
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "initialize: ", e);
        } finally {
            // The lock is released only if it is held, because tryLock may have timed out or been
            // interrupted, and unlocking a ReentrantLock that isn't held throws
            // IllegalMonitorStateException.
            if (workLock.isHeldByCurrentThread()) workLock.unlock();
        }
    }

    /**
     * Has effect only after initialize. Each component is started only when it isn't already
     * running, so repeated calls don't start anything twice.
     */
    public void run() throws IOException {
        try {
            if (workLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (this.initialized) {
                    if (discoverResponder != null && !discoverResponder.isRunning()) {
                        discoverResponder.start();
                    }
                    if (channelListener != null && !channelListener.isRunning()) {
                        channelListener.start();
                    }
                    Log.i(TAG, "run ==========================");
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "run: ", e);
        } finally {
            if (workLock.isHeldByCurrentThread()) workLock.unlock();
        }
    }

    /**
     * Stops the UDP responder and the TCP listener first, so no accepted peer is added while the
     * map is drained. It then closes every machine, closes every task and cancels the timer, and
     * finally marks the manager uninitialized.
     */
    public void release() {
        try {
            if (workLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (this.initialized) {
                    if (discoverResponder != null && discoverResponder.isRunning()) {
                        discoverResponder.close();
                    }
                    if (channelListener != null && channelListener.isRunning()) {
                        channelListener.close();
                    }

                    if (machines != null) {
                        for (Machine machine : machines.values()) {
                            // Iterating a ConcurrentHashMap's values does not throw if a close
                            // callback removes entries from the map during the loop.
                            machine.close();
                        }
                        // Clears whatever remains after the closes, whether or not their callbacks
                        // already removed the entries.
                        machines.clear();
                    }

                    if (tasks != null) {
                        for (Task task : tasks.values()) {
                            task.close();
                        }
                        tasks.clear();
                    }

                    if (timer != null) {
                        timer.cancel();
                    }

                    // The maps are left empty rather than set to null, so later calls see an empty
                    // registry. The next initialize replaces them.
                    this.initialized = false;
                    Log.i(TAG, "release resource ============================");
                }
            }


        } catch (Exception e) {
            Log.e(TAG, "release: " + e.getMessage());
        } finally {
            if (workLock.isHeldByCurrentThread()) workLock.unlock();
        }
    }

    /**
     * Each setter replaces the single listener of its kind. Every handler checks for null before
     * calling, so setting null simply stops that event from being delivered.
     */
    public void setOnUpdateMachineInfoListener(MachineListener.OnUpdateMachineInfoListener listener) {
        this.updateMachineInfoListener = listener;
    }

    public void setOnUpdateGroupInfoListener(MachineListener.OnUpdateGroupInfoListener listener) {
        this.updateGroupInfoListener = listener;
    }

    public void setOnMachineExitGroupListener(MachineListener.OnMachineExitGroupListener machineExitGroupListener) {
        this.machineExitGroupListener = machineExitGroupListener;
    }

    public void setOnJoinGroupListener(MachineListener.OnJoinGroupListener joinGroupListener) {
        this.joinGroupListener = joinGroupListener;
    }

    public void setOnProcessListener(MachineListener.OnProcessListener processListener) {
        this.processListener = processListener;
    }

    public void setOnShareListener(MachineListener.OnShareListener shareListener) {
        this.shareListener = shareListener;
    }

    public void setOnProjectionRequestListener(MachineListener.OnProjectionRequestListener projectionRequestListener) {
        this.projectionRequestListener = projectionRequestListener;
    }

    public void setOnProjectionRespondListener(MachineListener.OnProjectionRespondListener projectionRespondListener) {
        this.projectionRespondListener = projectionRespondListener;
    }

    /**
     * Scans all connected machines and returns the first one whose id equals machineId. A machine
     * has no id until its Accept or Connect handshake sets one, so peers still handshaking never
     * match. Returns null before initialize or when no peer has that id.
     */
    public Machine getMachine(String machineId) {
        if (machines != null) {
            for (Machine machine : machines.values()) {
                Log.i(TAG, "machine in machines, id is: " + machine.getId());
                if (machine.getId() != null && machine.getId().equals(machineId)) {
                    return machine;
                }
            }
        }
        return null;
    }

    /**
     * Builds a fresh list of snapshots, containing only handshaked machines (non-null id) whose
     * state is Online. Each snapshot is a new MachineInfo made by toMachineInfo.
     */
    public Collection<MachineInfo> getOnlineMachineInfo() {
        List<MachineInfo> machineInfoList = new ArrayList<>();
        if (machines != null) {
            for (Machine machine : machines.values()) {
                if (machine.getState() == MachineState.Online && machine.getId() != null) {
                    machineInfoList.add(toMachineInfo(machine));
                }
            }
        }
        return machineInfoList;
    }

    /**
     * Merges the stored group membership with the live connections. Stored members other than the
     * local machine go in first, and live machines then overwrite entries with the same id, so
     * live state wins. Example: stored members A, B and the local machine, with B connected → the
     * result is A as stored plus B built from its connection.
     */
    public Collection<MachineInfo> getAllMachineInfo() {
        Map<String, MachineInfo> machineInfoMap = new ConcurrentHashMap<>();
        GroupInfo groupInfo = AppsSettingManager.getInstance().getGroupInfo();
        MachineInfo localMachineInfo = AppsSettingManager.getInstance().getLocalMachineInfo();
        if (groupInfo != null) {
            for (MachineInfo machineInfo : groupInfo.getMachines()) {
                if (!localMachineInfo.getId().equals(machineInfo.getId())) {
                    machineInfoMap.put(machineInfo.getId(), machineInfo);
                }
            }
        }

        if (machines != null) {
            for (Machine machine : machines.values()) {
                if (machine.getId() != null) {
                    machineInfoMap.put(machine.getId(), toMachineInfo(machine));
                }
            }
        }
        return machineInfoMap.values();
    }

    /**
     * A direct key lookup, because the machines map is keyed by host address.
     */
    public Machine getMachineByAddress(String address) {
        if (machines != null) {
            return machines.get(address);
        } else {
            return null;
        }
    }

    /**
     * Returns at once. The outcome reaches joinGroupListener later: success from onAcceptHandler
     * when no group existed locally, failure from onRejectHandler.
     */
    public void joinGroup(String groupId, String groupName, String groupPwd, String address, Long timeout) {
        connect(groupId, groupName, groupPwd, address, timeout);
    }

    /**
     * Clears the local group settings, then detaches every peer. Each peer is removed from the
     * map, sent ExitGroupMessage and stripped of its id, and its connection is closed one second
     * later on the shared executor. The method does not wait for those closes.
     */
    public void exitGroup() {
        Log.d(TAG, "method start: exitGroup");
        try {
            // Restores the local name to the device name, so the machine no longer carries a name
            // set for the group it is leaving.
            AppsSettingManager.getInstance().setLocalMachineName(DeviceUtils.getDeviceName());
            AppsSettingManager.getInstance().deleteGroupInfo();
            AppsSettingManager.getInstance().deleteLocalMachineInfo();
            for (Iterator<String> iterator = machines.keySet().iterator(); iterator.hasNext(); ) {
                String endPoint = iterator.next();
                Machine machine = machines.get(endPoint);
                // Removing the entry through the iterator takes the peer out of lookups at once.
                // The later removeMachine in the close callback then finds nothing to remove,
                // because it removes only an exact key and value match.
                iterator.remove();
                if (machine != null) {
                    machine.send(new ExitGroupMessage());
                    // With the id cleared, onMachineClosed skips updating the group member and
                    // skips the listener, since both require a non-null id.
                    machine.setId(null);
                    // The one-second delay lets the exit message be sent before the channel
                    // closes. Running it on the executor keeps exitGroup itself from blocking.
                    CompletableFuture.runAsync(() -> {
                                try {
                                    Thread.sleep(1000);
                                    machine.close();
                                } catch (Exception ignore) {
                                }
                            }
                            , DefaultExecutorProvider.getInstance().getExecutor());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "method: exitGroup, exception: " + e.getMessage());
        }

        Log.d(TAG, "method end: exitGroup");
    }

    /**
     * The whole join runs on the shared executor. First the private connect opens a channel to the
     * address, retrying until the timeout. Then the local machine's identity and the encrypted
     * group password are sent as a ConnectMessage. Finally the connection is dropped if the peer
     * has not answered within three seconds.
     */
    public void connect(String groupId, String groupName, String groupPwd, String address, Long timeout) {
        // The password is written to the log as a mask and never in clear.
        Log.d(TAG, String.format("method start: connect,  GroupId:%s, GroupName:%s, GroupPwd:%s, Address:%s", groupId, groupName, "******", address));
        CompletableFuture.runAsync(() -> {
            // The private connect returns false when a connection to that address already exists,
            // so no second ConnectMessage is sent over an existing link.
            if (connect(address, timeout)) {
                Machine machine = getMachineByAddress(address);
                MachineInfo machineInfo = AppsSettingManager.getInstance().getLocalMachineInfo();
                if (machine != null && machineInfo != null) {
                    ConnectMessage message = new ConnectMessage();
                    message.setGroupId(groupId);
                    message.setGroupName(groupName);
                    // The responding peer decrypts this in onConnectHandler and compares it with
                    // its stored group password.
                    message.setGroupPwd(AESCrypto.encrypt(groupPwd));
                    message.setMachineId(machineInfo.getId());
                    message.setMachineName(machineInfo.getName());
                    Log.i(TAG,"localMachineInfo.getName() is: " + machineInfo.getName());
                    // The MAC address is never sent; it is always set to null here, as it is in
                    // acceptPair.
                    message.setMac(null);
                    message.setPickupCapable(machineInfo.getPickupCapable());
                    message.setPickupEnable(machineInfo.getPickupEnable());
                    message.setRole(machineInfo.getRole());
                    message.setRoleUpdateTime(machineInfo.getRoleUpdateTime());
                    message.setType(machineInfo.getType());
                    message.setState(MachineState.Online);
                    machine.send(message);
                    Log.d(TAG, "method: joinGroup, send connect message");
                } else {
                    //>> should close current connection
                    if (machine != null) {
                        // A connection without local machine info can't introduce itself, so it is
                        // closed right away.
                        machine.close();
                    }
                }


                try {
                    // Gives the peer three seconds to answer. onAcceptHandler sets the machine
                    // Online, so a machine still Offline after the wait is closed. A reject from
                    // the peer closes it earlier, in onRejectHandler.
                    Thread.sleep(3000);
                } catch (InterruptedException ex) {
                    Log.e(TAG, Log.getStackTraceString(ex));
                }
                if (machine != null && machine.getState() == MachineState.Offline) {
                    Log.e(TAG,"connect timeout 3000=====");
                    machine.close();
                }

            }
        }, DefaultExecutorProvider.getInstance().getExecutor());
    }

    /**
     * Broadcasts to every registered connection, including peers not yet handshaked. Receivers
     * ignore the message unless they already see the sender as Online.
     */
    public void updateLocalMachineInfo(MachineInfo localMachineInfo) {
        UpdateMachineInfoMessage message = new UpdateMachineInfoMessage(localMachineInfo);
        sendToAll(message);
    }

    /**
     * Inline share with no task and no timeout: the strings themselves travel in the ShareMessage.
     * The declared length is their total UTF-8 byte count, so ["héllo"] gives 6. Returns the new
     * share id, or null when no peer has machineId.
     */
    public String shareString(String machineId, ShareType type, List<String> contents) {
        String id = null;
        Machine machine = getMachine(machineId);
        if (machine == null) {
            Log.e(TAG, "share: can't find the machine, machine id: " + machineId);
            return null;
        } else {
            id = UUID.randomUUID().toString();
        }
        ShareMessage message = new ShareMessage(id, type, contents, getStringLength(contents));
        machine.send(message);
        return id;
    }

    /**
     * Registers a ShareWriteTask under a new random id and schedules its confirm timeout. It then
     * offers only the file names and the total byte length to the peer. The data moves only after
     * the peer replies with a ShareResult carrying no error (see onShareResultHandler). Returns
     * null when the peer is unknown or the manager is uninitialized.
     */
    public String shareFile(String machineId, List<DataItem> files) {
        String id = null;
        Machine machine = getMachine(machineId);
        if (machine == null) {
            Log.e(TAG, "share: can't find the machine, machine id: " + machineId);
            return null;
        } else if (tasks != null) {
            id = UUID.randomUUID().toString();
            tasks.put(id, new ShareWriteTask(id, files, machine));
            TimerTask timerTask = new TimeoutTask(onTaskTimeout(), id);
            // If the peer has not answered before Constants.TIME_OUT_SHARE_CONFIRM and the task is
            // still Preparing, onTaskTimeout cancels the share.
            timer.schedule(timerTask, Constants.TIME_OUT_SHARE_CONFIRM);
        } else {
            Log.e(TAG, "share: machine manager is uninitialized: " + machineId);
            return null;
        }

        // Only each DataItem's name goes in the offer. Paths and contents stay local until the
        // task runs.
        ShareMessage message = new ShareMessage(id, ShareType.File, files.stream().map(v -> {
            return v.getName();
        }).collect(Collectors.toList()), getDataLength(files));
        machine.send(message);
        return id;
    }

    /**
     * Only ShareType.File gets a task and a timeout; text and URL shares still get an id but
     * travel inline. The length comes from getContentsLength, which for files reads sizes from
     * disk.
     */
    public String share(String machineId, ShareType type, List<String> contents) {
        String id = null;
        Machine machine = getMachine(machineId);
        if (machine == null) {
            Log.e(TAG, "share: can't find the machine, machine id: " + machineId);
            return null;
        } else if (tasks != null) {
            id = UUID.randomUUID().toString();
            if (type == ShareType.File) {
                tasks.put(id, new ShareWriteTask(id, type, contents, machine));
                TimerTask timerTask = new TimeoutTask(onTaskTimeout(), id);
                timer.schedule(timerTask, Constants.TIME_OUT_SHARE_CONFIRM);
            }
        } else {
            Log.e(TAG, "share: machine manager is uninitialized: " + machineId);
            return null;
        }

        ShareMessage message = new ShareMessage(id, type, contents, getContentsLength(type, contents));
        machine.send(message);
        return id;
    }

    /**
     * Receiver side of a share offer. On ACCEPTED it registers a ShareReadTask that will save into
     * path and report progress through onProcess. The task is only stored here; it runs when the
     * sender's PrepareDataTransfer arrives. Any result is sent back, converted by getShareError.
     */
    public void acceptShareContents(String machineId, String shareId, ShareType type, ShareState result, String path) {
        Log.d(TAG, String.format("acceptShareContents: MachineId: %s, ShareId: %s", machineId, shareId));
        Machine machine = getMachine(machineId);
        if (machine == null) {
            Log.e(TAG, "acceptShareContents: can't find the machine");
            return;
        }

        if (result == ShareState.ACCEPTED) {
            ShareReadTask task = new ShareReadTask(shareId, type, machine);
            task.setOnProcessListener(onProcess());
            task.setSavePath(path);
            // Stored under the task's own id, which is how onPrepareDataTransferHandler and
            // onShareCancelHandler find it later.
            tasks.put(task.getId(), task);
        }

        ShareResultMessage message = new ShareResultMessage(shareId, type, getShareError(result));
        machine.send(message);
    }

    /**
     * The local task is cancelled before the peer is told, and it is cancelled even when the peer
     * can no longer be found. An empty id returns early, before anything is touched.
     */
    public void cancelShare(String machineId, String shareId) {
        if (TextUtils.isEmpty(shareId)) {
            Log.w(TAG, "shareId is empty, when cancelShare");
            return;
        }
        cancelTask(shareId);
        Machine machine = getMachine(machineId);
        if (machine != null) {
            ShareCancelMessage message = new ShareCancelMessage(shareId);
            machine.send(message);
        } else {
            Log.e(TAG, "cancelShare: can't find the machine");
        }
    }

    /**
     * Sends an InitProjection request with this side in the Client role. The peer's answer comes
     * back as InitProjectionResult and is handled by onInitProjectionResultHandler. Each Pair
     * becomes a ScreenResolution built from its first and second values.
     */
    public void projectionRequest(String machineId, Pair<Integer, Integer> commonResolution, Pair<Integer, Integer> customResolution) {
        Machine machine = getMachine(machineId);
        if (machine != null) {
            ScreenResolution deviceScreenResolution = new ScreenResolution(commonResolution.first, commonResolution.second);
            ScreenResolution customScreenResolution = new ScreenResolution(customResolution.first, customResolution.second);

            InitProjectionMessage message = new InitProjectionMessage();
            message.setInitiatorRole(WirelessDisplayInitiatorRole.Client);
            message.setDeviceResolution(deviceScreenResolution);
            message.setCustomResolution(customScreenResolution);
            machine.send(message);
        } else {
            Log.e(TAG, "replyProjectionRequest: can't find the machine");
        }
    }

    /**
     * Passes the SDP offer through unchanged. The peer's answer arrives as WebRTCAnswer and is
     * reported as a START response.
     */
    public void sendWebRTCOffer(String machineId, String SDPOffer) {
        Machine machine = getMachine(machineId);
        if (machine != null) {
            WebRTCOfferMessage message = new WebRTCOfferMessage(SDPOffer);
            machine.send(message);
        } else {
            Log.e(TAG, "sendWebRTCOffer: can't find the machine");
        }
    }

    /**
     * Maps the user's decision to a protocol error: ACCEPT→NoError, REJECT→ErrorUserRefused,
     * BUSY→ErrorProjectionSessionExist. Any other ProjectionState throws
     * IncompatibleClassChangeError before anything is sent.
     */
    public void replyProjectionRequest(String machineId, ProjectionState state, Pair<Integer, Integer> commonResolution, Pair<Integer, Integer> customResolution) {
        Machine machine = getMachine(machineId);
        if (machine != null) {
            InitProjectionError error;
            switch (state) {
                case ACCEPT:
                    error = InitProjectionError.NoError;
                    break;
                case REJECT:
                    error = InitProjectionError.ErrorUserRefused;
                    break;
                case BUSY:
                    error = InitProjectionError.ErrorProjectionSessionExist;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            ScreenResolution deviceScreenResolution = new ScreenResolution(commonResolution.first, commonResolution.second);
            ScreenResolution customScreenResolution = new ScreenResolution(customResolution.first, customResolution.second);

            InitProjectionResultMessage message = new InitProjectionResultMessage(error);
            message.setCustomResolution(customScreenResolution);
            message.setDeviceResolution(deviceScreenResolution);
            machine.send(message);
        } else {
            Log.e(TAG, "replyProjectionRequest: can't find the machine");
        }
    }

    public void replyProjectionReconnectRequest(String machineId, ProjectionState state) {
        Machine machine = getMachine(machineId);
        if (machine != null) {

            // Only REJECT becomes an error. BUSY, ACCEPT and any other state all answer NoError.
            ReconnectProjectionError reconnectProjectionError = ReconnectProjectionError.NoError;
            switch (state) {
                case REJECT:
                    reconnectProjectionError = ReconnectProjectionError.ErrorProjectionSessionNotExist;
                    break;
                case BUSY:
                case ACCEPT:
                default:
                    break;
            }
            ReconnectProjectionResultMessage message = new ReconnectProjectionResultMessage();
            message.setReconnectProjectionError(reconnectProjectionError);
            machine.send(message);
        } else {
            Log.e(TAG, "replyProjectionRequest: can't find the machine");
        }
    }

    /**
     * The peer answers with ReconnectProjectionResult, which reaches projectionRespondListener as
     * a RECONNECT response.
     */
    public void projectionReconnectRequest(String machineId) {
        Machine machine = getMachine(machineId);
        if (machine != null) {
            ReconnectProjectionMessage message = new ReconnectProjectionMessage();
            machine.send(message);
        } else {
            Log.e(TAG, "projectionReconnectRequest: can't find the machine");
        }
    }

    /**
     * Sends nothing, and logs nothing, when no peer has machineId.
     */
    public void CloseWebRTC(String machineId) {
        Machine machine = getMachine(machineId);
        if (machine != null) {
            WebRTCClosedMessage message = new WebRTCClosedMessage();
            machine.send(message);
        }
    }

    /**
     * Keeps opening a fresh SocketChannel to address until one registers or timeout milliseconds
     * have passed since the start. Example: timeout 5000 with failing registrations → attempts
     * repeat until about 5 s elapse. It stops at once with false if the address is already
     * registered or the manager is uninitialized. The try sits outside the loop, so a constructor
     * that throws ends the retries and returns false.
     */
    private boolean connect(String address, Long timeout) {
        boolean connected = false;
        Log.i(TAG, "address is: ==============" + address);
        try {
            long startTime = System.currentTimeMillis();
            do {
                if (machines != null) {
                    if (!machines.containsKey(address)) {
                        SocketChannel channel = new SocketChannel(address, Constants.MACHINE_MANAGER_TCP_PORT);
                        connected = initMachineIfAbsent(channel);
                        if (!connected) {
                            // A channel that could not be registered (address already present, or
                            // connectLock not obtained) is closed so the socket does not stay
                            // open.
                            channel.close();
                        }
                    } else {
                        Log.w(TAG, "connect machines containsKey");
                        break;
                    }
                } else {
                    Log.w(TAG, "connect machines is null");
                    break;
                }
            } while (((System.currentTimeMillis() - startTime) < timeout) && !connected);
        } catch (Exception e) {
            Log.e(TAG, "method: connect, exception" + e.getMessage());
        }
        return connected;
    }

    /**
     * Callback for inbound connections. The source is cast to SocketChannel, and a second
     * connection from an address that is already registered is closed at once.
     */
    private Channel.OnAcceptListener onChannelAccept() {
        return source -> {
            try {
                SocketChannel socketChannel = (SocketChannel) source;
                if (!initMachineIfAbsent(socketChannel)) {
                    source.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "method: onAccept, " + e.getMessage());
            }
        };
    }


    /**
     * Wraps the channel in a Machine keyed by the remote host address. Under connectLock, the
     * callbacks are attached, the machine is started and it is put in the map, but only if no
     * entry for that address exists yet. Returns false when it isn't added (duplicate,
     * uninitialized, lock timeout or exception), and the caller then closes the channel. The local
     * initialized flag shadows the field of the same name.
     */
    private boolean initMachineIfAbsent(SocketChannel socketChannel) {
        Log.i(TAG, "initMachineIfAbsent=======================================");
        boolean initialized = false;
        try {
            // The null check runs before the lock is taken, so an uninitialized manager never
            // waits.
            if (machines != null && connectLock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                Machine machine = new Machine(socketChannel);

                String machineAddress = machine.getEndPoint().getAddress().getHostAddress();
                if (machineAddress != null && !machines.containsKey(machineAddress)) {
                    // Both callbacks are registered under this.toString(), which is the same key
                    // for every machine because the manager is a singleton.
                    machine.registryOnMessageListener(this.toString(), onMachineMessage());
                    machine.registryOnClosedListener(this.toString(), onMachineClosed());
                    machine.run();
                    machines.put(machineAddress, machine);
                    Log.i(TAG, String.format("method: initMachineIfAbsent, connect machine: %s, count: %d", machineAddress, machines.size()));
                    initialized = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "method: initMachineIfAbsent, " + e.getMessage());
        } finally {
            if (connectLock.isHeldByCurrentThread()) connectLock.unlock();
        }
        return initialized;
    }

    /**
     * Single entry point for all peer messages. Each type is cast to its concrete subclass inside
     * its handler. Unlisted types and null messages are ignored, and any exception a handler
     * throws is logged here and not rethrown.
     */
    private Machine.OnMessageListener onMachineMessage() {
        Log.i(TAG,"onMachineMessage============================");
        return (source, message) -> {
            try {
                if (message == null) {
                    return;
                }
                Log.d(TAG, "method: onMachineMessage, receive: " + message.getMsgType());
                switch (message.getMsgType()) {
                    case Accept:
                        onAcceptHandler((Machine) source, message);
                        break;
                    case Connect:
                        onConnectHandler((Machine) source, message);
                        break;
                    case Reject:
                        onRejectHandler((Machine) source, message);
                        break;
                    case UpdateMachineInfo:
                        onUpdateMachineInfoHandler((Machine) source, message);
                        break;
                    case UpdateGroupInfo:
                        onUpdateGroupInfoHandler((Machine) source, message);
                        break;
                    case PrepareDataTransfer:
                        onPrepareDataTransferHandler((Machine) source, message);
                        break;
                    case Share:
                        onShareHandler((Machine) source, message);
                        break;
                    case ShareResult:
                        onShareResultHandler((Machine) source, message);
                        break;
                    case ShareCancel:
                        onShareCancelHandler((Machine) source, message);
                        break;
                    case ExitGroup:
                        onExitGroupHandler((Machine) source, message);
                        break;
                    case InitProjection:
                        onInitProjectionHandler((Machine) source, message);
                        break;
                    case InitProjectionResult:
                        onInitProjectionResultHandler((Machine) source, message);
                        break;
                    case StopProjection:
                        onStopProjectionHandler((Machine) source, message);
                        break;
                    case StopProjectionResult:
                        onStopProjectionResultHandler((Machine) source, message);
                        break;
                    case ReconnectProjection:
                        onReconnectProjectionHandler((Machine) source, message);
                        break;
                    case ReconnectProjectionResult:
                        onReconnectProjectionResultHandler((Machine) source, message);
                        break;
                    case WebRTCReady:
                        onWebRTCReadyHandler((Machine) source, message);
                        break;
                    case WebRTCAnswer:
                        onWebRTCAnswerHandler((Machine) source, message);
                        break;
                    case WebRTCClosed:
                        onWebRTCClosedHandler((Machine) source, message);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("method: onMachineMessage, exception: %s, \nmessage: %s", e.fillInStackTrace(), message));
            }
        };
    }

    /**
     * Runs when a peer's connection closes. The peer is removed from the map, and if it had
     * completed a handshake and a group exists, its member record is saved with its final state
     * and listeners are told. Peers detached by exitGroup have a null id, so they only get the
     * removal.
     */
    private Machine.OnClosedListener onMachineClosed() {
        return source -> {
            Log.i(TAG,"onMachineClosed  ====================================================================");
            removeMachine(source);
            GroupInfo groupInfo = AppsSettingManager.getInstance().getGroupInfo();
            if (source.getId() != null && groupInfo != null) {
                AppsSettingManager.getInstance().updateGroupMember(toMachineInfo(source));
                if (updateMachineInfoListener != null) {
                    updateMachineInfoListener.onEvent(this, toMachineInfo(source));
                    Log.i(TAG, "onMachineClosed machine id is: " + source.getId());
                }
            }
        };
    }


    /**
     * A Completed progress event removes and closes the task before the event is forwarded. By the
     * time the listener sees completion, the task is already gone from tasks.
     */
    private Task.OnProcessListener onProcess() {
        return (sender, progressInfo) -> {
            if (progressInfo != null) {
                if (progressInfo.getState().equals(DataTransferState.Completed) && tasks != null) {
                    finishTask(progressInfo.getId());
                }
                if (processListener != null) {
                    processListener.onEvent(this, progressInfo);
                }
            }
        };
    }

    /**
     * Initiator side of the handshake, after the peer accepted our Connect. If another connection
     * already carries the peer's machine id, that older connection is closed and this one is left
     * without an id. Otherwise the peer's identity is copied onto this machine and it becomes
     * Online.
     */
    private void onAcceptHandler(Machine machine, Message received) {
        AcceptMessage message = (AcceptMessage) received;
        Machine duplicate = getMachine(message.getMachineId());
        if (duplicate != null) {
            duplicate.close();
        } else {
            machine.setId(message.getMachineId());
            machine.setName(message.getMachineName());
            machine.setMacAddresss(message.getMac());
            machine.setRole(message.getRole());
            machine.setRoleUpdateTime(message.getRoleUpdateTime());
            machine.setType(message.getType());
            machine.setPickupCapable(message.isPickupCapable());
            machine.setPickupEnable(message.isPickupEnable());
            machine.setState(MachineState.Online);
            // When no group exists locally, this is a first join. The group is created from the
            // peer's id, name and decrypted password, the local machine is added as a member, and
            // join success is reported. requireNonNull throws if decryption yields null, and
            // onMachineMessage then logs it.
            if (AppsSettingManager.getInstance().getGroupInfo() == null) {
                GroupInfo groupInfo = AppsSettingManager.getInstance().createGroup
                        (message.getGroupId(), message.getGroupName(), Objects.requireNonNull(AESCrypto.decrypt(message.getGroupPwd())));

                AppsSettingManager.getInstance().updateGroupMember(AppsSettingManager.getInstance().getLocalMachineInfo());
                if (joinGroupListener != null && groupInfo != null) {
                    joinGroupListener.onEvent(this, new JoinGroupResult(true, null));
                }
            }
            // Saves the peer as a group member with its current Online state.
            AppsSettingManager.getInstance().updateGroupMember(toMachineInfo(machine));
            // Listeners receive a new snapshot built from the machine, not the machine object.
            Log.d(TAG, "1 onAcceptHandler: ====================================");       if (updateMachineInfoListener != null) {
                Log.d(TAG, "onAcceptHandler: " + message);
                updateMachineInfoListener.onEvent(this, toMachineInfo(machine));
            }
        }
    }

    /**
     * Responder side of the handshake. Duplicate ids are handled as in onAcceptHandler. Otherwise
     * the peer must name the same group id and a password whose decryption equals the stored one.
     * On success an Accept is sent, and then the peer's identity is recorded and it goes Online.
     */
    private void onConnectHandler(Machine machine, Message received) {
        ConnectMessage message = (ConnectMessage) received;
        Machine duplicate = getMachine(message.getMachineId());
        if (duplicate != null) {
            duplicate.close();
        } else {
            GroupInfo group = AppsSettingManager.getInstance().getGroupInfo();
            if (group == null || !message.getGroupId().equals(group.getId())) {
                Log.i(TAG, "method: onConnect, info: they are different group, reject this connect request.");
                // A missing local group also rejects with NotSameGroup. The connection is not
                // closed here: rejectConnect marks it Offline, and the initiator closes it when
                // the Reject arrives.
                rejectConnect(machine, ConnectRejectReason.NotSameGroup);
            } else if (!Objects.equals(AESCrypto.decrypt(message.getGroupPwd()), group.getPwd())) {
                Log.i(TAG, "method: onConnect, info: incorrect group password, reject this connect request");
                rejectConnect(machine, ConnectRejectReason.IncorrectGroupPwd);
            } else {
                // The Accept is sent before the fields below are set, but message handling for
                // this machine waits until this handler returns.
                acceptPair(machine);

                machine.setId(message.getMachineId());
                machine.setName(message.getMachineName());
                machine.setMacAddresss(message.getMac());
                machine.setRole(message.getRole());
                machine.setRoleUpdateTime(message.getRoleUpdateTime());
                machine.setType(message.getType());
                machine.setPickupCapable(message.isPickupCapable());
                machine.setPickupEnable(message.isPickupEnable());
                machine.setState(MachineState.Online);

                AppsSettingManager.getInstance().updateGroupMember(toMachineInfo(machine));
                Log.d(TAG, "1 onConnectHandler: ------------------------------------------------------------------");            if (updateMachineInfoListener != null) {
                    Log.d(TAG, "onConnectHandler: " + message);
                    updateMachineInfoListener.onEvent(this, toMachineInfo(machine));
                }
            }
        }
    }

    /**
     * The member record is removed and the connection closed. If the departing peer has the
     * PickupEngine role, the stored group is cut down to only the local machine.
     */
    private void onExitGroupHandler(Machine machine, Message received) {
        AppsSettingManager.getInstance().removeGroupMember(machine.getId());
        machine.close();
        //If the pick up engine leaves the group
        if (machine.getRole().equals(MachineRole.PickupEngine)) {
            GroupInfo info = AppsSettingManager.getInstance().getGroupInfo();
            List<MachineInfo> list = new ArrayList<>();
            list.add(AppsSettingManager.getInstance().getLocalMachineInfo());
            info.setMachines(list);
            AppsSettingManager.getInstance().updateGroupInfo(info);
        }
        // The snapshot is taken after close, so it carries whatever state close left on the
        // machine.
        if (machineExitGroupListener != null) {
            machineExitGroupListener.onEvent(this, toMachineInfo(machine));
        }
    }

    /**
     * A failed join is reported only while no local group exists, which is the case during a first
     * join. A reject received by an already grouped machine just closes the connection.
     */
    private void onRejectHandler(Machine machine, Message received) {
        RejectMessage message = (RejectMessage) received;
        if (AppsSettingManager.getInstance().getGroupInfo() == null) {
            if (joinGroupListener != null) {
                joinGroupListener.onEvent(this, new JoinGroupResult(false, message.getReason()));
            }
        }
        Log.i(TAG, "onRejectHandler, reject reason: " + message.getReason().toString());
        machine.close();
    }

    /**
     * Updates from a peer that is not Online are dropped, which covers peers mid-handshake and
     * peers rejected by rejectConnect. syncMachineInfo changes the machine only when the ids
     * match, but the info is saved and forwarded whether or not they match.
     */
    private void onUpdateMachineInfoHandler(Machine machine, Message received) {
        if (machine.getState() != MachineState.Online) {
            Log.w(TAG, "onUpdateMachineInfoHandler: machine is not online, ignore message");
            return;
        }
        UpdateMachineInfoMessage message = (UpdateMachineInfoMessage) received;
        syncMachineInfo(machine, message.getMachineInfo());
        AppsSettingManager.getInstance().updateGroupMember(message.getMachineInfo());
        if (updateMachineInfoListener != null) {
            Log.i(TAG, "onUpdateMachineInfoHandler, machine id: " + message.getMachineInfo().getId());
            updateMachineInfoListener.onEvent(this, message.getMachineInfo());
        }
    }

    /**
     * Applies a peer's group info only when this machine already belongs to a group. The password
     * arrives encrypted and is decrypted in place before the group is saved.
     */
    private void onUpdateGroupInfoHandler(Machine machine, Message received) {

        if (machine.getState() != MachineState.Online) {
            Log.w(TAG, "onUpdateGroupInfoHandler: machine is not online, ignore message");
            return;
        }
        if (AppsSettingManager.getInstance().getGroupInfo() != null) {
            UpdateGroupInfoMessage message = (UpdateGroupInfoMessage) received;
            GroupInfo groupInfo = message.getGroupInfo();
            groupInfo.setPwd(AESCrypto.decrypt(groupInfo.getPwd()));
            AppsSettingManager.getInstance().updateGroupInfo(groupInfo);
            // The listener receives the group read back from settings after the save, not the
            // message's own object.
            Log.d(TAG, "update group info config ============================================");        if (updateGroupInfoListener != null && machine.getState() == MachineState.Online) {
                Log.d(TAG, "onUpdateGroupInfoHandler: ============================================");
                groupInfo = AppsSettingManager.getInstance().getGroupInfo();
                updateGroupInfoListener.onEvent(this, groupInfo);
            }
        }
    }

    /**
     * Starts the task registered under the transfer id, if there is one, and always answers
     * prepared=true, whether or not a task was found.
     */
    private void onPrepareDataTransferHandler(Machine machine, Message received) {
        if (tasks != null) {
            PrepareDataTransferMessage message = (PrepareDataTransferMessage) received;
            Task task = tasks.get(message.getTransferId());
            if (task != null) {
                task.run();
            }
            PrepareDataTransferResultMessage resultMessage = new PrepareDataTransferResultMessage();
            resultMessage.setId(message.getTransferId());
            resultMessage.setPrepared(true);
            machine.send(resultMessage);
        }
    }

    /**
     * Forwards an incoming offer to the UI as RECEIVE, carrying the contents and the declared
     * length. Nothing is stored until acceptShareContents is called, and the offer is dropped if
     * no share listener is set.
     */
    private void onShareHandler(Machine machine, Message received) {
        if (shareListener != null) {
            ShareMessage message = (ShareMessage) received;

            Log.d(TAG, String.format("onShareHandler: MachineId: %s, ShareId: %s", machine.getId(), message.getShareId()));
            ShareInfo shareInfo = new ShareInfo();
            shareInfo.setMachineId(machine.getId());
            shareInfo.setShareRole(ShareRole.RECEIVER);
            shareInfo.setShareId(message.getShareId());
            shareInfo.setState(ShareState.RECEIVE);
            shareInfo.setContents(message.getContents());
            shareInfo.setShareType(message.getShareType());
            shareInfo.setContentsLength(message.getLength());
            shareListener.onEvent(this, shareInfo);
        }
    }

    /**
     * Sender side of the receiver's decision. The listener is told the mapped state first. Then a
     * file task with no error is given the progress callback and started; any other result removes
     * and closes the task.
     */
    private void onShareResultHandler(Machine machine, Message received) {
        if (tasks != null) {
            ShareResultMessage message = (ShareResultMessage) received;

            if (shareListener != null) {
                ShareInfo shareInfo = new ShareInfo();
                shareInfo.setMachineId(machine.getId());
                shareInfo.setShareRole(ShareRole.SENDER);
                shareInfo.setShareId(message.getShareId());
                shareInfo.setShareType(message.getShareType());
                shareInfo.setState(getShareState(message.getError()));
                shareInfo.setContents(null);
                shareInfo.setContentsLength(0L);
                shareListener.onEvent(this, shareInfo);
            }
            Task task = tasks.get(message.getShareId());
            if (task != null) {
                // The && short-circuits, so the cast to ShareWriteTask is only evaluated when the
                // error is ErrorNoError.
                if (ShareError.ErrorNoError == message.getError() && ((ShareWriteTask) task).getShareType() == ShareType.File) {
                    ((ShareWriteTask) task).setOnProcessListener(onProcess());
                    task.run();
                } else {
                    tasks.remove(message.getShareId());
                    task.close();
                }
            }
        }
    }

    /**
     * A cancel from the peer. The role is derived from the local task's type, with RECEIVER as the
     * default when no task exists, and the task is cancelled and removed. The listener gets a
     * CANCEL event with no share type set.
     */
    private void onShareCancelHandler(Machine machine, Message received) {
        if (tasks != null) {
            ShareCancelMessage message = (ShareCancelMessage) received;
            ShareRole shareRole = ShareRole.RECEIVER;
            Task task = tasks.get(message.getShareId());
            if (task != null) {
                shareRole = (task.getType() == TaskType.SHARE_READ) ? ShareRole.RECEIVER : ShareRole.SENDER;
                cancelTask(message.getShareId());
            }

            if (shareListener != null) {
                ShareInfo shareInfo = new ShareInfo();
                shareInfo.setMachineId(machine.getId());
                shareInfo.setShareRole(shareRole);
                shareInfo.setShareId(message.getShareId());
                shareInfo.setState(ShareState.CANCEL);
                shareInfo.setContentsLength(0L);
                shareInfo.setContents(null);
                shareListener.onEvent(this, shareInfo);
            }
        }
    }

    /**
     * Only the initiator role from the message reaches the listener. The resolutions carried in
     * the request are not forwarded.
     */
    private void onInitProjectionHandler(Machine machine, Message received) {
        Log.i(TAG,"onInitProjectionHandler is: ========================");
        InitProjectionMessage message = (InitProjectionMessage) received;
        if (projectionRequestListener != null) {
            ProjectionRequest projectionRequest = new ProjectionRequest();
            projectionRequest.setAddress(machine.getEndPoint().getAddress().getHostAddress());
            projectionRequest.setMachineId(machine.getId());
            projectionRequest.setType(ProjectionEventType.INIT);
            projectionRequest.setMachineName(machine.getName());
            projectionRequest.setInitiatorRole(message.getInitiatorRole());
            projectionRequestListener.onEvent(this, projectionRequest);
        }
    }

    /**
     * The three known errors become WAIT, REJECT or BUSY. Any other error is rejected by
     * getProjectionError, which throws before the listener is called.
     */
    private void onInitProjectionResultHandler(Machine machine, Message received) {
        Log.i(TAG,"onInitProjectionResultHandler machine is: " + machine);
        if (projectionRespondListener != null) {
            InitProjectionResultMessage message = (InitProjectionResultMessage) received;
            ProjectionResponse projectionResponse = new ProjectionResponse();
            projectionResponse.setAddress(machine.getEndPoint().getAddress().getHostAddress());
            projectionResponse.setMachineId(machine.getId());
            projectionResponse.setMachineName(machine.getName());
            if (message.getError() == InitProjectionError.NoError) {
                projectionResponse.setType(ProjectionEventType.WAIT);
            } else if (message.getError() == InitProjectionError.ErrorUserRefused) {
                projectionResponse.setType(ProjectionEventType.REJECT);
            } else if (message.getError() == InitProjectionError.ErrorProjectionSessionExist) {
                projectionResponse.setType(ProjectionEventType.BUSY);
            }
            projectionResponse.setError(getProjectionError(message.getError()));
            projectionRespondListener.onEvent(this, projectionResponse);
        }
    }

    /**
     * Reports the peer's stop request as a STOP event.
     */
    private void onStopProjectionHandler(Machine machine, Message received) {
        if (projectionRequestListener != null) {
            ProjectionRequest projectionRequest = new ProjectionRequest();
            projectionRequest.setAddress(machine.getEndPoint().getAddress().getHostAddress());
            projectionRequest.setMachineId(machine.getId());
            projectionRequest.setType(ProjectionEventType.STOP);
            projectionRequest.setMachineName(machine.getName());
            projectionRequestListener.onEvent(this, projectionRequest);
        }
    }

    /**
     * Reports the outcome of a stop as a STOP response. Unmapped errors become UNKNOWN.
     */
    private void onStopProjectionResultHandler(Machine machine, Message received) {
        if (projectionRespondListener != null) {
            StopProjectionResultMessage message = (StopProjectionResultMessage) received;
            ProjectionResponse projectionResponse = new ProjectionResponse();
            projectionResponse.setAddress(machine.getEndPoint().getAddress().getHostAddress());
            projectionResponse.setMachineId(machine.getId());
            projectionResponse.setMachineName(machine.getName());
            projectionResponse.setType(ProjectionEventType.STOP);
            projectionResponse.setError(getProjectionError(message.getError()));
            projectionRespondListener.onEvent(this, projectionResponse);
        }
    }

    /**
     * Reports a peer's request to resume projection as a RECONNECT event.
     */
    private void onReconnectProjectionHandler(Machine machine, Message received) {
        if (projectionRequestListener != null) {
            ProjectionRequest projectionRequest = new ProjectionRequest();
            projectionRequest.setAddress(machine.getEndPoint().getAddress().getHostAddress());
            projectionRequest.setMachineId(machine.getId());
            projectionRequest.setMachineName(machine.getName());
            projectionRequest.setType(ProjectionEventType.RECONNECT);
            projectionRequestListener.onEvent(this, projectionRequest);
        }
    }

    /**
     * A result other than the two known errors makes getProjectionError throw before the listener
     * runs.
     */
    private void onReconnectProjectionResultHandler(Machine machine, Message received) {
        Log.i(TAG,"onReconnectProjectionResultHandler message is: " + received);
        if (projectionRespondListener != null) {
            ReconnectProjectionResultMessage message = (ReconnectProjectionResultMessage) received;
            ProjectionResponse projectionResponse = new ProjectionResponse();
            projectionResponse.setAddress(machine.getEndPoint().getAddress().getHostAddress());
            projectionResponse.setMachineId(machine.getId());
            projectionResponse.setMachineName(machine.getName());
            projectionResponse.setType(ProjectionEventType.RECONNECT);
            projectionResponse.setError(getProjectionError(message.getReconnectProjectionError()));
            projectionRespondListener.onEvent(this, projectionResponse);
        }
    }

    /**
     * The message body is never read. Its arrival alone is reported as READY with webRtcReady set.
     */
    private void onWebRTCReadyHandler(Machine machine, Message received) {
        if (projectionRequestListener != null) {
            ProjectionRequest projectionRequest = new ProjectionRequest();
            projectionRequest.setAddress(machine.getEndPoint().getAddress().getHostAddress());
            projectionRequest.setMachineId(machine.getId());
            projectionRequest.setMachineName(machine.getName());
            projectionRequest.setType(ProjectionEventType.READY);
            projectionRequest.setWebRtcReady(true);
            projectionRequestListener.onEvent(this, projectionRequest);
        }
    }

    /**
     * Hands the peer's SDP answer to the requester as a START response.
     */
    private void onWebRTCAnswerHandler(Machine machine, Message received) {
        if (projectionRespondListener != null) {
            WebRTCAnswerMessage message = (WebRTCAnswerMessage) received;
            ProjectionResponse projectionResponse = new ProjectionResponse();
            projectionResponse.setAddress(machine.getEndPoint().getAddress().getHostAddress());
            projectionResponse.setMachineId(machine.getId());
            projectionResponse.setMachineName(machine.getName());
            projectionResponse.setType(ProjectionEventType.START);
            projectionResponse.setWebRtcAnswer(message.getSDP());
            projectionRespondListener.onEvent(this, projectionResponse);
        }
    }

    /**
     * Tells the request listener that the peer closed its WebRTC session.
     */
    private void onWebRTCClosedHandler(Machine machine, Message received) {
        if (projectionRequestListener != null) {
            ProjectionRequest projectionRequest = new ProjectionRequest();
            projectionRequest.setAddress(machine.getEndPoint().getAddress().getHostAddress());
            projectionRequest.setMachineId(machine.getId());
            projectionRequest.setMachineName(machine.getName());
            projectionRequest.setType(ProjectionEventType.CLOSED);
            projectionRequestListener.onEvent(this, projectionRequest);
        }
    }

    /**
     * Sends to every registered connection, whatever its state, including peers still
     * mid-handshake.
     */
    private void sendToAll(Message message) {
        if (this.machines != null) {
            this.machines.values().forEach(v -> {
                v.send(message);
            });
        }
    }

    /**
     * The two-argument remove deletes the entry only if the address still maps to this exact
     * machine. Closing a stale connection therefore never drops a newer connection from the same
     * address.
     */
    private void removeMachine(Machine machine) {
        if (machines != null && machine != null) {
            machines.remove(Objects.requireNonNull(machine.getEndPoint().getAddress().getHostAddress()), machine);
        }
    }

    /**
     * Sent to a peer that passed the group checks. It carries the group id, name and encrypted
     * password, so an initiator without a group can create it in onAcceptHandler, plus the local
     * machine's identity.
     */
    private void acceptPair(Machine machine) {
        GroupInfo group = AppsSettingManager.getInstance().getGroupInfo();
        MachineInfo machineInfo = AppsSettingManager.getInstance().getLocalMachineInfo();
        if (machine != null) {
            AcceptMessage message = new AcceptMessage();
            message.setGroupId(group.getId());
            message.setGroupName(group.getName());
            message.setGroupPwd(AESCrypto.encrypt(group.getPwd()));
            message.setMachineId(machineInfo.getId());
            message.setMachineName(machineInfo.getName());
            message.setRole(machineInfo.getRole());
            message.setRoleUpdateTime(machineInfo.getRoleUpdateTime());
            message.setState(MachineState.Online);
            message.setType(machineInfo.getType());
            message.setMac(null);
            message.setPickupCapable(machineInfo.getPickupCapable());
            message.setPickupEnable(machineInfo.getPickupEnable());
            machine.send(message);
        }

    }

    /**
     * Marking the peer Offline makes the handlers that require Online ignore any further updates
     * from it.
     */
    private void rejectConnect(Machine machine, ConnectRejectReason reason) {
        if (machine != null) {
            RejectMessage message = new RejectMessage();
            message.setReason(reason);
            machine.setState(MachineState.Offline);
            machine.send(message);
        }
    }

    /**
     * The task is removed first, so no other path finds it, then cancelled and closed. Failures
     * are logged, so callers continue either way.
     */
    private void cancelTask(String taskId) {
        try {
            if (tasks != null) {
                Task task = tasks.remove(taskId);
                if (task != null) {
                    task.cancel();
                    task.close();
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, "cancelTask " + exception.getMessage());
        }
    }

    /**
     * Copies the advertised fields only when the info belongs to this machine's id. State and id
     * are never changed here.
     */
    private void syncMachineInfo(Machine machine, MachineInfo info) {
        if (machine.getId() != null && machine.getId().equals(info.getId())) {
            machine.setRole(info.getRole());
            machine.setRoleUpdateTime(info.getRoleUpdateTime());
            machine.setMacAddresss(info.getMacAddresss());
            machine.setName(info.getName());
            machine.setType(info.getType());
            machine.setPickupCapable(info.getPickupCapable());
            machine.setPickupEnable(info.getPickupEnable());
        }
    }

    /**
     * Builds a detached snapshot, with the IP taken from the connection endpoint. Later changes to
     * the machine do not show in it.
     */
    private MachineInfo toMachineInfo(Machine machine) {
        MachineInfo info = new MachineInfo();
        info.setState(machine.getState());
        info.setRole(machine.getRole());
        info.setRoleUpdateTime(machine.getRoleUpdateTime());
        info.setType(machine.getType());
        info.setMacAddresss(machine.getMacAddresss());
        info.setName(machine.getName());
        info.setId(machine.getId());
        info.setPickupEnable(machine.getPickupEnable());
        info.setPickupCapable(machine.getPickupCapable());
        info.setIpAddress(machine.getEndPoint().getAddress().getHostAddress());
        return info;
    }

    /**
     * Runs on the timer thread after the confirm window. It does nothing if the task is gone
     * (accepted and finished, rejected or cancelled) or has left Preparing. Otherwise it cancels
     * the task, reports TIMEOUT to the share listener and sends CancelTransferDataMessage to the
     * peer. Only write tasks are ever scheduled, so the cast holds.
     */
    private OnTaskTimeoutListener onTaskTimeout() {
        return (taskId) -> {
            if (tasks != null) {
                ShareWriteTask task = (ShareWriteTask) tasks.get(taskId);
                if (task != null) {
                    if (DataTransferState.Preparing != task.getState()) {
                        return;
                    }
                    cancelTask(taskId);
                    ShareInfo shareInfo = new ShareInfo();
                    shareInfo.setMachineId(task.getMachine().getId());
                    shareInfo.setShareId(task.getId());
                    shareInfo.setShareRole(ShareRole.SENDER);
                    shareInfo.setState(ShareState.TIMEOUT);
                    if (shareListener != null) {
                        shareListener.onEvent(this, shareInfo);
                    }

                    Log.i(TAG, "share time out, share id:" + task.getId());

                    Machine machine = task.getMachine();
                    if (machine != null) {
                        machine.send(new CancelTransferDataMessage(taskId, TransferType.Share));
                    }
                }
            }
        };
    }

    /**
     * Unlike cancelTask, this closes the task without cancelling it, because the transfer already
     * completed.
     */
    private void finishTask(String id) {
        if (tasks != null) {
            Task task = tasks.remove(id);
            if (task != null) {
                task.close();
            }
        }
    }

    /**
     * Accepts only the three known values. Any other constant throws IncompatibleClassChangeError.
     */
    private ProjectionError getProjectionError(InitProjectionError error) {
        ProjectionError projectionError;
        switch (error) {
            case NoError:
                projectionError = ProjectionError.NO_ERROR;
                break;
            case ErrorProjectionSessionExist:
                projectionError = ProjectionError.PROJECTION_SESSION_EXISTS;
                break;
            case ErrorUserRefused:
                projectionError = ProjectionError.USER_REFUSED;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return projectionError;
    }

    /**
     * Unlike the other overloads, unmapped values fall back to UNKNOWN instead of throwing.
     */
    private ProjectionError getProjectionError(StopProjectionError error) {
        ProjectionError projectionError = ProjectionError.UNKNOWN;
        switch (error) {
            case NoError:
                projectionError = ProjectionError.NO_ERROR;
                break;
            case ErrorProjectionSessionNotExist:
                projectionError = ProjectionError.PROJECTION_APP_NOT_STOP;
                break;
        }
        return projectionError;
    }

    /**
     * Accepts only NoError and ErrorProjectionSessionNotExist; anything else throws.
     */
    private ProjectionError getProjectionError(ReconnectProjectionError error) {
        ProjectionError projectionError;
        switch (error) {
            case NoError:
                projectionError = ProjectionError.NO_ERROR;
                break;
            case ErrorProjectionSessionNotExist:
                projectionError = ProjectionError.PROJECTION_SESSION_NOT_EXISTS;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return projectionError;
    }

    /**
     * ACCEPTED and every unlisted state map to ErrorNoError, so only REJECT, INSUFFICIENT_STORAGE
     * and BUSY produce an error.
     */
    private ShareError getShareError(ShareState state) {
        switch (state) {
            case REJECT:
                return ShareError.ErrorUserReject;
            case INSUFFICIENT_STORAGE:
                return ShareError.ErrorInsufficientStorage;
            case BUSY:
                return ShareError.ErrorBusy;
            default:
                return ShareError.ErrorNoError;
        }
    }

    /**
     * Inverse of getShareError. Unknown codes are treated as ACCEPTED.
     */
    private ShareState getShareState(ShareError errorCode) {
        switch (errorCode) {
            case ErrorNoError:
                return ShareState.ACCEPTED;
            case ErrorUserReject:
                return ShareState.REJECT;
            case ErrorInsufficientStorage:
                return ShareState.INSUFFICIENT_STORAGE;
            case ErrorBusy:
                return ShareState.BUSY;
            default:
                return ShareState.ACCEPTED;
        }
    }

    /**
     * Sums UTF-8 byte counts, not character counts. Example: ["ab", "é"] → 2 + 2 = 4. A null list
     * gives 0.
     */
    private long getStringLength(List<String> contents) {
        long length = 0;
        if (contents != null) {
            for (String content : contents) {
                length += content.getBytes(StandardCharsets.UTF_8).length;
            }
        }
        return length;
    }

    /**
     * Sums the declared DataItem lengths without touching the disk. Example: lengths 100, 200 and
     * 0 → 300. A null list gives 0.
     */
    private long getDataLength(List<DataItem> files) {
        long length = 0;
        if (files != null) {
            for (DataItem file : files) {
                length += file.getLength();
            }
        }
        return length;
    }

    /**
     * For File, each string is treated as a path, and a missing file adds nothing. Example: one
     * existing 1024-byte file plus one missing path → 1024. Text and Url count UTF-8 bytes, and
     * any other type yields 0.
     */
    private long getContentsLength(ShareType type, List<String> contents) {
        long length = 0;
        switch (type) {
            case File:
                for (String content : contents) {
                    File file = new File(content);
                    if (file.exists()) {
                        length += file.length();
                    }
                }
                break;
            case Text:
            case Url:
                for (String content : contents) {
                    length += content.getBytes(StandardCharsets.UTF_8).length;
                }
                break;
        }
        return length;
    }

    /**
     * One-shot timer task that carries a share id to the timeout callback on the Timer's thread.
     */
    static class TimeoutTask extends TimerTask {
        private final OnTaskTimeoutListener listener;
        private final String taskId;

        public TimeoutTask(OnTaskTimeoutListener listener, String id) {
            this.listener = listener;
            this.taskId = id;
        }

        @Override
        public void run() {
            listener.onTimeout(taskId);
        }
    }

    /**
     * Receives the id of the share whose confirm window expired.
     */
    interface OnTaskTimeoutListener {
        void onTimeout(String id);
    }
}
