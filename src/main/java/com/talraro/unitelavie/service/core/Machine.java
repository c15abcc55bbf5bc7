/*
 * Represents one connected peer over a SocketChannel and carries that peer's descriptive fields.
 * The constructor takes the remote endpoint from the socket and starts Offline; run wires the
 * channel's read and close callbacks, enables heartbeat and starts the channel. Incoming packets
 * are parsed into Messages and fanned out to named message listeners. close, called directly or
 * triggered by the channel closing, marks the machine Offline, closes the channel, notifies the
 * named close listeners and drops all listeners.
 */
package com.talraro.unitelavie.service.core;

import android.util.Log;

import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.service.common.MachineRole;
import com.talraro.unitelavie.service.common.MachineState;
import com.talraro.unitelavie.service.common.MachineType;
import com.talraro.unitelavie.service.core.net.IPEndPoint;
import com.talraro.unitelavie.service.core.net.channel.Channel;
import com.talraro.unitelavie.service.core.net.channel.ChannelState;
import com.talraro.unitelavie.service.core.net.channel.SocketChannel;
import com.talraro.unitelavie.service.core.net.packet.Packet;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.core.protocol.MessageConverter;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class Machine {
    private static final String TAG = Machine.class.getSimpleName();

    /**
     * Milliseconds run and close wait for the lock; on timeout they return without acting.
     */
    private final long DEFAULT_OPERATION_TIMEOUT = 30000L;

    private final ReentrantLock lock;

    /**
     * Listeners are keyed by caller-chosen names; registering an existing name replaces the
     * earlier listener, and ConcurrentHashMap rejects null names and listeners.
     */
    private final ConcurrentHashMap<String, OnMessageListener> messageListeners;
    private final ConcurrentHashMap<String, OnClosedListener> closedListeners;

    private final SocketChannel channel;
    private final IPEndPoint endPoint;

    private String photoAnalysisShareFolder;
    private String id;
    private String name;
    private MachineType type;
    private MachineRole role;
    private Date roleUpdateTime;
    /**
     * Starts Offline and is set Offline again by close; nothing in this class sets another state,
     * which is left to setState.
     */
    private MachineState state;
    private Boolean pickupEnable;
    private Boolean pickupCapable;
    private List<String> macAddresss;

    public Machine(SocketChannel channel) {
        this.channel = channel;

        // The peer address is read once here; the cast needs an IPv4 remote address, and any other
        // address type throws ClassCastException out of the constructor.
        var address = (InetSocketAddress) channel.getSocket().getRemoteSocketAddress();
        this.endPoint = new IPEndPoint((Inet4Address) address.getAddress(), address.getPort());

        this.state = MachineState.Offline;

        this.lock = new ReentrantLock();

        this.messageListeners = new ConcurrentHashMap<>();
        this.closedListeners = new ConcurrentHashMap<>();
    }

    public void run() {
        try {
            if (lock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                // Only an IDLE channel is wired and started; the callbacks are set before start so
                // they are in place for the first read or close.
                if (this.channel.getState() == ChannelState.IDLE) {
                    this.channel.setOnReadListener(onReceive());
                    this.channel.setOnClosedListener(onChannelClosed());

                    this.channel.enableHeartbeat(Constants.MACHINE_TCP_HEARTBEAT_INTERVAL, Constants.MACHINE_TCP_HEARTBEAT_TIMEOUT);
                    this.channel.start();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "method: run, exception: " + e.getMessage());
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }

    /**
     * Close listeners are notified before both maps are cleared, so a repeat close, such as one
     * coming back through the channel's close callback, sets Offline again but notifies nobody.
     */
    public void close() {
        try {
            if (lock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                this.state = MachineState.Offline;

                if (channel != null) {
                    // Skips closing a channel already in CLOSE state, so a close started by the
                    // channel does not close it again.
                    if (channel.getState() != ChannelState.CLOSE) {
                        channel.close();
                    }
                }

                if (closedListeners != null) {
                    closedListeners.values().forEach(listener -> listener.onClosed(this));
                    closedListeners.clear();
                }

                if (messageListeners != null) {
                    messageListeners.clear();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "method: close, exception: " + e.getMessage());
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }

    public void registryOnMessageListener(String name, OnMessageListener listener) {
        this.messageListeners.put(name, listener);
    }

    public void unregisterOnMessageListener(String name) {
        this.messageListeners.remove(name);
    }

    public void registryOnClosedListener(String name, OnClosedListener listener) {
        this.closedListeners.put(name, listener);
    }

    public void unregisterOnClosedListener(String name) {
        this.closedListeners.remove(name);
    }

    /**
     * Writes only while the channel is BUSY; in any other state, such as IDLE before run or after
     * close, the message is dropped without notice.
     */
    public void send(Message message) {
        if (this.channel != null && this.channel.getState() == ChannelState.BUSY) {

            this.channel.write(message);
        }
    }

    /**
     * Each packet is converted by MessageConverter and a null result is skipped. The same Message
     * goes to each listener in turn; an exception from one is logged and ends delivery of that
     * message to the listeners after it.
     */
    private Channel.OnReadListener onReceive() {
        return (sender, args) -> {

            try {
                var packet = (Packet) args;
                var message = MessageConverter.parse(packet);
                if (message != null) {
                    if (messageListeners != null) {
                        for (var listener : messageListeners.values()) {
                            listener.onMessage(this, message);
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "method: onReceive, exception: " + e.getMessage());
            }
        };
    }

    /**
     * Routes a close that starts in the channel into close, so state and listeners are updated as
     * for a direct close.
     */
    private Channel.OnClosedListener onChannelClosed() {
        return () -> {
            this.close();
        };
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public MachineType getType() {
        return type;
    }

    public void setType(MachineType type) {
        this.type = type;
    }

    public MachineRole getRole() {
        return role;
    }

    public void setRole(MachineRole role) {
        this.role = role;
    }

    public Date getRoleUpdateTime() {
        return roleUpdateTime;
    }

    public void setRoleUpdateTime(Date roleUpdateTime) {
        this.roleUpdateTime = roleUpdateTime;
    }

    public MachineState getState() {
        return state;
    }

    public void setState(MachineState state) {
        this.state = state;
    }

    public Boolean getPickupEnable() {
        return pickupEnable;
    }

    public void setPickupEnable(Boolean pickupEnable) {
        this.pickupEnable = pickupEnable;
    }

    public Boolean getPickupCapable() {
        return pickupCapable;
    }

    public void setPickupCapable(Boolean pickupCapable) {
        this.pickupCapable = pickupCapable;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<String> getMacAddresss() {
        return macAddresss;
    }

    public void setMacAddresss(List<String> macAddresss) {
        this.macAddresss = macAddresss;
    }

    /**
     * Fixed at construction from the socket's remote address.
     */
    public IPEndPoint getEndPoint() {
        return endPoint;
    }

    public String getPhotoAnalysisShareFolder() {
        return photoAnalysisShareFolder;
    }

    public void setPhotoAnalysisShareFolder(String photoAnalysisShareFolder) {
        this.photoAnalysisShareFolder = photoAnalysisShareFolder;
    }

    public interface OnClosedListener {
        void onClosed(Machine sender);
    }

    public interface OnMessageListener {
        void onMessage(Object sender, Message args);
    }
}
