package com.lenovo.spacedeskmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;
import com.talraro.unitelavie.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Display sessions from the module's start against the display server stand-in (stubs/display)
 * in the LAN of stubs/lan.sh; skipped without -Dlan.pc.address. Each test starts the stand-in and
 * the app, then does what a user does; the stand-in reports what reached it.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplaySessionTest {

    private static final String IDENTITY = "display-test";
    private static final String PSK = "00112233445566778899aabbccddeeff";
    private static final Duration WAIT = Duration.ofSeconds(20);

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SASettings mSettings = SASettings.getInstance();
    private AppHost mHost;
    private DisplayServerProcess mServer;
    private final AtomicLong mAudioBytes = new AtomicLong();
    /**
     * Counts bytes written to any AudioTrack, to tell whether audio is playing.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener mAudio = (track, data, format) -> mAudioBytes.addAndGet(data.length);

    @Before
    public void lan() {
        // the settings singleton outlives a test's application: this one's, with the stand-in's key
        mSettings.Initialize(mApp);
        mSettings.setEncryptionPskIdentity(IDENTITY);
        mSettings.setEncryptionPskKey(PSK);
        // With the start-up dialog off, the connect screen is usable at once, with no "OK" tap.
        mSettings.EnableStartupMessageBox(false);
        // Discovery off gives the add-server dialog the button label connectByIp taps. The
        // discovery test turns it back on.
        mSettings.setDiscoveryEnabled(false);
        ShadowAudioTrack.addAudioDataListener(mAudio);
    }

    @After
    public void end() throws Exception {
        ShadowAudioTrack.removeAudioDataListener(mAudio);
        if (mHost != null && mHost.current() instanceof SAActivityDisplay) {
            mHost.current().finish();
            mHost.run(Duration.ofSeconds(1));
        }
        // mServer stays null if a test failed before start.
        if (mServer != null) {
            mServer.close();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // room in the list for the server's row
    public void discoveryListsTheServerAndATapOnItConnects() throws Exception {
        mSettings.setDiscoveryEnabled(true);
        start();
        mServer.await("discovery ", mHost, WAIT);
        String server = mApp.getString(R.string.discoveryConnectionText) + DisplayServerProcess.address();
        assertTrue(mHost.runUntil(() -> ModuleHost.texts(mHost).containsAll(Arrays.asList("display-standin", server)), WAIT));
        ModuleHost.tap(mHost, server);
        assertTrue(mHost.current() instanceof SAActivityDisplay);
        assertTrue(mServer.await("identification client=display", mHost, WAIT).contains("tls=TLS 1.2"));
    }

    @Test
    public void anAddressTypedInConnectsWithTls13() throws Exception {
        mSettings.setEncryptionType(CONST.EncryptionType.TLS1_3);
        start();
        connectByIp();
        String identification = mServer.await("identification client=display", mHost, WAIT);
        assertTrue(identification, identification.contains("tls=TLS 1.3"));
        // The identification carries the settings' instance ID as its guid.
        assertTrue(identification, identification.contains("guid=" + mSettings.getInstanceID()));
    }

    @Test
    public void autoConnectStartsTheSessionAtTheStart() throws Exception {
        mSettings.getSharedPreferences().edit().putBoolean(mApp.getString(R.string.pref_key_auto_connect), true)
                .putString(mApp.getString(R.string.pref_key_auto_connect_ip), DisplayServerProcess.address()).apply();
        // The static flag is set by reflection, since it is not reachable from the test.
        field(SAActivityConnect.class, "APP_FIRST_TIME_START").set(null, true);
        start();
        mServer.await("identification client=display", mHost, WAIT);
        assertTrue(mHost.current() instanceof SAActivityDisplay);
        assertEquals(SAActivityDisplay.class, mHost.current().getClass());
        // An auto-connect marks the session intent with EXTRA_MESSAGE2 true, unlike a typed
        // address.
        assertTrue(((SAActivityDisplay) mHost.current()).getIntent().getBooleanExtra(SAActivityConnect.EXTRA_MESSAGE2, false));
    }

    @Test
    public void theServersFramesAreDecodedAndDrawn() throws Exception {
        SAActivityDisplay display = session();
        Bitmap shown = frameBuffer(display);
        int w = shown.getWidth(), h = shown.getHeight();
        // the stand-in draws red, green, blue and white quarters
        assertColor(Color.RED, shown.getPixel(w / 4, h / 4));
        assertColor(Color.GREEN, shown.getPixel(3 * w / 4, h / 4));
        assertColor(Color.BLUE, shown.getPixel(w / 4, 3 * h / 4));
        assertColor(Color.WHITE, shown.getPixel(3 * w / 4, 3 * h / 4));
        assertEquals(View.VISIBLE, display.GetGLSurfaceView().getVisibility());
        mServer.send("frame");
        // six strips: the module acks the 4th and the last
        assertEquals("frame " + w + "x" + h + " fragments=6 acks=2", mServer.await("frame ", mHost, WAIT));
    }

    @Test
    public void touchPenAndThePenButtonReachTheServer() throws Exception {
        SAActivityDisplay display = session();
        View view = display.GetGLSurfaceView();
        String size = " w=" + view.getWidth() + " h=" + view.getHeight();
        // the session's view fills the window
        assertTrue(mHost.touch(100, 50));
        // One tap gives three reports: the first at the touched point, the next two one pixel on,
        // each with its own flags.
        assertEquals("touch x=100 y=50" + size + " flags=3 id=0", mServer.await("touch", mHost, WAIT));
        assertEquals("touch x=101 y=51" + size + " flags=1 id=0", mServer.await("touch", mHost, WAIT));
        assertEquals("touch x=101 y=51" + size + " flags=5 id=0", mServer.await("touch", mHost, WAIT));

        // A stroke where the button is pressed on the move and released on the up.
        view.dispatchTouchEvent(pen(MotionEvent.ACTION_DOWN, 0));
        view.dispatchTouchEvent(pen(MotionEvent.ACTION_MOVE, MotionEvent.BUTTON_STYLUS_PRIMARY));
        view.dispatchTouchEvent(pen(MotionEvent.ACTION_UP, 0));
        // a cancelled stroke is lifted too
        view.dispatchTouchEvent(pen(MotionEvent.ACTION_DOWN, 0));
        view.dispatchTouchEvent(pen(MotionEvent.ACTION_CANCEL, 0));
        String pen = "pen x=120.0 y=60.0" + size + " pressure=0.50 contact=";
        // Each change in the button is sent as a mouse report with no coordinates, ahead of that
        // event's pen report. The stroke gives pen 1, button on, pen 1, button off, pen 0.
        assertEquals(pen + "1", mServer.await("pen", mHost, WAIT));
        assertEquals("mouse x=0 y=0 data=0 buttons=0x10 flags=0x0", mServer.await("mouse", mHost, WAIT));
        assertEquals(pen + "1", mServer.await("pen", mHost, WAIT));
        assertEquals("mouse x=0 y=0 data=0 buttons=0x8 flags=0x0", mServer.await("mouse", mHost, WAIT));
        assertEquals(pen + "0", mServer.await("pen", mHost, WAIT));
        // The cancelled stroke gives contact 1 on down and 0 on cancel, the same as a lift.
        assertEquals(pen + "1", mServer.await("pen", mHost, WAIT));
        assertEquals(pen + "0", mServer.await("pen", mHost, WAIT));
    }

    @Test
    public void hardwareAndOnScreenKeyboardsReachTheServer() throws Exception {
        // A default input method is set so the on-screen keyboard can be reported as shown.
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "ime/.Keyboard");
        SAActivityDisplay display = session();
        assertTrue(mHost.key(KeyEvent.KEYCODE_A));
        // KEYCODE_A is 29; a key press is sent as a down report and then an up report with flag
        // 0x2.
        assertEquals("keyboard vkey=29 scan=0 flags=0x0 time=0", mServer.await("keyboard", mHost, WAIT));
        assertEquals("keyboard vkey=29 scan=0 flags=0x2 time=0", mServer.await("keyboard", mHost, WAIT));

        ModuleHost.tap(mHost, "#fabMenuDisplay");
        ModuleHost.tap(mHost, mApp.getString(R.string.display_menu_keyboard));
        // Only the direct children of flDisplayView are searched.
        SAInputOskEditText target = find((ViewGroup) display.findViewById(R.id.flDisplayView), SAInputOskEditText.class);
        assertTrue(shadowOf(mApp.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        // The test types through an InputConnection, in separate batch edits, as an on-screen
        // keyboard would.
        InputConnection keyboard = target.onCreateInputConnection(new EditorInfo());
        keyboard.beginBatchEdit();
        keyboard.commitText("é ", 1);
        keyboard.endBatchEdit();
        keyboard.beginBatchEdit();
        keyboard.deleteSurroundingText(1, 0);
        keyboard.endBatchEdit();
        // Unicode for characters, forced Space and Backspace keys for the rest
        assertEquals("keyboard vkey=0 scan=233 flags=0x4 time=0", mServer.await("keyboard", mHost, WAIT));
        assertEquals("keyboard vkey=" + KeyEvent.KEYCODE_SPACE + " scan=0 flags=0x10000 time=0",
                mServer.await("keyboard", mHost, WAIT));
        assertEquals("keyboard vkey=" + KeyEvent.KEYCODE_DEL + " scan=0 flags=0x10000 time=0",
                mServer.await("keyboard", mHost, WAIT));
    }

    @Test
    public void theDevicesRotationIsSent() throws Exception {
        session();
        // The first rotation report comes on connecting, before any turn.
        assertEquals("rotation 1", mServer.await("rotation", mHost, WAIT));
        // the device (portrait by nature) upright, then turned back to landscape
        mHost.turn(0);
        assertEquals("rotation 2", mServer.await("rotation", mHost, WAIT));
        mHost.turn(272);
        assertEquals("rotation 1", mServer.await("rotation", mHost, WAIT));
    }

    @Test
    public void audioPlaysAndTheMenuTurnsItOffAndOn() throws Exception {
        session();
        mServer.await("audio-connected", mHost, WAIT);
        assertTrue(mHost.runUntil(() -> mAudioBytes.get() > 0, WAIT));

        ModuleHost.tap(mHost, "#fabMenuDisplay");
        ModuleHost.tap(mHost, mApp.getString(R.string.display_menu_audio));
        // the module closes right after its disconnect packet, with audio unread: the reset that
        // this sends may take the packet with it, so only the close is awaited
        mServer.await("audio-closed", mHost, WAIT);
        // Turning audio off clears the setting at once.
        assertTrue(!mSettings.IsAudioInSessionStateOn());
        long played = mAudioBytes.get();
        mHost.run(Duration.ofSeconds(1));
        // No bytes are written during a further second, so playback really stopped.
        assertEquals(played, mAudioBytes.get());

        ModuleHost.tap(mHost, "#fabMenuDisplay");
        ModuleHost.tap(mHost, mApp.getString(R.string.display_menu_audio));
        mServer.await("audio-connected", mHost, WAIT);
        // Turning audio on again resumes writing past the earlier count.
        assertTrue(mHost.runUntil(() -> mAudioBytes.get() > played, WAIT));
    }

    @Test
    public void disconnectingFromTheMenuReturnsToTheList() throws Exception {
        SAActivityDisplay display = session();
        ModuleHost.tap(mHost, "#fabMenuDisplay");
        ModuleHost.tap(mHost, mApp.getString(R.string.display_menu_disconnect));
        mServer.await("disconnect", mHost, WAIT);
        List<String> texts = backToTheList(display);
        assertTrue(texts.toString(), texts.contains(mApp.getString(R.string.msgBoxDisconnectedTitleDisconnected)));
        // The second text on the list screen opens with the manual-disconnect title.
        assertTrue(texts.toString(), texts.get(1).startsWith(mApp.getString(R.string.msgBoxDisconnectedManuallyTitleDisconnected)));
    }

    @Test
    public void theServersSuspendAndALostConnectionAreReconnected() throws Exception {
        SAActivityDisplay display = session();
        mServer.send("suspend");
        // the module leaves the sleeping server and connects again
        mServer.await("closed", mHost, WAIT);
        mServer.await("audio-closed", mHost, WAIT);
        mServer.await("identification client=display", mHost, WAIT);
        mServer.await("frame ", mHost, WAIT);
        assertTrue(mHost.runUntil(() -> display.GetFstm().GetCurrentState() == SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN, WAIT));

        mServer.send("drop");
        mServer.await("closed", mHost, WAIT);
        mServer.await("identification client=display", mHost, WAIT);
        mServer.await("frame ", mHost, WAIT);
        assertTrue(mHost.runUntil(() -> display.GetFstm().GetCurrentState() == SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN, WAIT));
        // Both reconnects stay on the same display activity; no new screen is started.
        assertTrue(mHost.current() == display);
    }

    @Test
    public void theServersDisconnectReturnsToTheListWithTheStatus() throws Exception {
        SAActivityDisplay display = session();
        mServer.send("disconnect");
        List<String> texts = backToTheList(display);
        assertTrue(texts.toString(), texts.contains(mApp.getString(R.string.msgBoxDisconnectedTitleDisconnected)));
        // A server-side disconnect shows the main disconnect message rather than the manual one.
        assertTrue(texts.toString(), texts.get(1).startsWith(mApp.getString(R.string.msgBoxDisconnectedMainMessage)));
    }

    // ---------------------------------------------------------------------------------------

    /** The stand-in, the main app (the module lives while its service runs), the connect screen. */
    private void start(String... serverOptions) throws Exception {
        List<String> options = new ArrayList<>(Arrays.asList("--identity", IDENTITY, "--psk", PSK));
        options.addAll(Arrays.asList(serverOptions));
        mServer = new DisplayServerProcess(options.toArray(new String[0]));
        mHost = ModuleHost.start();
    }

    /** A session by the server's address, up to its first frame. */
    private SAActivityDisplay session() throws Exception {
        start();
        SAActivityDisplay display = connectByIp();
        // A session counts as up only after the identification, the first frame and the
        // full-screen state.
        mServer.await("identification client=display", mHost, WAIT);
        mServer.await("frame ", mHost, WAIT);
        assertTrue(mHost.runUntil(() -> display.GetFstm().GetCurrentState() == SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN, WAIT));
        return display;
    }

    /** The add-server dialog (discovery off): the address typed in, then Connect. */
    private SAActivityDisplay connectByIp() {
        ModuleHost.tap(mHost, mApp.getString(R.string.display_connect_add_server));
        // The address must be dotted IPv4 with four parts; fewer would make parts[i] throw.
        String[] parts = DisplayServerProcess.address().split("\\.");
        for (int i = 0; i < 4; i++) {
            ModuleHost.field(mHost, "etIp" + (i + 1)).setText(parts[i]);
        }
        ModuleHost.tap(mHost, mApp.getString(R.string.dlg_add_ip_btn_pos_discovery_off));
        // On failure the message names the activity that is on top instead.
        assertTrue(String.valueOf(mHost.current()), mHost.current() instanceof SAActivityDisplay);
        return (SAActivityDisplay) mHost.current();
    }

    /** The session ends; returns what the connect screen then shows (its result included). */
    private List<String> backToTheList(SAActivityDisplay display) {
        // Waits for the display activity to finish, then half a second for the list screen to come
        // back.
        assertTrue(mHost.runUntil(display::isFinishing, WAIT));
        mHost.run(Duration.ofMillis(500));
        assertTrue(mHost.current() instanceof SAActivityConnect);
        return ModuleHost.texts(mHost);
    }

    private static MotionEvent pen(int action, int buttons) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_STYLUS;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 120;
        coords.y = 60;
        coords.pressure = 0.5f;
        // One stylus pointer at (120, 60) with pressure 0.5 from a stylus source; buttons sets the
        // event's button state.
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_STYLUS, 0);
    }

    private static void assertColor(int expected, int actual) {
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 40);
        assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) < 40);
        assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    /** What the session's renderer holds: the frame buffer the decoded updates are drawn into. */
    private static Bitmap frameBuffer(SAActivityDisplay display) throws Exception {
        Object renderer = field(SAGLSurfaceView.class, "m_Renderer").get(display.GetGLSurfaceView());
        return (Bitmap) field(SAGLRenderer.class, "m_FrameBuffer").get(renderer);
    }

    /**
     * Returns the first direct child of the given type and does not search deeper; throws
     * AssertionError if there is none.
     */
    private static <T> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Reflection helper giving access to the private renderer fields and the connect screen's
     * static flag.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
