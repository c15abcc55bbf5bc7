/*
 * Answers group discovery datagrams on a fixed port. start opens a DatagramSocketChannel and
 * registers a read handler. Each incoming packet is parsed as a GroupDiscoveryMessage and, unless
 * it came from this machine or names a different group, answered to the sender with the local
 * group's id and name and the local machine as its only listed member. start and close share a
 * ReentrantLock and the started flag, so overlapping calls do not open or close the channel twice.
 */
package com.talraro.unitelavie.service.core.discovery;

import android.util.Log;

import com.talraro.unitelavie.service.common.models.GroupInfo;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.core.AppsSettingManager;
import com.talraro.unitelavie.service.core.net.IPEndPoint;
import com.talraro.unitelavie.service.core.net.channel.Channel;
import com.talraro.unitelavie.service.core.net.channel.ChannelState;
import com.talraro.unitelavie.service.core.net.channel.DatagramSocketChannel;
import com.talraro.unitelavie.service.core.net.packet.Packet;
import com.talraro.unitelavie.service.core.protocol.GroupDiscoveryMessage;
import com.talraro.unitelavie.service.core.protocol.MessageConverter;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DiscoverResponder {

    private final String TAG = "DiscoverResponder";

    /*** The default timeout millisecond for lock operations.. */
    private final long DEFAULT_OPERATION_TIMEOUT = 30000;

    private Boolean started = false;

    private final ReentrantLock lock = new ReentrantLock();

    private DatagramSocketChannel datagramSocketChannel;
    private final int port;


    public DiscoverResponder(int port){
        this.port = port;
    }


    public void start() throws SocketException {
        try{
            // If the lock is not obtained within 30 seconds, or the responder is already started,
            // start does nothing and returns normally. tryLock is evaluated first, so the lock can
            // be held even when started is true, and the finally block releases it.
            if(lock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS) && started == false) {
                datagramSocketChannel = new DatagramSocketChannel(port);
                started = true;
                // The read handler is attached before start, so it is in place before the channel
                // begins reading.
                datagramSocketChannel.setOnReadListener(onRequest());
                datagramSocketChannel.start();
            }
        }catch (InterruptedException ex){
            Log.e(TAG, "method: start, exception: " + ex.getMessage());
        } finally {
            // Unlock only when tryLock succeeded, because unlocking a lock this thread does not
            // hold throws IllegalMonitorStateException.
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }


    public void close(){
        try{
            // close is a no-op when the responder was never started or the lock times out.
            if(lock.tryLock(DEFAULT_OPERATION_TIMEOUT, TimeUnit.MILLISECONDS) && started == true) {
                started = false;
                // The channel is skipped if it is missing or already in the CLOSE state.
                if(datagramSocketChannel != null && datagramSocketChannel.getState() != ChannelState.CLOSE)
                    datagramSocketChannel.close();
            }
        } catch (Exception ex){
            Log.e(TAG, "method: close, " + ex.getMessage());
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }


    public boolean isRunning(){
        return this.started;
    }

    private Channel.OnReadListener onRequest(){
        return (sender, data) -> {
            try {
                MachineInfo selfMachine = AppsSettingManager.getInstance().getLocalMachineInfo();
                GroupInfo selfGroup = AppsSettingManager.getInstance().getGroupInfo();
                // No reply is sent until both the local machine and the group settings exist.
                if (selfMachine == null || selfGroup == null) return;

                // The channel supplies the sender as an IPEndPoint and the datagram as a Packet;
                // any other type throws ClassCastException, which is caught and logged below.
                IPEndPoint remoteEndpoint = (IPEndPoint)sender;
                Packet remotePacket = (Packet)data;
                GroupDiscoveryMessage requestMessage = MessageConverter.parse(remotePacket.getBody(), GroupDiscoveryMessage.class);

                // Ignore own requests and requests for another group
                if(requestMessage.getMachineId().equals(selfMachine.getId())
                        || (requestMessage.getGroupId() != null && !requestMessage.getGroupId().isEmpty() && !requestMessage.getGroupId().equals(selfGroup.getId())))
                    return;


                GroupDiscoveryMessage respondMessage = new GroupDiscoveryMessage();

                // Set group information
                respondMessage.setGroupId(selfGroup.getId());
                respondMessage.setGroupName(selfGroup.getName());

                // Set machine information
                List<MachineInfo> groupMachines = new ArrayList<>();
                // The reply lists only this machine as a group member, not the whole group.
                groupMachines.add(selfMachine);
                respondMessage.setGroupMachines(groupMachines);

                respondMessage.setMachineId(selfMachine.getId());
                respondMessage.setMachineName(selfMachine.getName());
                respondMessage.setMachineRole(selfMachine.getRole());
                // The reply goes straight back to the requesting endpoint through the same channel
                // that received the request.
                datagramSocketChannel.sendTo(remoteEndpoint, respondMessage);

            } catch (Exception ex){
                // A failure in parsing or sending is logged and that datagram gets no reply;
                // exceptions do not escape the listener.
                Log.e(TAG, "method: onRespond, exception: " + ex.getMessage());
            }
        };
    }
}
