// Stand-in for the display server (the display module's peer on a PC), for runs and tests; not part of the app.
package displaystandin;

import com.talraro.unitelavie.performshare.ProtocolSmplHeader;

import org.bouncycastle.tls.BasicTlsPSKExternal;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.PSKTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.PskIdentity;
import org.bouncycastle.tls.TlsPSKExternal;
import org.bouncycastle.tls.TlsPSKIdentityManager;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * One TLS-PSK connection of the module: the display connection (frames, pings, input) or the
 * audio connection (PCM), told apart by the client type of the identification. Headers are read
 * and written with the app's ProtocolSmplHeader where it has the accessor, the rest at the offsets
 * of its layout (little-endian); of the 334 bytes after the identification header, the first 80
 * hold the client's instance GUID (UTF-16LE, ended by a 0 char).
 */
final class StandInConnection implements Runnable {

    private static final int TYPE_IDENTIFICATION = 0, TYPE_PING = 1, TYPE_FRAMEBUFFER = 2, TYPE_VISIBILITY = 3,
            TYPE_POWER_SUSPEND = 6, TYPE_ACK = 7, TYPE_DISCONNECT = 8, TYPE_ROTATION = 9, TYPE_MOUSE = 10,
            TYPE_KEYBOARD = 11, TYPE_TOUCH = 12, TYPE_PEN = 13, TYPE_AUDIO = 14;
    private static final int CLIENT_TYPE_AUDIO = 3;
    private static final int PING_ECHO_REQUEST = 1, PING_ECHO_REPLY = 2;

    private final DisplayStandIn mStandIn;
    private final Socket mSocket;
    private DataInputStream mIn;
    private OutputStream mOut;
    private volatile boolean mClosed;
    private volatile boolean mSuspended;
    private boolean mAudio;
    private int mWidth = 1280, mHeight = 800, mFrameNumber;

    // flow control: the module acks a last fragment (info 0), every 4th other fragment, and a ping
    // while its count of other fragments is no multiple of 4; the count restarts at each ping
    private final Object mSendLock = new Object();
    private final Semaphore mAcks = new Semaphore(0);
    private int mFragmentCount;
    private boolean mEchoReplied;

    StandInConnection(DisplayStandIn standIn, Socket socket) {
        mStandIn = standIn;
        mSocket = socket;
    }

    @Override
    public void run() {
        try {
            TlsServerProtocol tls = new TlsServerProtocol(mSocket.getInputStream(), mSocket.getOutputStream());
            PskServer server = new PskServer(mStandIn.identity.getBytes(StandardCharsets.UTF_8), mStandIn.psk);
            tls.accept(server);
            mIn = new DataInputStream(tls.getInputStream());
            mOut = tls.getOutputStream();
            identify(server.version());
        } catch (IOException e) {
            DisplayStandIn.print("tls-failed " + e);
            close();
            return;
        }
        mStandIn.connections.add(this);
        try {
            if (mAudio) {
                DisplayStandIn.daemon(this::streamAudio, "audio");
            } else {
                // sent while this thread reads, as the frame waits for the module's acks
                DisplayStandIn.daemon(() -> {
                    sendVisibility(true);
                    sendFrame();
                    ping();
                }, "display");
            }
            while (!mClosed) {
                receive();
            }
        } catch (IOException e) {
            // the module closed the connection, or close() did
        } finally {
            close();
            mStandIn.connections.remove(this);
            DisplayStandIn.print(mAudio ? "audio-closed" : "closed");
        }
    }

    /** Reads up to the identification (an ack queued before it may come first) and prints it. */
    private void identify(String tlsVersion) throws IOException {
        ProtocolSmplHeader header;
        byte[] data;
        do {
            header = readHeader();
            data = new byte[Math.max(0, header.getCountByteDataFollowingHeader())];
            mIn.readFully(data);
        } while (header.getHeaderTypeOrdinal() != TYPE_IDENTIFICATION);
        byte[] h = header.getByteArrayData();
        mAudio = i32(h, 16) == CLIENT_TYPE_AUDIO;
        StringBuilder resolutions = new StringBuilder();
        for (int i = 0; i < Math.min(9, i32(h, 48)); i++) {
            resolutions.append(i == 0 ? "" : ",").append(i32(h, 52 + 4 * i)).append('x').append(i32(h, 88 + 4 * i));
        }
        if (!mAudio && i32(h, 52) > 0 && i32(h, 88) > 0) {
            mWidth = Math.min(i32(h, 52), 1920);
            mHeight = Math.min(i32(h, 88), 1200);
        }
        DisplayStandIn.print("identification client=" + (mAudio ? "audio" : "display") + " tls=" + tlsVersion
                + " version=" + i32(h, 8) + "." + i32(h, 12) + " os=" + i32(h, 20) + " compression=" + i32(h, 24)
                + " subsampling=" + i32(h, 28) + " quality=" + i32(h, 32) + " fps=" + u16(h, 44)
                + " features=" + u16(h, 46) + " resolutions=" + resolutions
                + " guid=" + new String(data, 0, Math.min(80, data.length), StandardCharsets.UTF_16LE).split("\0", 2)[0]);
        if (mAudio) {
            DisplayStandIn.print("audio-connected");
        }
    }

    /** One packet of the module, printed when it is input, rotation or disconnect. */
    private void receive() throws IOException {
        ProtocolSmplHeader header = readHeader();
        mIn.readFully(new byte[Math.max(0, header.getCountByteDataFollowingHeader())]);
        byte[] h = header.getByteArrayData();
        switch (header.getHeaderTypeOrdinal()) {
            case TYPE_ACK:
                mAcks.release();
                break;
            case TYPE_PING:
                if (header.getPingOption() == PING_ECHO_REQUEST) {
                    send(TYPE_PING, PING_ECHO_REPLY, null);
                } else if (header.getPingOption() == PING_ECHO_REPLY && !mEchoReplied) {
                    mEchoReplied = true;
                    DisplayStandIn.print("echo-reply");
                }
                break;
            case TYPE_DISCONNECT:
                DisplayStandIn.print(mAudio ? "audio-disconnect" : "disconnect");
                close();
                break;
            case TYPE_ROTATION:
                DisplayStandIn.print("rotation " + i32(h, 8));
                break;
            case TYPE_MOUSE:
                DisplayStandIn.print(String.format("mouse x=%d y=%d data=%d buttons=0x%x flags=0x%x",
                        i32(h, 8), i32(h, 12), i32(h, 16), i32(h, 20), i32(h, 24)));
                break;
            case TYPE_KEYBOARD:
                DisplayStandIn.print(String.format("keyboard vkey=%d scan=%d flags=0x%x time=%d",
                        i32(h, 8), i32(h, 12), i32(h, 16), i32(h, 20)));
                break;
            case TYPE_TOUCH:
                StringBuilder extra = new StringBuilder();
                for (int i = 0; i < Math.min(6, i32(h, 32)); i++) {
                    int at = 36 + 12 * i;
                    extra.append(String.format(" contact=%d,%d,%d,%d", i32(h, at), i32(h, at + 4), u16(h, at + 8),
                            u16(h, at + 10)));
                }
                DisplayStandIn.print(String.format("touch x=%d y=%d w=%d h=%d flags=%d id=%d%s", i32(h, 8),
                        i32(h, 12), i32(h, 16), i32(h, 20), u16(h, 24), u16(h, 26), extra));
                break;
            case TYPE_PEN:
                DisplayStandIn.print(String.format("pen x=%.1f y=%.1f w=%d h=%d pressure=%.2f contact=%d",
                        f32(h, 16), f32(h, 20), i32(h, 8), i32(h, 12), f32(h, 32), h[36]));
                break;
            default:
                DisplayStandIn.print("packet " + header.getHeaderTypeOrdinal());
        }
    }

    void sendVisibility(boolean visible) {
        if (!mAudio) {
            trySend(TYPE_VISIBILITY, -1, visible ? 1 : 0);
        }
    }

    /**
     * The image (given or drawn) in horizontal JPEG strips, waiting for the module's ack where it
     * sends one, so no more fragments are outstanding than it allows.
     */
    void sendFrame() {
        if (mAudio || mSuspended) {
            return;
        }
        // The frame is either the --image scaled to the client's first resolution (capped at
        // 1920x1200) or a drawn four-colour pattern with a frame number, never a capture of a PC
        // screen. It is sent once at connection and then only on the frame command, not whenever a
        // screen changes.
        BufferedImage image = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);
        draw(image.createGraphics(), ++mFrameNumber);
        int strips = Math.max(1, Math.min(mStandIn.fragments, mHeight));
        int acks = 0;
        synchronized (mSendLock) {
            try {
                mAcks.drainPermits();
                for (int i = 0; i < strips; i++) {
                    int top = mHeight * i / strips, bottom = mHeight * (i + 1) / strips;
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    ImageIO.write(image.getSubimage(0, top, mWidth, bottom - top), "jpg", jpeg);
                    boolean last = i == strips - 1;
                    ProtocolSmplHeader header = header(TYPE_FRAMEBUFFER, jpeg.size());
                    ByteBuffer b = ByteBuffer.wrap(header.getByteArrayData()).order(ByteOrder.LITTLE_ENDIAN);
                    b.putInt(8, mWidth).putInt(12, mHeight).putInt(16, mWidth * 4).putInt(20, 0)
                            .putInt(24, 0).putInt(28, top).putInt(32, mWidth).putInt(36, bottom)
                            .putInt(40, 3 /* MJPEG_D1_00 */).putInt(44, 2 /* 4:2:0 */).putInt(48, 90)
                            .putInt(64, last ? 0 : 1).putInt(68, jpeg.size());
                    write(header, jpeg.toByteArray());
                    if (last || mFragmentCount++ % 4 == 3) {
                        acks += awaitAck() ? 1 : 0;
                    }
                }
            } catch (IOException e) {
                close();
                return;
            }
        }
        DisplayStandIn.print("frame " + mWidth + "x" + mHeight + " fragments=" + strips + " acks=" + acks);
    }

    private void draw(Graphics2D g, int number) {
        if (mStandIn.image != null) {
            g.drawImage(mStandIn.image, 0, 0, mWidth, mHeight, null);
        } else {
            Color[] quarters = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
            for (int i = 0; i < 4; i++) {
                g.setColor(quarters[i]);
                g.fillRect(i % 2 * mWidth / 2, i / 2 * mHeight / 2, mWidth - mWidth / 2, mHeight - mHeight / 2);
            }
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, mHeight / 20)));
            g.drawString("display stand-in, frame " + number, mWidth / 20, mHeight / 2);
        }
        g.dispose();
    }

    /** An echo request each second; when the module will ack the ping, that ack is awaited. */
    private void ping() {
        while (!mClosed) {
            try {
                Thread.sleep(1000);
                if (mSuspended) {
                    continue;
                }
                synchronized (mSendLock) {
                    send(TYPE_PING, PING_ECHO_REQUEST, null);
                    if (mFragmentCount % 4 != 0) {
                        awaitAck();
                    }
                    mFragmentCount = 0;
                }
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    /** 20 ms packets of a 440 Hz tone, 48 kHz, 16 bit, stereo, at playing speed. */
    private void streamAudio() {
        byte[] pcm = new byte[960 * 4];
        long sample = 0;
        while (!mClosed) {
            if (mSuspended) {
                sleep(20);
                continue;
            }
            // The audio connection always carries the same generated 440 Hz sine at a fixed level
            // rather than a PC's sound output, and it is sent whether or not any sound would be
            // playing.
            ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 960; i++, sample++) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 48000.0));
                b.putShort(value).putShort(value);
            }
            try {
                write(header(TYPE_AUDIO, pcm.length), pcm);
                Thread.sleep(20);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    /** As a PC going to sleep: the suspend packet, then silence; the module closes the connections. */
    void suspend() {
        mSuspended = true;
        if (!mAudio) {
            trySend(TYPE_POWER_SUSPEND, -1, -1);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void disconnect() {
        trySend(TYPE_DISCONNECT, -1, -1);
        close();
    }

    void close() {
        mClosed = true;
        try {
            mSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private boolean awaitAck() {
        try {
            return mAcks.tryAcquire(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void trySend(int type, long pingOption, int value) {
        try {
            send(type, pingOption, value < 0 ? null : value);
        } catch (IOException e) {
            close();
        }
    }

    /** A header-only packet: a ping option, or a value at 8 (visibility). */
    private void send(int type, long pingOption, Integer value) throws IOException {
        ProtocolSmplHeader header = header(type, 0);
        if (pingOption >= 0) {
            header.setPingOption(pingOption);
        }
        if (value != null) {
            ByteBuffer.wrap(header.getByteArrayData()).order(ByteOrder.LITTLE_ENDIAN).putInt(8, value);
        }
        write(header, null);
    }

    private static ProtocolSmplHeader header(int type, int count) {
        ProtocolSmplHeader header = new ProtocolSmplHeader();
        header.setHeaderType(type);
        header.setCountByteDataFollowingHeader(count);
        return header;
    }

    private void write(ProtocolSmplHeader header, byte[] payload) throws IOException {
        synchronized (mSocket) {
            mOut.write(header.getByteArrayData());
            if (payload != null) {
                mOut.write(payload);
            }
            mOut.flush();
        }
    }

    private ProtocolSmplHeader readHeader() throws IOException {
        ProtocolSmplHeader header = new ProtocolSmplHeader();
        mIn.readFully(header.getByteArrayData());
        return header;
    }

    private static int i32(byte[] b, int at) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(at);
    }

    private static int u16(byte[] b, int at) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort(at) & 0xffff;
    }

    private static float f32(byte[] b, int at) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat(at);
    }

    /**
     * TLS 1.2 with ECDHE-PSK (ChaCha20-Poly1305) or TLS 1.3 with an external PSK (AES-128-GCM),
     * as the module's SAPSKTlsClient offers them; no certificates.
     */
    private static final class PskServer extends PSKTlsServer {
        private final byte[] mIdentity;
        private final byte[] mPsk;

        PskServer(byte[] identity, byte[] psk) {
            super(new BcTlsCrypto(new SecureRandom()), new TlsPSKIdentityManager() {
                @Override
                public byte[] getHint() {
                    return null;
                }

                @Override
                public byte[] getPSK(byte[] offered) {
                    return Arrays.equals(offered, identity) ? psk.clone() : null; // Bouncy Castle wipes it after use
                }
            });
            mIdentity = identity;
            mPsk = psk;
        }

        String version() {
            return context.getServerVersion().getName();
        }

        @Override
        protected ProtocolVersion[] getSupportedVersions() {
            return ProtocolVersion.TLSv13.downTo(ProtocolVersion.TLSv12);
        }

        @Override
        protected int[] getSupportedCipherSuites() {
            return new int[]{CipherSuite.TLS_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_PSK_WITH_CHACHA20_POLY1305_SHA256};
        }

        @Override
        public TlsPSKExternal getExternalPSK(Vector identities) {
            for (Object offered : identities) {
                if (Arrays.equals(((PskIdentity) offered).getIdentity(), mIdentity)) {
                    return new BasicTlsPSKExternal(mIdentity, getCrypto().createSecret(mPsk.clone()));
                }
            }
            return null;
        }
    }
}
