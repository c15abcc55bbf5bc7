// Stand-in for the PC program (the app's peer on the LAN), for runs and tests; not part of the app.
package pcstandin;

import com.talraro.unitelavie.service.common.MachineRole;
import com.talraro.unitelavie.service.common.MachineState;
import com.talraro.unitelavie.service.common.MachineType;
import com.talraro.unitelavie.service.common.ShareType;
import com.talraro.unitelavie.service.common.models.MachineInfo;
import com.talraro.unitelavie.service.core.net.packet.GeneralPacket;
import com.talraro.unitelavie.service.core.protocol.GroupDiscoveryMessage;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.core.protocol.MessageType;
import com.talraro.unitelavie.service.security.AESCrypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

/**
 * Plays the PC's part of the protocol with the app's own packet, message and AES classes.
 *
 * <pre>
 * java -cp target/test-classes:target/classes:$(cat target/classpath.txt) pcstandin.PcStandIn \
 *     --address IPV4 --code 123456 [--group-id ID] [--group-name NAME] [--name PCNAME]
 *     [--receive-dir DIR] [--ready-delay MS]
 * </pre>
 * UDP 19686 and 19685 are bound on the wildcard address (the app's searches are broadcasts), TCP
 * 19680 on --address. It only answers the peers that contact it. Defaults: name PC-STANDIN, group
 * name "NAME group", group and machine ids derived from the name (the same on every run),
 * received files in $TMPDIR/pcstandin-received, --ready-delay (the wait before each WebRTCReady;
 * negative: only the webrtc-ready command sends it) 1000 ms.
 *
 * <p>Commands, one per line on standard input; each is acknowledged "ok VERB", or refused with
 * "error bad command: LINE" or "error no app has joined: LINE":
 * <pre>
 * share-mode accept|reject|busy|ignore    answer to the app's shares (accept)
 * projection-mode accept|refuse|busy|silent  answer to the app's InitProjection (accept); silent
 *                                         also leaves the app's WebRTCOffers unanswered
 * offer-text TEXT | offer-url URL         Share of type Text/Url to each joined app
 * offer-files PATH...                     Share of type File, then the whole transfer (paths
 *                                         without spaces)
 * cancel-share                            ShareCancel for the transfers it is sending
 * project                                 InitProjection with initiator role Server
 * stop-projection                         StopProjection
 * webrtc-ready                            WebRTCReady now
 * leave-group                             ExitGroup to each joined app; its connection closes 1 s later
 * quit
 * </pre>
 * Events, one line each on standard output, "NAME key=value ..."; a free-text value (name,
 * contents) is always last, with newlines written as \n. Diagnostics go to standard error as
 * lines starting with "# ".
 * <pre>
 * ready address=IP group-id=ID machine-id=ID
 * discovery from=IP asked=GROUPID             a search it answered (asked is empty without group)
 * connect code=ok|wrong id=ID name=NAME       then one of:
 * accept id=ID | reject IncorrectGroupPwd | reject NotSameGroup
 * heartbeat from=IP                           (it sends one back, and one every 10 s anyway)
 * machine-info id=ID name=NAME                UpdateMachineInfo
 * exit-group id=ID                            the member is forgotten and the connection closed
 * disconnected from=IP id=ID
 * share type=Text|Url|File id=SID length=N contents=C1|C2...   the app shares
 * file-list id=SID files=N bytes=N           the app's FileList, confirmed: its data comes next
 * file-received bytes=N id=SID name=NAME      a whole file now in --receive-dir
 * transfer-completed id=SID files=N failed=M  TransferDataCompleted and every listed file ended:
 *                                             answered CloseTransferData
 * share-offered type=T id=SID                 after offer-text/-url/-files
 * share-result id=SID type=T error=E          the app's ShareResult
 * file-sent bytes=N id=SID name=NAME
 * transfer-closed id=SID files=N              the app's CloseTransferData ended a sending transfer
 * share-cancel id=SID | transfer-cancelled id=SID    ShareCancel / CancelTransferData from the app
 * transfer-error id=SID file=FID error=E
 * init-projection role=R device=WxH custom=WxH   the app asks; answered as projection-mode says
 * init-result error=E                         the app's answer to "project"
 * webrtc-ready                                WebRTCReady sent
 * offer sections=video,audio,application bitrate=KBPS|none   the app's WebRTCOffer (bitrate: b=AS
 *                                            of its first video section), then:
 * answer stream=ID                            WebRTCAnswer sent (its tracks are in stream ID)
 * reconnect-projection error=E                ReconnectProjection answered
 * webrtc-closed
 * error TEXT                                  e.g. an offer not answered, a step not replied to
 * </pre>
 */
public class PcStandIn {
    static final int TCP_PORT = 19680;
    private static final int[] UDP_PORTS = {19686, 19685};
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    final String address;
    final String code;
    final String groupId;
    final String groupName;
    final MachineInfo self = new MachineInfo();
    final File receiveDir;
    final long readyDelay;
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "pc-timer");
        thread.setDaemon(true);
        return thread;
    });
    final Map<String, MachineInfo> members = new ConcurrentHashMap<>();
    final List<PcPeer> peers = new CopyOnWriteArrayList<>();
    volatile String shareMode = "accept";
    volatile String projectionMode = "accept";
    private final Map<String, Long> answeredSearches = new ConcurrentHashMap<>();

    PcStandIn(Map<String, String> options) {
        address = options.get("address");
        code = options.get("code");
        String name = options.getOrDefault("name", "PC-STANDIN");
        groupId = options.getOrDefault("group-id", uuid("group/" + name));
        groupName = options.getOrDefault("group-name", name + " group");
        receiveDir = new File(options.getOrDefault("receive-dir", System.getProperty("java.io.tmpdir") + "/pcstandin-received"));
        readyDelay = Long.parseLong(options.getOrDefault("ready-delay", "1000"));

        self.setId(uuid("machine/" + name));
        self.setName(name);
        self.setIpAddress(address);
        self.setRole(MachineRole.Normal);
        self.setType(MachineType.Notebook);
        self.setState(MachineState.Online);
        self.setRoleUpdateTime(new Date());
        self.setPickupCapable(false);
        self.setPickupEnable(false);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
            options.put(args[i].substring(2), args[i + 1]);
        }
        List<String> known = Arrays.asList("address", "code", "group-id", "group-name", "name", "receive-dir", "ready-delay");
        if (args.length % 2 != 0 || !known.containsAll(options.keySet()) || options.get("address") == null
                || options.get("code") == null || !options.get("code").matches("\\d{6}")) {
            System.err.println("usage: PcStandIn --address IPV4 --code 6DIGITS [--group-id ID] [--group-name NAME]"
                    + " [--name PCNAME] [--receive-dir DIR] [--ready-delay MS]");
            System.exit(2);
        }
        PcStandIn pc = new PcStandIn(options);
        pc.start();
        pc.readCommands();
    }

    static void event(String line) {
        synchronized (OUT) {
            OUT.println(line);
        }
    }

    static void log(String line) {
        System.err.println("# " + line);
    }

    /**
     * One line per event: backslashes, CR and LF are written escaped.
     */
    static String text(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * AESCrypto logs through android.util.Log when a decrypt fails, which has no native half on a
     * plain JVM; that counts as a failed decrypt here.
     */
    static String decrypt(String text) {
        try {
            return AESCrypto.decrypt(text);
        } catch (LinkageError e) {
            return null;
        }
    }

    private static String uuid(String seed) {
        return UUID.nameUUIDFromBytes(("pcstandin/" + seed).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private void start() throws Exception {
        if (!receiveDir.isDirectory() && !receiveDir.mkdirs()) {
            throw new IllegalStateException("can't make " + receiveDir);
        }
        for (int port : UDP_PORTS) {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            daemon("pc-udp-" + port, () -> serveDiscovery(socket));
        }
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(address), TCP_PORT));
        daemon("pc-tcp", () -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    PcPeer peer = new PcPeer(this, socket);
                    peers.add(peer);
                    peer.start();
                } catch (Exception e) {
                    log("accept: " + e);
                }
            }
        });
        event("ready address=" + address + " group-id=" + groupId + " machine-id=" + self.getId());
    }

    static void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Answers GroupDiscovery for no group or its own, unicast to the datagram's source. The app
     * sends each search to both ports with one message id, so that pair is answered once.
     */
    private void serveDiscovery(DatagramSocket socket) {
        byte[] buffer = new byte[64 * 1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                socket.receive(datagram);
                String from = datagram.getAddress().getHostAddress();
                GeneralPacket packet = GeneralPacket.parse(Arrays.copyOf(buffer, datagram.getLength()));
                if (from.equals(address) || packet.getHeader().getMessageType() != MessageType.GroupDiscovery) {
                    continue;
                }
                Message message = PcPeer.decode(packet);
                if (!(message instanceof GroupDiscoveryMessage)) {
                    log("undecodable datagram from " + from);
                    continue;
                }
                GroupDiscoveryMessage request = (GroupDiscoveryMessage) message;
                String asked = request.getGroupId() == null ? "" : request.getGroupId();
                if (self.getId().equals(request.getMachineId()) || !(asked.isEmpty() || asked.equals(groupId))) {
                    log("search from " + from + " for group " + asked + " not answered");
                    continue;
                }
                long now = System.currentTimeMillis();
                answeredSearches.values().removeIf(time -> now - time > 10000);
                Long previous = answeredSearches.put(from + "/" + request.getId(), now);
                if (previous != null && now - previous < 500) {
                    continue;
                }

                GroupDiscoveryMessage reply = new GroupDiscoveryMessage();
                reply.setGroupId(groupId);
                reply.setGroupName(groupName);
                List<MachineInfo> machines = new ArrayList<>();
                machines.add(self);
                reply.setGroupMachines(machines);
                reply.setMachineId(self.getId());
                reply.setMachineName(self.getName());
                reply.setMachineRole(self.getRole());
                byte[] data = new GeneralPacket(reply).toBytes();
                socket.send(new DatagramPacket(data, data.length, datagram.getSocketAddress()));
                event("discovery from=" + from + " asked=" + asked);
            } catch (Exception e) {
                log("discovery: " + e);
            }
        }
    }

    private void readCommands() throws Exception {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            String[] parts = line.trim().split("\\s+", 2);
            String verb = parts[0];
            String rest = parts.length > 1 ? parts[1] : "";
            boolean ok;
            switch (verb) {
                case "":
                    continue;
                case "share-mode":
                    ok = rest.matches("accept|reject|busy|ignore");
                    shareMode = ok ? rest : shareMode;
                    break;
                case "projection-mode":
                    ok = rest.matches("accept|refuse|busy|silent");
                    projectionMode = ok ? rest : projectionMode;
                    break;
                case "offer-text":
                case "offer-url":
                    ShareType type = verb.equals("offer-text") ? ShareType.Text : ShareType.Url;
                    ok = !rest.isEmpty() && toJoined(peer -> peer.offerStrings(type, rest));
                    break;
                case "offer-files":
                    List<File> files = new ArrayList<>();
                    for (String path : rest.split("\\s+")) {
                        files.add(new File(path));
                    }
                    ok = files.stream().allMatch(File::isFile) && toJoined(peer -> peer.offerFiles(files));
                    break;
                case "cancel-share":
                    ok = toJoined(PcPeer::cancelSending);
                    break;
                case "project":
                    ok = toJoined(PcPeer::requestProjection);
                    break;
                case "stop-projection":
                    ok = toJoined(PcPeer::stopProjection);
                    break;
                case "webrtc-ready":
                    ok = toJoined(PcPeer::sendWebRtcReady);
                    break;
                case "leave-group":
                    ok = toJoined(PcPeer::leaveGroup);
                    break;
                case "quit":
                    event("ok quit");
                    peers.forEach(PcPeer::close);
                    System.exit(0);
                    return;
                default:
                    ok = false;
                    break;
            }
            boolean noApp = verb.matches("offer-.*|cancel-share|project|stop-projection|webrtc-ready|leave-group")
                    && peers.stream().noneMatch(PcPeer::isJoined);
            event(ok ? "ok " + verb : (noApp ? "error no app has joined: " : "error bad command: ") + text(line));
        }
        // Standard input closed: keep serving until killed.
        Thread.currentThread().join();
    }

    /**
     * Runs the action for each app that has joined; false when none has.
     */
    private boolean toJoined(Consumer<PcPeer> action) {
        boolean any = false;
        for (PcPeer peer : peers) {
            if (peer.isJoined()) {
                action.accept(peer);
                any = true;
            }
        }
        return any;
    }
}
