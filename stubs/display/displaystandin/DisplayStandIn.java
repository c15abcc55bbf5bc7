// Stand-in for the display server (the display module's peer on a PC), for runs and tests; not part of the app.
package displaystandin;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Plays the display server's part for the display module (com.lenovo.spacedeskmodule).
 *
 * <pre>
 * java -cp target/test-classes:target/classes:$(cat target/classpath.txt) displaystandin.DisplayStandIn \
 *     --address IPV4 [--identity ID --psk HEX] [--image FILE] [--name HOSTNAME] [--features BITS]
 *     [--fragments N]
 * </pre>
 * UDP 28262 on the wildcard address answers the module's discovery with the 308-byte host info of
 * the layout that the module's PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 reads (name, port, feature
 * bits: pen 0+1, audio 3; default 0xB). TCP 28262 on --address takes TLS-PSK connections (TLS 1.2 or 1.3) with
 * the identity and hex key the module's settings hold (both empty by default). A display
 * connection gets visibility on, a frame (the --image, or a drawn one) in --fragments JPEG strips
 * (6) under the module's flow control, and an echo-request ping each second; an audio connection
 * gets 48 kHz 16-bit stereo PCM (a 440 Hz tone).
 *
 * <p>Commands, one per line on standard input, each answered "ok VERB": frame, visibility 0|1,
 * suspend (power suspend, then silence, as a PC going to sleep; new connections are taken),
 * disconnect (disconnect packet, then close), drop (close without a word: a lost connection),
 * quit.
 *
 * <p>Events, one line each on standard output: ready; discovery IP (first probe of each client);
 * tls-failed REASON; identification client=display|audio ...; frame WxH fragments=N acks=N;
 * echo-reply; touch|pen|keyboard|mouse FIELDS; rotation N; disconnect; closed; audio-connected;
 * audio-disconnect; audio-closed.
 */
public final class DisplayStandIn {

    static final int PORT = 28262;
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
            StandardCharsets.UTF_8);

    final String identity;
    final byte[] psk;
    final BufferedImage image;
    final int fragments;
    final List<StandInConnection> connections = new CopyOnWriteArrayList<>();

    private DisplayStandIn(String identity, byte[] psk, BufferedImage image, int fragments) {
        this.identity = identity;
        this.psk = psk;
        this.image = image;
        this.fragments = fragments;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        String address = options.get("--address");
        if (address == null || args.length % 2 != 0) {
            System.err.println("usage: DisplayStandIn --address IPV4 [--identity ID --psk HEX] [--image FILE]"
                    + " [--name HOSTNAME] [--features BITS] [--fragments N]");
            System.exit(2);
        }
        BufferedImage image = options.containsKey("--image") ? ImageIO.read(new File(options.get("--image"))) : null;
        DisplayStandIn standIn = new DisplayStandIn(options.getOrDefault("--identity", ""),
                hex(options.getOrDefault("--psk", "")), image,
                Integer.parseInt(options.getOrDefault("--fragments", "6")));

        // The host name and feature bits come from --name and --features, with fixed defaults, so
        // the host info always describes these settings rather than the machine the process runs
        // on, as a PC's own display server would.
        byte[] hostInfo = hostInfo(options.getOrDefault("--name", "display-standin"),
                Long.decode(options.getOrDefault("--features", "0xB")));
        DatagramSocket discovery = new DatagramSocket(PORT);
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, PORT));
        daemon(() -> standIn.answerDiscovery(discovery, hostInfo), "discovery");
        daemon(() -> standIn.accept(server), "accept");
        print("ready");

        // The verbs read here stand in for what a display server would do on its own, such as a
        // new frame, a visibility change, a sleep or a disconnect; each one is applied to every
        // open connection at once.
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = commands.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if ("quit".equals(words[0])) {
                break;
            }
            if (standIn.command(words)) {
                print("ok " + words[0]);
            } else if (!words[0].isEmpty()) {
                print("unknown " + line.trim());
            }
        }
        for (StandInConnection connection : standIn.connections) {
            connection.close();
        }
        System.exit(0);
    }

    private boolean command(String[] words) {
        for (StandInConnection connection : connections) {
            switch (words[0]) {
                case "frame": connection.sendFrame(); break;
                case "visibility": connection.sendVisibility(words.length < 2 || !"0".equals(words[1])); break;
                case "suspend": connection.suspend(); break;
                case "disconnect": connection.disconnect(); break;
                case "drop": connection.close(); break;
                default: return false;
            }
        }
        return words[0].matches("frame|visibility|suspend|disconnect|drop");
    }

    /**
     * The host info (little-endian): size 308 at 0, TCP port at 4, feature bits at 8, the name in
     * UTF-16LE at 52 (256 bytes, ended by a 0 char).
     */
    private static byte[] hostInfo(String name, long features) {
        ByteBuffer info = ByteBuffer.allocate(308).order(ByteOrder.LITTLE_ENDIAN);
        info.putInt(0, 308).putInt(4, PORT).putInt(8, (int) features);
        byte[] text = name.getBytes(StandardCharsets.UTF_16LE);
        info.put(52, text, 0, Math.min(text.length, 254));
        return info.array();
    }

    /** Each probe ("SPACEDESK-NET-CLIENT") gets the host info back at its source port. */
    private void answerDiscovery(DatagramSocket socket, byte[] hostInfo) {
        Set<String> seen = new HashSet<>();
        byte[] buffer = new byte[512];
        while (true) {
            try {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                socket.receive(probe);
                String text = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith("SPACEDESK-NET-CLIENT")) {
                    continue;
                }
                socket.send(new DatagramPacket(hostInfo, hostInfo.length, probe.getSocketAddress()));
                if (seen.add(probe.getAddress().getHostAddress())) {
                    print("discovery " + probe.getAddress().getHostAddress());
                }
            } catch (Exception e) {
                print("discovery-failed " + e);
                return;
            }
        }
    }

    private void accept(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                daemon(new StandInConnection(this, socket), "connection");
            } catch (Exception e) {
                print("accept-failed " + e);
                return;
            }
        }
    }

    static void print(String line) {
        synchronized (OUT) {
            OUT.println(line);
        }
    }

    static void daemon(Runnable work, String name) {
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
