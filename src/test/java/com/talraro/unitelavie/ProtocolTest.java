/*
 * Checks the wire protocol end to end. Messages are built into packets, checked byte by byte
 * against an eight-byte little-endian header followed by an AES-encrypted body, and parsed back
 * through PacketHeader, GeneralPacket and MessageConverter. Other tests drive a launched AppHost
 * over loopback TCP to collect connect rejects, feed a DatagramSocketChannel bad datagrams, and
 * push SocketChannel through rate limiting and split text reads. They also check interrupt
 * handling in DiscoverResponder and PacketQueue. The connect helper writes one packet and reads
 * replies, skipping heartbeats, until it gets the RejectMessage whose reason the tests compare.
 */
package com.talraro.unitelavie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talraro.unitelavie.service.common.ConnectRejectReason;
import com.talraro.unitelavie.service.common.models.GroupInfo;
import com.talraro.unitelavie.service.core.AppsSettingManager;
import com.talraro.unitelavie.service.core.discovery.DiscoverResponder;
import com.talraro.unitelavie.service.core.net.channel.DatagramSocketChannel;
import com.talraro.unitelavie.service.core.net.channel.SocketChannel;
import com.talraro.unitelavie.service.core.net.packet.GeneralPacket;
import com.talraro.unitelavie.service.core.net.packet.Packet;
import com.talraro.unitelavie.service.core.net.packet.PacketHeader;
import com.talraro.unitelavie.service.core.net.queue.PacketQueue;
import com.talraro.unitelavie.service.common.PacketType;
import com.talraro.unitelavie.service.core.protocol.ConnectMessage;
import com.talraro.unitelavie.service.core.protocol.GroupDiscoveryMessage;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.core.protocol.MessageConverter;
import com.talraro.unitelavie.service.core.protocol.MessageType;
import com.talraro.unitelavie.service.core.protocol.RejectMessage;
import com.talraro.unitelavie.service.security.AESCrypto;
import com.talraro.unitelavie.utils.ConfigHelper;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules the group jobs rest on: framing, header checks, encryption, conversion, rejects. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Runs after every test, so any host launched by one test is closed through AppHost.closeAll
     * before the next one starts.
     */
    @After
    public void closeApps() {
        AppHost.closeAll();
    }

    @Test
    public void aPacketCarriesItsEncryptedMessageBehindAnEightByteLittleEndianHeader() {
        ConnectMessage connect = new ConnectMessage();
        connect.setGroupId("group");
        // The password field holds ciphertext rather than the code itself; the round trip below
        // decrypts it back to "123456".
        connect.setGroupPwd(AESCrypto.encrypt("123456"));
        byte[] bytes = new GeneralPacket(connect).toBytes();

        // The first four header bytes are fixed for a Connect packet and are asserted exactly as
        // they stand.
        assertArrayEquals(new byte[]{1, 0, 1, 0x01}, Arrays.copyOf(bytes, 4));
        // Bytes 4 to 7 hold the body length, lowest byte first, each next byte shifted 8 bits
        // higher; & 0xFF stops a negative byte from sign-extending. For example 0x2C, 0x01, 0, 0
        // gives 0x2C | 0x01 << 8 = 300.
        int length = (bytes[4] & 0xFF) | (bytes[5] & 0xFF) << 8 | (bytes[6] & 0xFF) << 16 | (bytes[7] & 0xFF) << 24;
        // The length counts only the body, so it is the whole packet minus the eight header bytes.
        assertEquals(bytes.length - 8, length);
        PacketHeader header = PacketHeader.parse(bytes);
        assertEquals(MessageType.Connect, header.getMessageType());
        // The body is the encrypted message, so decrypting everything from offset 8 to the end
        // must return exactly connect.toBytes().
        assertArrayEquals(connect.toBytes(), AESCrypto.decrypt(Arrays.copyOfRange(bytes, 8, bytes.length)));

        // GeneralPacket.parse splits header from body, and MessageConverter chooses the message
        // class by the header's message type.
        ConnectMessage parsed = (ConnectMessage) MessageConverter.parse(GeneralPacket.parse(bytes));
        assertEquals(connect.getId(), parsed.getId());
        assertEquals("123456", AESCrypto.decrypt(parsed.getGroupPwd()));

        // Each of the first four header bytes is spoiled on its own, on a fresh clone, so any
        // single wrong byte must make parse throw.
        for (int index = 0; index < 4; index++) {
            byte[] wrong = bytes.clone();
            wrong[index] = (byte) 0x7E;
            assertThrows(IllegalArgumentException.class, () -> PacketHeader.parse(wrong));
        }
    }

    @Test
    public void decryptionRefusesWhatWasNotEncrypted() {
        // Both the byte and the string overloads return null instead of throwing on data that was
        // never encrypted.
        assertNull(AESCrypto.decrypt(new byte[]{1, 2, 3}));
        assertNull(AESCrypto.decrypt("not a ciphertext"));
    }

    @Test
    public void everyJsonMessageTypeConvertsBackToItsOwnClass() throws Exception {
        // Builds the class name from the type name plus "Message" in Message's package; types with
        // no such class are skipped. FileData is skipped too, because its chunks are checked
        // through DataPacket in ShareRulesTest.
        for (MessageType type : MessageType.values()) {
            Class<?> messageClass;
            try {
                messageClass = Class.forName(Message.class.getPackage().getName() + "." + type.name() + "Message");
            } catch (ClassNotFoundException noClass) {
                continue;
            }
            if (type == MessageType.FileData) {
                continue;
            }
            // getConstructor needs a public no-argument constructor; a message class without one
            // makes the test fail with NoSuchMethodException.
            Message message = (Message) messageClass.getConstructor().newInstance();
            Message parsed = MessageConverter.parse(GeneralPacket.parse(new GeneralPacket(message).toBytes()));
            // The type name is the assertion message, so a failure names the type that converted
            // wrongly.
            assertEquals(type.name(), messageClass, parsed.getClass());
            assertEquals(type.name(), message.getId(), parsed.getId());
        }
    }

    @Test
    public void aConnectFromAnotherGroupOrWithTheWrongCodeIsRejectedWithItsReason() throws Exception {
        // The stored group has id "group" and code "123456" and no machines. The isAgree
        // preference is set before launch, and the host then runs 3 seconds before any connect is
        // tried.
        GroupInfo group = new GroupInfo();
        group.setId("group");
        group.setName("group");
        group.setPwd("123456");
        group.setMachines(new ArrayList<>());
        ConfigHelper.getInstance().updateGroupInfo(group);
        SharedPreferencesUtil.putInt(RuntimeEnvironment.getApplication(), "isAgree", 1);
        AppHost host = new AppHost();
        host.launch();
        host.run(Duration.ofSeconds(3));

        // Wrong group gives NotSameGroup; right group with a wrong code gives IncorrectGroupPwd.
        assertEquals(ConnectRejectReason.NotSameGroup, connect(host, "other", "123456"));
        assertEquals(ConnectRejectReason.IncorrectGroupPwd, connect(host, "group", "654321"));
        // a device that has left its group belongs to none
        AppsSettingManager.getInstance().deleteGroupInfo();
        assertEquals(ConnectRejectReason.NotSameGroup, connect(host, "group", "123456"));
    }

    @Test
    public void theDiscoveryChannelReadsOnAfterAnEmptyOrMalformedDatagram() throws Exception {
        BlockingQueue<Packet> read = new LinkedBlockingQueue<>();
        DatagramSocketChannel channel = new DatagramSocketChannel(19690);
        channel.setOnReadListener((source, packet) -> read.add(packet));
        assertTrue(channel.start());
        try (DatagramSocket peer = new DatagramSocket()) {
            byte[] discovery = new GeneralPacket(new GroupDiscoveryMessage()).toBytes();
            // Three datagrams go out in order: an empty one, plain text that is not a packet, then
            // a real discovery packet. The first packet read must be the discovery one, so a read
            // loop stopped by either bad datagram makes poll time out and return null.
            for (byte[] data : new byte[][]{new byte[0], "not a packet".getBytes(), discovery}) {
                peer.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 19690));
            }
            Packet packet = read.poll(5, TimeUnit.SECONDS);
            assertNotNull(packet);
            assertEquals(MessageType.GroupDiscovery, packet.getHeader().getMessageType());
        } finally {
            // Closing in finally releases port 19690 even when an assertion fails, which the
            // responder test also binds.
            channel.close();
        }
    }

    @Test
    public void anInterruptedStartOrCloseOfTheDiscoveryResponderReturnsQuietly() throws Exception {
        DiscoverResponder responder = new DiscoverResponder(19690);
        // With the interrupt flag set, start and later close must return without throwing.
        // Thread.interrupted clears the flag after each call so it does not leak into the next
        // call or the test runner.
        Thread.currentThread().interrupt();
        responder.start();
        Thread.interrupted();
        Thread.currentThread().interrupt();
        responder.close();
        Thread.interrupted();
        assertFalse(responder.isRunning());
        // A port held elsewhere fails the start, which a later start may then retry.
        try (DatagramSocket holder = new DatagramSocket(19690)) {
            // While holder binds the port, start throws SocketException and leaves the responder
            // stopped. Once try-with-resources closes holder, the same responder must start.
            assertThrows(SocketException.class, responder::start);
            assertFalse(responder.isRunning());
        }
        responder.start();
        assertTrue(responder.isRunning());
        responder.close();
    }

    @Test
    public void aChannelLimitedInRateWithoutHeartbeatsKeepsSending() throws Exception {
        // Port 0 picks a free port and backlog 1 is enough for the single client. The three
        // sockets close in reverse order when the block ends.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            SocketChannel channel = new SocketChannel(socket);
            assertTrue(channel.start());
            // The rate is set after start and before both writes, so both packets are sent under
            // the limit.
            channel.setMaxTransferRate(1L);
            ConnectMessage connect = new ConnectMessage();
            // new char[2048] is all '\0', and replacing that with 'g' gives 2048 g's, making each
            // packet large.
            connect.setGroupId(new String(new char[2048]).replace('\0', 'g'));
            channel.write(connect);
            channel.write(connect);
            // With a 5 s read timeout, a channel that stalls under the limit fails with
            // SocketTimeoutException instead of hanging.
            peer.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(peer.getInputStream());
            for (int count = 0; count < 2; count++) {
                // Each packet is read as its 8-byte header and then exactly getBodyLength bytes,
                // so the second pass starts on the next header.
                byte[] header = new byte[8];
                in.readFully(header);
                in.readFully(new byte[PacketHeader.parse(header).getBodyLength()]);
            }
            channel.close();
        }
    }

    @Test
    public void aChannelSplitByNewlinesKeepsSpacesAndACharacterSplitAcrossReads() throws Exception {
        BlockingQueue<String> read = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(server.getInetAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            SocketChannel channel = new SocketChannel(socket);
            channel.setDelimiter("\n");
            channel.setOnReadStringListener((source, content) -> read.add(content));
            assertTrue(channel.start());
            // In UTF-8, " é \n" is 5 bytes: 0x20, é as two bytes, 0x20, 0x0A. Writing bytes 0 to 1
            // first splits é between two reads, and the listener must still get " é " with both
            // spaces kept and the newline removed.
            byte[] text = " \u00e9 \n".getBytes(StandardCharsets.UTF_8);
            OutputStream out = peer.getOutputStream();
            out.write(text, 0, 2);
            out.flush();
            // The pause gives the channel time to read the first two bytes on their own before the
            // rest arrives.
            Thread.sleep(200);
            out.write(text, 2, text.length - 2);
            assertEquals(" \u00e9 ", read.poll(5, TimeUnit.SECONDS));
            channel.close();
        }
    }

    @Test
    public void aClearedQueueWaitsForItsNextPacketAndAnInterruptedPollKeepsItsFlag() throws Exception {
        PacketQueue queue = new PacketQueue();
        Packet packet = new GeneralPacket(new GroupDiscoveryMessage());
        queue.add(packet);
        // clear drops the packet just added, so the poller below has nothing to take and must
        // still be blocked after the 300 ms join.
        queue.clear();
        BlockingQueue<Packet> polled = new LinkedBlockingQueue<>();
        // LinkedBlockingQueue.add throws on null, so a poll that returned null leaves polled empty
        // and the assertion below times out.
        Thread poller = new Thread(() -> polled.add(queue.poll()));
        poller.start();
        poller.join(300);
        assertTrue(poller.isAlive());
        queue.add(packet);
        // Adding a packet wakes the blocked poller, which must hand back the same instance.
        assertEquals(packet, polled.poll(5, TimeUnit.SECONDS));

        Thread.currentThread().interrupt();
        // With the interrupt flag set, poll returns null instead of blocking. Thread.interrupted
        // then proves the flag survived, and clears it.
        assertNull(queue.poll());
        assertTrue(Thread.interrupted());
    }

    /**
     * Sends one ConnectMessage to the host on loopback port 19680 and returns the reason in its
     * reply, failing if the reply is not a RejectMessage. The machine id is groupId plus code, so
     * each call in a test has its own id, for example "other123456" and "group654321".
     */
    private static ConnectRejectReason connect(AppHost host, String groupId, String code) throws Exception {
        ConnectMessage connect = new ConnectMessage();
        connect.setGroupId(groupId);
        connect.setGroupPwd(AESCrypto.encrypt(code));
        connect.setMachineId(groupId + code);
        // one connection per address: the app lets go of the last one first
        host.run(Duration.ofSeconds(1));
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 19680)) {
            // A reply that never comes throws SocketTimeoutException after 5 s instead of blocking
            // the test.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(new GeneralPacket(connect).toBytes());
            // Gives the host a second to handle the connect before the reply is read.
            host.run(Duration.ofSeconds(1));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[8];
            PacketHeader parsed;
            do {
                // heartbeats come between
                in.readFully(header);
                parsed = PacketHeader.parse(header);
            } while (parsed.getPacketType() == PacketType.HeartBeat);
            byte[] body = new byte[parsed.getBodyLength()];
            in.readFully(body);
            // The header already read and the still-encrypted body are joined back into a packet
            // so MessageConverter can parse them as usual.
            Message reply = MessageConverter.parse(new GeneralPacket(parsed, body));
            assertTrue(reply instanceof RejectMessage);
            return ((RejectMessage) reply).getReason();
        }
    }
}
