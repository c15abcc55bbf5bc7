// Stand-in for the PC program (the app's peer on the LAN), for runs and tests; not part of the app.
package pcstandin;

import com.talraro.unitelavie.service.common.ConnectRejectReason;
import com.talraro.unitelavie.service.common.DataTransferError;
import com.talraro.unitelavie.service.common.DataTransferType;
import com.talraro.unitelavie.service.common.InitProjectionError;
import com.talraro.unitelavie.service.common.MachineState;
import com.talraro.unitelavie.service.common.PacketType;
import com.talraro.unitelavie.service.common.ReconnectProjectionError;
import com.talraro.unitelavie.service.common.ShareError;
import com.talraro.unitelavie.service.common.ShareType;
import com.talraro.unitelavie.service.common.TransferType;
import com.talraro.unitelavie.service.common.WirelessDisplayInitiatorRole;
import com.talraro.unitelavie.service.common.models.GroupInfo;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.common.models.ScreenResolution;
import com.talraro.unitelavie.service.core.net.packet.DataPacket;
import com.talraro.unitelavie.service.core.net.packet.GeneralPacket;
import com.talraro.unitelavie.service.core.net.packet.HeartbeatPacket;
import com.talraro.unitelavie.service.core.net.packet.Packet;
import com.talraro.unitelavie.service.core.net.packet.PacketHeader;
import com.talraro.unitelavie.service.core.protocol.AcceptMessage;
import com.talraro.unitelavie.service.core.protocol.UpdateGroupInfoMessage;
import com.talraro.unitelavie.service.core.protocol.CloseTransferDataMessage;
import com.talraro.unitelavie.service.core.protocol.ConnectMessage;
import com.talraro.unitelavie.service.core.protocol.ExitGroupMessage;
import com.talraro.unitelavie.service.core.protocol.FileDataMessage;
import com.talraro.unitelavie.service.core.protocol.FileListConfirmMessage;
import com.talraro.unitelavie.service.core.protocol.FileListMessage;
import com.talraro.unitelavie.service.core.protocol.InitProjectionMessage;
import com.talraro.unitelavie.service.core.protocol.InitProjectionResultMessage;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.core.protocol.MessageConverter;
import com.talraro.unitelavie.service.core.protocol.MessageType;
import com.talraro.unitelavie.service.core.protocol.PrepareDataTransferMessage;
import com.talraro.unitelavie.service.core.protocol.PrepareDataTransferResultMessage;
import com.talraro.unitelavie.service.core.protocol.ReconnectProjectionResultMessage;
import com.talraro.unitelavie.service.core.protocol.RejectMessage;
import com.talraro.unitelavie.service.core.protocol.ShareCancelMessage;
import com.talraro.unitelavie.service.core.protocol.ShareMessage;
import com.talraro.unitelavie.service.core.protocol.ShareResultMessage;
import com.talraro.unitelavie.service.core.protocol.StopProjectionMessage;
import com.talraro.unitelavie.service.core.protocol.TransferDataCompletedMessage;
import com.talraro.unitelavie.service.core.protocol.TransferErrorMessage;
import com.talraro.unitelavie.service.core.protocol.UpdateMachineInfoMessage;
import com.talraro.unitelavie.service.core.protocol.WebRTCAnswerMessage;
import com.talraro.unitelavie.service.core.protocol.WebRTCOfferMessage;
import com.talraro.unitelavie.service.core.protocol.WebRTCReadyMessage;
import com.talraro.unitelavie.service.security.AESCrypto;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One TCP connection from the app: framing, heartbeats, joining, shares both ways and projection
 * signalling. The reader thread answers; a transfer to the app runs on a thread of its own.
 */
final class PcPeer {
    private static final int CHUNK_SIZE = 8192;
    /**
     * Every InitProjectionResult and every InitProjection this PC sends reports this fixed
     * 1920x1080 as its screen, whatever display the machine running it has.
     */
    private static final ScreenResolution SCREEN = new ScreenResolution(1920, 1080);

    private final PcStandIn pc;
    private final Socket socket;
    private final String ip;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Map<String, Incoming> incoming = new ConcurrentHashMap<>();
    private final Map<String, Outgoing> outgoing = new ConcurrentHashMap<>();
    private volatile long lastReceived = System.currentTimeMillis();
    private volatile boolean joined;
    private volatile boolean projecting;
    private volatile String machineId;
    private ScheduledFuture<?> heartbeat;

    PcPeer(PcStandIn pc, Socket socket) {
        this.pc = pc;
        this.socket = socket;
        this.ip = socket.getInetAddress().getHostAddress();
    }

    /**
     * Heartbeat every 10 s; 30 s without any packet from the app closes the connection.
     */
    void start() {
        heartbeat = pc.timer.scheduleAtFixedRate(() -> {
            if (System.currentTimeMillis() - lastReceived > 30000L) {
                PcStandIn.log("no packet from " + ip + " for 30 s");
                close();
            } else {
                write(new HeartbeatPacket());
            }
        }, 0, 10, TimeUnit.SECONDS);
        PcStandIn.daemon("pc-peer-" + ip, this::read);
    }

    boolean isJoined() {
        return joined && !closed.get();
    }

    /**
     * Null for a body that does not decrypt or parse: the app drops those too.
     */
    static Message decode(Packet packet) {
        try {
            return MessageConverter.parse(packet);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        heartbeat.cancel(false);
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        pc.peers.remove(this);
        incoming.values().forEach(Incoming::discard);
        outgoing.values().forEach(Outgoing::cancel);
        if (joined) {
            MachineInfo member = pc.members.get(machineId);
            if (member != null) {
                member.setState(MachineState.Offline);
            }
            PcStandIn.event("disconnected from=" + ip + " id=" + machineId);
        } else {
            PcStandIn.log("connection from " + ip + " closed without joining");
        }
    }

    private void write(Packet packet) {
        try {
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                out.write(packet.toBytes());
                out.flush();
            }
        } catch (IOException e) {
            close();
        }
    }

    private void send(Message message) {
        write(message.getMsgType() == MessageType.FileData ? new DataPacket(message) : new GeneralPacket(message));
    }

    /**
     * As the app's SocketChannel: an unknown header byte ends the connection.
     */
    private void read() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            byte[] head = new byte[PacketHeader.getLength()];
            while (!closed.get()) {
                in.readFully(head);
                PacketHeader header = PacketHeader.parse(head);
                lastReceived = System.currentTimeMillis();
                if (header.getPacketType() == PacketType.HeartBeat) {
                    write(new HeartbeatPacket());
                    PcStandIn.event("heartbeat from=" + ip);
                    continue;
                }
                if (header.getBodyLength() < 0) {
                    throw new IOException("negative body length");
                }
                byte[] body = new byte[header.getBodyLength()];
                in.readFully(body);
                Message message = decode(header.getPacketType() == PacketType.General
                        ? new GeneralPacket(header, body) : new DataPacket(header, body));
                if (message == null) {
                    PcStandIn.log("dropped an undecodable " + header.getMessageType() + " from " + ip);
                } else if (message.getMsgType() == MessageType.Connect) {
                    onConnect((ConnectMessage) message);
                } else if (joined) {
                    dispatch(message);
                } else {
                    PcStandIn.log("ignored " + message.getMsgType() + " from " + ip + " before an accepted Connect");
                }
            }
        } catch (Exception e) {
            if (!closed.get() && !(e instanceof EOFException)) {
                PcStandIn.log("connection from " + ip + " ends: " + e);
            }
        } finally {
            close();
        }
    }

    private void dispatch(Message message) {
        String id = message.getId();
        switch (message.getMsgType()) {
            case UpdateMachineInfo:
                MachineInfo info = ((UpdateMachineInfoMessage) message).getMachineInfo();
                if (info != null && info.getId() != null) {
                    info.setIpAddress(ip);
                    pc.members.put(info.getId(), info);
                    PcStandIn.event("machine-info id=" + info.getId() + " name=" + PcStandIn.text(info.getName()));
                }
                break;
            case ExitGroup:
                pc.members.remove(machineId);
                PcStandIn.event("exit-group id=" + machineId);
                close();
                break;
            case Share:
                onShare((ShareMessage) message);
                break;
            case ShareResult:
                ShareResultMessage result = (ShareResultMessage) message;
                PcStandIn.event("share-result id=" + result.getShareId() + " type=" + result.getShareType() + " error=" + result.getError());
                step(result.getShareId(), MessageType.ShareResult, result.getError() == ShareError.ErrorNoError);
                break;
            case ShareCancel:
            case CancelTransferData:
                boolean share = message.getMsgType() == MessageType.ShareCancel;
                String shareId = share ? ((ShareCancelMessage) message).getShareId() : id;
                PcStandIn.event((share ? "share-cancel id=" : "transfer-cancelled id=") + shareId);
                Incoming receiving = shareId == null ? null : incoming.remove(shareId);
                if (receiving != null) {
                    receiving.discard();
                }
                Outgoing sending = shareId == null ? null : outgoing.get(shareId);
                if (sending != null) {
                    sending.cancel();
                }
                break;
            case PrepareDataTransfer:
                String transferId = ((PrepareDataTransferMessage) message).getTransferId();
                PrepareDataTransferResultMessage prepared = new PrepareDataTransferResultMessage();
                prepared.setId(transferId);
                prepared.setPrepared(transferId != null && incoming.containsKey(transferId));
                send(prepared);
                break;
            case FileList:
                Incoming listed = incoming.get(id);
                if (listed != null) {
                    FileListMessage list = (FileListMessage) message;
                    listed.names = list.getFileList();
                    send(new FileListConfirmMessage(id));
                    PcStandIn.event("file-list id=" + id + " files=" + (listed.names == null ? 0 : listed.names.size()) + " bytes=" + list.getTotalSize());
                }
                break;
            case FileData:
                onFileData((FileDataMessage) message);
                break;
            case TransferError:
                TransferErrorMessage error = (TransferErrorMessage) message;
                PcStandIn.event("transfer-error id=" + id + " file=" + error.getFileId() + " error=" + error.getError());
                Incoming failing = incoming.get(id);
                if (failing != null) {
                    failing.fail(error.getFileId());
                    finishIfWhole(failing);
                }
                break;
            case TransferDataCompleted:
                // The app queues it ahead of its last FileData packets, so, as the app's own
                // ShareReadTask, it counts once every listed file has ended.
                Incoming done = incoming.get(id);
                if (done != null) {
                    done.completed = true;
                    finishIfWhole(done);
                }
                break;
            case PrepareDataTransferResult:
                step(id, MessageType.PrepareDataTransferResult, ((PrepareDataTransferResultMessage) message).isPrepared());
                break;
            case FileListConfirm:
            case CloseTransferData:
                step(id, message.getMsgType(), true);
                break;
            case InitProjection:
                onInitProjection((InitProjectionMessage) message);
                break;
            case InitProjectionResult:
                InitProjectionError answer = ((InitProjectionResultMessage) message).getError();
                PcStandIn.event("init-result error=" + answer);
                projecting = answer == InitProjectionError.NoError;
                scheduleWebRtcReady();
                break;
            case ReconnectProjection:
                ReconnectProjectionResultMessage reconnect = new ReconnectProjectionResultMessage();
                reconnect.setReconnectProjectionError(projecting
                        ? ReconnectProjectionError.NoError : ReconnectProjectionError.ErrorProjectionSessionNotExist);
                send(reconnect);
                PcStandIn.event("reconnect-projection error=" + reconnect.getReconnectProjectionError());
                scheduleWebRtcReady();
                break;
            case WebRTCOffer:
                onOffer(((WebRTCOfferMessage) message).getSDP());
                break;
            case WebRTCClosed:
                projecting = false;
                PcStandIn.event("webrtc-closed");
                break;
            default:
                PcStandIn.log("unhandled " + message.getMsgType() + " from " + ip);
                break;
        }
    }

    // ---- joining ------------------------------------------------------------------------------

    private void onConnect(ConnectMessage message) {
        boolean codeOk = pc.code.equals(PcStandIn.decrypt(message.getGroupPwd()));
        machineId = message.getMachineId();
        PcStandIn.event("connect code=" + (codeOk ? "ok" : "wrong") + " id=" + machineId + " name=" + PcStandIn.text(message.getMachineName()));
        String asked = message.getGroupId();
        ConnectRejectReason reason = asked != null && !asked.isEmpty() && !asked.equals(pc.groupId)
                ? ConnectRejectReason.NotSameGroup : codeOk ? null : ConnectRejectReason.IncorrectGroupPwd;
        if (reason != null) {
            send(new RejectMessage(reason));
            PcStandIn.event("reject " + reason);
            return;
        }
        MachineInfo self = pc.self;
        AcceptMessage accept = new AcceptMessage();
        accept.setGroupId(pc.groupId);
        accept.setGroupName(pc.groupName);
        accept.setGroupPwd(AESCrypto.encrypt(pc.code));
        accept.setMachineId(self.getId());
        accept.setMachineName(self.getName());
        accept.setMac(self.getMacAddresss());
        accept.setRole(self.getRole());
        accept.setRoleUpdateTime(self.getRoleUpdateTime());
        accept.setType(self.getType());
        accept.setState(MachineState.Online);
        accept.setPickupCapable(self.getPickupCapable());
        accept.setPickupEnable(self.getPickupEnable());
        send(accept);

        MachineInfo member = new MachineInfo();
        member.setId(machineId);
        member.setName(message.getMachineName());
        member.setMacAddresss(message.getMac());
        member.setIpAddress(ip);
        member.setRole(message.getRole());
        member.setRoleUpdateTime(message.getRoleUpdateTime());
        member.setType(message.getType());
        member.setState(MachineState.Online);
        member.setPickupCapable(message.isPickupCapable());
        member.setPickupEnable(message.isPickupEnable());
        pc.members.put(machineId, member);
        joined = true;
        PcStandIn.event("accept id=" + machineId);

        // As the PC does, it tells the new member who is in the group.
        GroupInfo group = new GroupInfo();
        group.setId(pc.groupId);
        group.setName(pc.groupName);
        group.setPwd(AESCrypto.encrypt(pc.code));
        List<MachineInfo> machines = new ArrayList<>();
        machines.add(self);
        machines.addAll(pc.members.values());
        group.setMachines(machines);
        UpdateGroupInfoMessage update = new UpdateGroupInfoMessage();
        update.setGroupInfo(group);
        send(update);
    }

    // ---- shares from the app --------------------------------------------------------------------

    private void onShare(ShareMessage message) {
        List<String> contents = message.getContents() == null ? Collections.emptyList() : message.getContents();
        PcStandIn.event("share type=" + message.getShareType() + " id=" + message.getShareId() + " length=" + message.getLength()
                + " contents=" + PcStandIn.text(String.join("|", contents)));
        // The answer to a share comes from pc.shareMode with no one asked. "ignore" sends no
        // ShareResult at all, "accept" also registers a File share for receiving, and any mode
        // other than "busy" is answered with ErrorUserReject.
        if (pc.shareMode.equals("ignore")) {
            return;
        }
        boolean accept = pc.shareMode.equals("accept");
        if (accept && message.getShareType() == ShareType.File && message.getShareId() != null) {
            incoming.put(message.getShareId(), new Incoming(message.getShareId()));
        }
        send(new ShareResultMessage(message.getShareId(), message.getShareType(),
                accept ? ShareError.ErrorNoError : pc.shareMode.equals("busy") ? ShareError.ErrorBusy : ShareError.ErrorUserReject));
    }

    /**
     * Writes the chunk at its offset into a hidden part file, renamed to the file's name when whole.
     * A bad chunk or name is answered with TransferError for that file.
     */
    private void onFileData(FileDataMessage chunk) {
        Incoming transfer = incoming.get(chunk.getId());
        if (transfer == null) {
            PcStandIn.log("FileData for unknown transfer " + chunk.getId());
            return;
        }
        String name = chunk.getFileName();
        try {
            Part part = transfer.parts.get(chunk.getFileId());
            if (part == null) {
                if (name == null || name.isEmpty() || !name.equals(new File(name).getName()) || name.matches("\\.\\.?")
                        || (transfer.names != null && !transfer.names.contains(name)) || chunk.getFileLength() < 0) {
                    throw new IOException("bad file " + name + " of length " + chunk.getFileLength());
                }
                part = new Part(new File(pc.receiveDir, "." + name + "." + chunk.getFileId() + ".part"), chunk.getFileLength());
                transfer.parts.put(chunk.getFileId(), part);
            }
            byte[] data = chunk.getData();
            long offset = chunk.getOffset();
            if (chunk.getBufferLength() != data.length || offset < 0 || offset > part.length - data.length
                    || chunk.getFileLength() != part.length) {
                throw new IOException("bad chunk at " + offset + " of " + data.length + " bytes");
            }
            part.file.seek(offset);
            part.file.write(data);
            part.received += data.length;
            if (part.received >= part.length) {
                transfer.parts.remove(chunk.getFileId());
                part.file.close();
                Files.move(part.temp.toPath(), new File(pc.receiveDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                transfer.done++;
                PcStandIn.event("file-received bytes=" + part.length + " id=" + transfer.id + " name=" + PcStandIn.text(name));
                finishIfWhole(transfer);
            }
        } catch (IOException e) {
            PcStandIn.log(name + ": " + e.getMessage());
            transfer.fail(chunk.getFileId());
            send(new TransferErrorMessage(chunk.getId(), chunk.getFileId(), DataTransferError.ErrorParentMachineInternalError));
            PcStandIn.event("transfer-error id=" + chunk.getId() + " file=" + chunk.getFileId() + " error=" + DataTransferError.ErrorParentMachineInternalError);
        }
    }

    /** After TransferDataCompleted and the end of every listed file: CloseTransferData. */
    private void finishIfWhole(Incoming transfer) {
        if (transfer.completed && (transfer.names == null || transfer.done + transfer.failed.size() >= transfer.names.size())
                && incoming.remove(transfer.id, transfer)) {
            int failed = transfer.discard();
            send(new CloseTransferDataMessage(transfer.id, TransferType.Share));
            PcStandIn.event("transfer-completed id=" + transfer.id + " files=" + transfer.done + " failed=" + failed);
        }
    }

    private static final class Part {
        final File temp;
        final RandomAccessFile file;
        final long length;
        long received;

        Part(File temp, long length) throws IOException {
            this.temp = temp;
            this.file = new RandomAccessFile(temp, "rw");
            this.length = length;
        }
    }

    /**
     * A share the app sends to this PC, from ShareResult to TransferDataCompleted.
     */
    private static final class Incoming {
        final String id;
        final Map<String, Part> parts = new ConcurrentHashMap<>();
        volatile List<String> names;
        int done;
        final Set<String> failed = ConcurrentHashMap.newKeySet();
        boolean completed;

        Incoming(String id) {
            this.id = id;
        }

        void drop(String fileId) {
            Part part = fileId == null ? null : parts.remove(fileId);
            if (part != null) {
                try {
                    part.file.close();
                } catch (IOException ignored) {
                    // deleted below
                }
                part.temp.delete();
            }
        }

        /** A file that ended in an error. */
        void fail(String fileId) {
            drop(fileId);
            failed.add(String.valueOf(fileId));
        }

        /**
         * Deletes the unfinished files; returns how many listed files did not arrive whole.
         */
        int discard() {
            new ArrayList<>(parts.keySet()).forEach(this::drop);
            return names == null ? 0 : Math.max(names.size() - done, 0);
        }
    }

    // ---- shares to the app ----------------------------------------------------------------------

    void offerStrings(ShareType type, String content) {
        String shareId = UUID.randomUUID().toString();
        send(new ShareMessage(shareId, type, Collections.singletonList(content), (long) content.getBytes(StandardCharsets.UTF_8).length));
        PcStandIn.event("share-offered type=" + type + " id=" + shareId);
    }

    void offerFiles(List<File> files) {
        Outgoing transfer = new Outgoing(UUID.randomUUID().toString());
        outgoing.put(transfer.id, transfer);
        List<String> names = new ArrayList<>();
        long total = 0;
        for (File file : files) {
            names.add(file.getName());
            total += file.length();
        }
        send(new ShareMessage(transfer.id, ShareType.File, names, total));
        PcStandIn.event("share-offered type=File id=" + transfer.id);
        long size = total;
        PcStandIn.daemon("pc-send-" + transfer.id, () -> {
            try {
                sendFiles(transfer, files, names, size);
            } catch (IOException e) {
                PcStandIn.event("error sending " + transfer.id + ": " + PcStandIn.text(e.getMessage()));
            } finally {
                outgoing.remove(transfer.id);
            }
        });
    }

    void cancelSending() {
        for (Outgoing transfer : outgoing.values()) {
            send(new ShareCancelMessage(transfer.id));
            transfer.cancel();
        }
    }

    /**
     * As the app's ShareWriteTask: waits for ShareResult, PrepareDataTransferResult and
     * FileListConfirm, sends each file in 8 KB chunks, then TransferDataCompleted, and expects
     * CloseTransferData. The app closes as soon as the last chunk is written, so a close seen
     * earlier stops the sending.
     */
    private void sendFiles(Outgoing transfer, List<File> files, List<String> names, long total) throws IOException {
        if (!transfer.await(MessageType.ShareResult, 600)) {
            return;
        }
        send(new PrepareDataTransferMessage(transfer.id, TransferType.Share, machineId));
        if (!transfer.await(MessageType.PrepareDataTransferResult, 60)) {
            return;
        }
        send(new FileListMessage(transfer.id, total, names));
        if (!transfer.await(MessageType.FileListConfirm, 60)) {
            return;
        }
        int sent = 0;
        for (File file : files) {
            String fileId = UUID.randomUUID().toString();
            long length = file.length();
            long offset = 0;
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[CHUNK_SIZE];
                do {
                    if (transfer.cancelled || transfer.steps.get(MessageType.CloseTransferData).isDone() || closed.get()) {
                        PcStandIn.log("stopped sending " + transfer.id);
                        return;
                    }
                    int count = in.readNBytes(buffer, 0, (int) Math.min(CHUNK_SIZE, length - offset));
                    if (count == 0 && length > 0) {
                        throw new IOException(file + " got shorter while being sent");
                    }
                    FileDataMessage chunk = new FileDataMessage(transfer.id, DataTransferType.ShareFile, fileId, "", file.getName());
                    chunk.setData(Arrays.copyOf(buffer, count));
                    chunk.setOffset(offset);
                    chunk.setBufferLength(count);
                    chunk.setFileLength(length);
                    send(chunk);
                    offset += count;
                } while (offset < length);
            }
            sent++;
            PcStandIn.event("file-sent bytes=" + length + " id=" + transfer.id + " name=" + PcStandIn.text(file.getName()));
        }
        send(new TransferDataCompletedMessage(transfer.id, DataTransferType.ShareFile));
        if (transfer.await(MessageType.CloseTransferData, 60)) {
            PcStandIn.event("transfer-closed id=" + transfer.id + " files=" + sent);
        }
    }

    private void step(String shareId, MessageType reply, boolean value) {
        Outgoing transfer = shareId == null ? null : outgoing.get(shareId);
        if (transfer != null) {
            transfer.steps.get(reply).complete(value);
        }
    }

    /**
     * A share this PC sends to the app; each awaited reply completes its step.
     */
    private static final class Outgoing {
        final String id;
        final Map<MessageType, CompletableFuture<Boolean>> steps = new EnumMap<>(MessageType.class);
        volatile boolean cancelled;

        Outgoing(String id) {
            this.id = id;
            for (MessageType reply : List.of(MessageType.ShareResult, MessageType.PrepareDataTransferResult,
                    MessageType.FileListConfirm, MessageType.CloseTransferData)) {
                steps.put(reply, new CompletableFuture<>());
            }
        }

        boolean await(MessageType reply, long seconds) {
            try {
                return steps.get(reply).get(seconds, TimeUnit.SECONDS) && !cancelled;
            } catch (Exception e) {
                PcStandIn.event("error no " + reply + " for " + id + " in " + seconds + " s");
                return false;
            }
        }

        void cancel() {
            cancelled = true;
            steps.values().forEach(step -> step.complete(false));
        }
    }

    // ---- projection -----------------------------------------------------------------------------

    private void onInitProjection(InitProjectionMessage message) {
        ScreenResolution custom = message.getCustomResolution();
        PcStandIn.event("init-projection role=" + message.getInitiatorRole() + " device=" + size(message.getDeviceResolution())
                + " custom=" + size(custom));
        InitProjectionError error;
        // The reply to InitProjection is likewise fixed by pc.projectionMode. Any mode other than
        // accept, refuse or busy, such as "silent", leaves the request unanswered.
        switch (pc.projectionMode) {
            case "accept":
                error = InitProjectionError.NoError;
                break;
            case "refuse":
                error = InitProjectionError.ErrorUserRefused;
                break;
            case "busy":
                error = InitProjectionError.ErrorProjectionSessionExist;
                break;
            default:
                return;
        }
        InitProjectionResultMessage result = new InitProjectionResultMessage(error);
        result.setDeviceResolution(SCREEN);
        result.setCustomResolution(custom != null ? custom : SCREEN);
        send(result);
        projecting = error == InitProjectionError.NoError;
        scheduleWebRtcReady();
    }

    private static String size(ScreenResolution resolution) {
        return resolution == null ? "none" : resolution.getWidth() + "x" + resolution.getHeight();
    }

    void requestProjection() {
        InitProjectionMessage message = new InitProjectionMessage();
        message.setInitiatorRole(WirelessDisplayInitiatorRole.Server);
        message.setDeviceResolution(SCREEN);
        message.setCustomResolution(SCREEN);
        send(message);
    }

    void stopProjection() {
        projecting = false;
        send(new StopProjectionMessage());
    }

    /**
     * The PC leaves the group: ExitGroup, then the connection closes a second later, as the app
     * does when it leaves.
     */
    void leaveGroup() {
        projecting = false;
        send(new ExitGroupMessage());
        pc.members.remove(machineId);
        pc.timer.schedule(this::close, 1, TimeUnit.SECONDS);
    }

    void sendWebRtcReady() {
        send(new WebRTCReadyMessage());
        PcStandIn.event("webrtc-ready");
    }

    /**
     * The app opens its viewer on NoError and only then listens for WebRTCReady, so it goes after
     * --ready-delay.
     */
    private void scheduleWebRtcReady() {
        // WebRTCReady goes out on a timer of pc.readyDelay milliseconds instead of when a media
        // session is actually set up. A negative delay sends it only when sendWebRtcReady is
        // called directly.
        if (projecting && pc.readyDelay >= 0) {
            pc.timer.schedule(() -> {
                if (projecting && !closed.get()) {
                    sendWebRtcReady();
                }
            }, pc.readyDelay, TimeUnit.MILLISECONDS);
        }
    }

    private void onOffer(String offer) {
        try {
            SdpAnswer answer = new SdpAnswer(offer);
            PcStandIn.event("offer sections=" + answer.offerSections() + " bitrate=" + answer.videoBandwidth());
            if ("silent".equals(pc.projectionMode)) {
                return;
            }
            WebRTCAnswerMessage message = new WebRTCAnswerMessage();
            message.setSDP(answer.build(pc.address));
            send(message);
            PcStandIn.event("answer stream=" + answer.streamId());
        } catch (IllegalArgumentException e) {
            PcStandIn.event("error offer not answered: " + PcStandIn.text(e.getMessage()));
        }
    }
}
