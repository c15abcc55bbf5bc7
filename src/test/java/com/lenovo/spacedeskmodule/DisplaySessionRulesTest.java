/*
 * Robolectric tests of session rules, driven through the module's classes and fed in memory rather
 * than by sockets. Server events are posted to a main-looper Handler; the frame processor and the
 * receivers are called step by step through OnEntry, OnExecute and OnExit. Private fields are set
 * and read by reflection to inject input streams and to read the drawn frame buffer. strip builds
 * the 128-byte headers and JPEG data a server would send.
 */
package com.lenovo.spacedeskmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.lenovo.spacedeskmodule.CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE;
import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;
import com.talraro.unitelavie.service.LAVIEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The rules display sessions rest on, through the module's own classes and without a network:
 * frame fragments and their acks, the reconnect timeout, the transmit queue's idle and a refused
 * header.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplaySessionRulesTest {

    /**
     * One colour per 8-row strip, so six strips fill a 48-row frame exactly.
     */
    private static final int[] STRIPS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK, Color.YELLOW};

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void fragmentsAreDrawnInPlaceAndAckedAfterEachFourthAndTheLast() throws Exception {
        // The settings singleton is bound to this test's application before any module class reads
        // it.
        SASettings.getInstance().Initialize(mApp);
        SAActivityDisplay activity = Robolectric.buildActivity(SAActivityDisplay.class).setup().get();
        SAGLSurfaceView view = new SAGLSurfaceView(activity, Bitmap.Config.ARGB_8888);
        SAServerEvents events = new SAServerEvents();
        events.Initialize(new Handler(Looper.getMainLooper()));
        List<Integer> sent = new ArrayList<>();
        // Transmit is overridden so that no packet leaves the process; the test records the first
        // little-endian int of each packet and reports success.
        SANetClient client = new SANetClient(events, null) {
            @Override
            boolean Transmit(ByteBuffer packet) {
                sent.add(i32(packet.array(), 0));
                return true;
            }
        };
        SATaskLoopedFrameBufferProcessor processor = new SATaskLoopedFrameBufferProcessor(events, client, view);
        processor.Initialize();
        processor.OnEntry();

        // a 60x48 frame in six strips of 8 rows, the last with fragment info 0
        for (int i = 0; i < STRIPS.length; i++) {
            // All six strips are queued as events first; the single OnExecute then handles them
            // together.
            events.TriggerEventPacketReceivedData(strip(i));
        }
        processor.OnExecute();
        // Two transmits: one after the fourth fragment and one after the last, whose fragment info
        // is 0.
        assertEquals(List.of(7, 7), sent);
        // five fragments with info 1 since the last ping: its ack comes with the next ping
        events.TriggerEventPacketReceivedPing();
        processor.OnExecute();
        assertEquals(List.of(7, 7, 7), sent);
        // A second ping with no fragments since the first adds nothing.
        events.TriggerEventPacketReceivedPing();
        processor.OnExecute();
        assertEquals(3, sent.size());

        CountDownLatch drawn = new CountDownLatch(1);
        // Runs on the GL thread after the draws queued before it, so once the latch opens the
        // frame buffer holds every strip.
        view.queueEvent(drawn::countDown);
        assertTrue(drawn.await(5, TimeUnit.SECONDS));
        Bitmap frame = (Bitmap) field(SAGLRenderer.class, "m_FrameBuffer").get(field(SAGLSurfaceView.class, "m_Renderer").get(view));
        assertEquals(60, frame.getWidth());
        assertEquals(48, frame.getHeight());
        for (int i = 0; i < STRIPS.length; i++) {
            // Samples the middle of strip i, for example y = 20 for i = 2, inside rows 16 to 23.
            int shown = frame.getPixel(30, 8 * i + 4);
            // Each channel may differ by less than 40 to allow for JPEG loss.
            assertTrue(i + ": " + Integer.toHexString(shown), Math.abs(Color.red(shown) - Color.red(STRIPS[i])) < 40
                    && Math.abs(Color.green(shown) - Color.green(STRIPS[i])) < 40
                    && Math.abs(Color.blue(shown) - Color.blue(STRIPS[i])) < 40);
        }
        processor.OnExit();
    }

    @Test
    public void reconnectingEndsWithItsTimeoutAndNotBefore() throws Exception {
        // the module's screens live while the main app's service runs
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        // The service is marked as running because the display activity needs the main app's
        // service.
        service.service = new ComponentName(mApp, LAVIEService.class);
        shadowOf(mApp.getSystemService(ActivityManager.class)).setServices(List.of(service));
        SASettings settings = SASettings.getInstance();
        settings.Initialize(mApp);
        // The timeout is read in seconds: at 2.8 s the session is still reconnecting, and by 3.2 s
        // it has stopped.
        settings.setTimeoutAutoConnect(3);
        // a key that is no hex: every attempt fails before a socket is opened
        settings.setEncryptionPskKey("no key");
        Intent intent = new Intent(mApp, SAActivityDisplay.class)
                .putExtra(SAActivityConnect.EXTRA_MESSAGE, new PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2("", 28262, "192.0.2.1"))
                .putExtra(SAActivityConnect.EXTRA_MESSAGE2, true);
        SAActivityDisplay display = Robolectric.buildActivity(SAActivityDisplay.class, intent).setup().get();
        TextView status = display.findViewById(R.id.tvDisplayStatus);

        // run advances 100 ms of looper time per step, so 2800 ms is 28 steps.
        run(Duration.ofMillis(2800));
        assertEquals(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER, display.GetFstm().GetCurrentState());
        assertEquals(mApp.getString(R.string.mvcViewTextAutoConnectingTo, "192.0.2.1"), status.getText().toString());
        run(Duration.ofMillis(400));
        assertEquals(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED, display.GetFstm().GetCurrentState());
        assertEquals(mApp.getString(R.string.msgBoxDisconnectedTextConFailure), status.getText().toString());
        // A further second stays disconnected: once the timeout ends, no new attempt starts.
        run(Duration.ofSeconds(1));
        assertEquals(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED, display.GetFstm().GetCurrentState());
    }

    @Test
    public void aPurgingSubmitStillLetsTheQueueGoIdle() throws Exception {
        // Started before any submit; Stop at the end ends its thread.
        PSTaskQueue queue = new PSTaskQueue(1);
        assertTrue(queue.Start());
        CountDownLatch release = new CountDownLatch(1);
        // The first task blocks until release, so the next two are still queued when the purging
        // submit arrives.
        queue.TaskSubmit(() -> {
            try {
                return release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        });
        queue.TaskSubmit(() -> true);
        // as a disconnect is sent: the tasks still queued are dropped
        queue.TaskSubmit(() -> true, true);
        release.countDown();
        // WaitForIdle runs on its own daemon thread, so a queue that never goes idle fails the
        // assertion rather than hanging the test or the JVM.
        Thread waiter = new Thread(queue::WaitForIdle);
        waiter.setDaemon(true);
        waiter.start();
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        queue.Stop();
    }

    @Test
    public void aRefusedHeaderEndsTheDisplayConnectionAndIsSkippedWholeOnTheAudioOne() throws Exception {
        SASettings.getInstance().Initialize(mApp);
        SAServerEvents events = new SAServerEvents();
        events.Initialize(new Handler(Looper.getMainLooper()));
        SATaskLoopedNetReceiver receiver = new SATaskLoopedNetReceiver(events, null);
        // a ping carrying data, which no ping may
        PROTOCOL_SPCDSK_SMPL_HEADER ping = new PROTOCOL_SPCDSK_SMPL_HEADER();
        ping.setHeaderType(PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_PING);
        ping.setCountbyteDataFollowingHeader(128);
        // 128 header bytes followed by the 128 data bytes the header announces.
        byte[] stream = new byte[256];
        System.arraycopy(ping.getByteArrayData(), 0, stream, 0, 128);
        // The connection's input stream is swapped by reflection, so OnExecute reads these bytes
        // with no socket.
        field(SANetSocketStream.class, "m_SecureDataInputStream").set(receiver.ConnectionGet(), new ByteArrayInputStream(stream));
        // false ends the display receiver's loop.
        assertFalse(receiver.OnExecute());
        // the audio connection skips such a packet whole, its data too
        SATaskLoopedNetAudioReceiverRenderer audio = new SATaskLoopedNetAudioReceiverRenderer(events, null);
        ByteArrayInputStream audioStream = new ByteArrayInputStream(stream);
        field(SANetSocketStream.class, "m_SecureDataInputStream").set(audio.ConnectionGet(), audioStream);
        // The audio receiver keeps running and reads the header and its data, leaving the stream
        // empty.
        assertTrue(audio.OnExecute());
        assertEquals(0, audioStream.available());
        // a strip taller than the frame buffer, though no wider
        PROTOCOL_V3DDK_SMPL_BUFFER tall = strip(0);
        // Offset 36 is where strip writes the strip's end row, 8 * i + 8; 49 is past the frame's
        // 48 rows.
        ByteBuffer.wrap(tall.getHeader().getByteArrayData()).order(ByteOrder.LITTLE_ENDIAN).putInt(36, 49);
        // Only the header is copied; the data stays zeros, because the header alone is enough for
        // the refusal.
        stream = new byte[128 + tall.getData().length];
        System.arraycopy(tall.getHeader().getByteArrayData(), 0, stream, 0, 128);
        field(SANetSocketStream.class, "m_SecureDataInputStream").set(receiver.ConnectionGet(), new ByteArrayInputStream(stream));
        assertFalse(receiver.OnExecute());
    }

    @Test
    public void stoppingTheWatcherWakesItsOwnThreadAndNotTheCaller() throws Exception {
        SATaskLoopedNetConnectionWatcher watcher = new SATaskLoopedNetConnectionWatcher(60000, 120000, null);
        AtomicBoolean executed = new AtomicBoolean(true);
        // OnEntry and OnExecute run on their own thread. The flag starts true so it only turns
        // false if OnExecute returned false.
        Thread thread = new Thread(() -> executed.set(watcher.OnEntry() && watcher.OnExecute()));
        thread.start();
        // Gives the watcher thread time to enter its wait before the exit request.
        Thread.sleep(300);
        watcher.RequestExit();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertFalse(executed.get());
        // Thread.interrupted reports the test thread's own flag, proving RequestExit did not
        // interrupt the caller.
        assertFalse(Thread.interrupted());
    }

    // ---------------------------------------------------------------------------------------

    /** Strip i of the frame: a JPEG of its color, with the header a server sends. */
    private static PROTOCOL_V3DDK_SMPL_BUFFER strip(int i) {
        Bitmap bitmap = Bitmap.createBitmap(60, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(STRIPS[i]);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        PROTOCOL_V3DDK_SMPL_BUFFER buffer = new PROTOCOL_V3DDK_SMPL_BUFFER();
        // Little-endian header fields. For i = 5 the strip spans rows 40 to 48 with fragment info
        // 0. The JPEG size goes at offsets 4 and 68, and offset 48 repeats the compression quality
        // of 95.
        ByteBuffer.wrap(buffer.getHeader().getByteArrayData()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0, 2).putInt(4, jpeg.size()).putInt(8, 60).putInt(12, 48).putInt(16, 240)
                .putInt(24, 0).putInt(28, 8 * i).putInt(32, 60).putInt(36, 8 * i + 8)
                .putInt(40, 3).putInt(44, 0).putInt(48, 95).putInt(64, i < STRIPS.length - 1 ? 1 : 0).putInt(68, jpeg.size());
        buffer.setData(jpeg.toByteArray());
        return buffer;
    }

    /** Lets time pass on the main looper as the system does, the session's threads keeping up. */
    private static void run(Duration duration) throws InterruptedException {
        // Each 100 ms idle step is followed by 20 ms of real sleep, so the session's threads can
        // act between steps.
        for (long waited = 0; waited < duration.toMillis(); waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static int i32(byte[] b, int at) {
        // Reads the little-endian int at the given offset, as the packet headers store it.
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(at);
    }

    /**
     * Makes a private field readable and writable for the reflective reads and writes above.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
