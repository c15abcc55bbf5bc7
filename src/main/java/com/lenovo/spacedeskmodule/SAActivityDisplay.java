/*
 * Runs one display session on the device. onCreate builds the session objects in a fixed order,
 * each taking the ones made before it, and ends with a connect event. From then on every change
 * goes through the state machine. Its callback drives the reconnect timer, the WLAN report, and
 * the fullscreen and rotation of a newly shown display. Its state entries call the MvcView methods
 * to switch between status text, display and leaving. Events from other threads, or raised inside
 * the callback, are posted to the UI message queue. onDestroy takes the setup down in reverse.
 */
package com.lenovo.spacedeskmodule;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_EVENT;
import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;
import com.talraro.unitelavie.performshare.Const;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * The session screen. Started by SAActivityConnect with the host info of the server, it builds
 * the objects of one session (settings, server events, network client, GL view, MVC model, state
 * machine and input), connects, shows the server's display and sends the device's input.
 *
 * Server events reach the state machine through SAMessageHandlerActivityDisplay; the events of
 * the device are fed here: connect and disconnect (back key), WLAN changes, input, orientation,
 * fullscreen and the timer that ends reconnecting. Every call into the state machine runs on the
 * UI thread. When the session ends, the result for SAActivityConnect carries a title
 * (EXTRA_MESSAGE) and a message (EXTRA_MESSAGE2).
 */
public class SAActivityDisplay extends AppCompatActivity {
    private static final String TAG = "SAActivityDisplay";

    /**
     * The shared instance from SASettings.getInstance, set up in onCreate before anything reads
     * it.
     */
    private SASettings m_Settings;
    private SAServerEvents m_ServerEvents;
    private SAMessageHandlerActivityDisplay m_MessageHandler;
    /**
     * Holds the server connection and the audio connection; it is disconnected and waited for in
     * onDestroy.
     */
    private SANetClient m_NetClient;
    /**
     * Created in code rather than from the layout, and added at index 0, below the other children
     * of the frame layout.
     */
    private SAGLSurfaceView m_GLSurfaceView;
    private SAMvcModel m_MvcModel;
    /**
     * Null only when onCreate stopped early for want of a server address; every callback that
     * touches the session checks it first.
     */
    private SAFstm m_Fstm;
    private SADisplaySession m_DisplaySession;

    private SAInputTouch m_InputTouch;
    private SAInputPen m_InputPen;
    private SAInputKeyboard m_InputKeyboard;
    private SAInputOskEditText m_InputOskEditText;
    private SAPenThirdParty m_PenThirdParty;
    /**
     * Read once in onCreate, so a settings change shows only in the next session.
     */
    private boolean m_IsKtmStylusEnabled;
    private boolean m_IsKtmSonarpenEnabled;
    /**
     * The last stylus button state sent, so only changes go out.
     */
    private boolean m_IsPenButtonDown = false;

    private TextView m_TextViewStatus;

    /**
     * False while SAFstm.Initialize runs: its state 00 entry asks for the connect view, which must
     * not end the session before it has started.
     */
    private boolean m_IsFstmInitialized = false;
    /**
     * Written only on the UI thread, in onPause and onResume; volatile for the reader on another
     * thread.
     */
    private volatile boolean m_IsAppInBackground = false;
    /**
     * Set in onPause and cleared by the next onResume, which then tells the model it comes from
     * the background.
     */
    private boolean m_WasInBackground = false;

    // WLAN networks currently available; the state machine gets an event when this turns (non)empty
    private final Set<Network> m_WlanNetworks = new HashSet<>();
    /**
     * Written under the m_WlanNetworks lock on the callback thread and read without it on the UI
     * thread, hence volatile.
     */
    private volatile boolean m_IsWlanConnected = false;
    private ConnectivityManager.NetworkCallback m_WlanNetworkCallback;

    // 1 landscape, 2 portrait, 3 reversed landscape, 4 reversed portrait
    private int m_CurrentOrientation = 1;
    /**
     * Null when auto-rotation is off in the settings or in the system.
     */
    private OrientationEventListener m_OrientationListener;

    // ends reconnecting (states 03 and 04) after the configured timeout
    private final Handler m_TimerHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks always finds the posted timer.
     */
    private final Runnable m_TimerRunnable = () -> FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_TIMER, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on for the whole session, also while only a status text shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.display_activity_display);
        m_TextViewStatus = findViewById(R.id.tvDisplayStatus);

        Serializable extra = getIntent().getSerializableExtra(SAActivityConnect.EXTRA_MESSAGE);
        PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 hostInfo = (extra instanceof PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2) ? (PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2) extra : null;
        // An intent without host info or an address ends the activity at once, with m_Fstm still
        // null.
        if (hostInfo == null || hostInfo.getIpAddress() == null) {
            Log.e(TAG, "no server address given");
            finish();
            return;
        }
        String ipAddress = hostInfo.getIpAddress().getHostAddress();
        // True when SAActivityConnect asks for an automatic connect, which gets its own timeout in
        // PrivateOnFstmStateChanged.
        boolean bAutoConnect = getIntent().getBooleanExtra(SAActivityConnect.EXTRA_MESSAGE2, false);

        // settings, with defaults written for keys not stored yet, and the native resolution
        // offered to the server
        m_Settings = SASettings.getInstance();
        m_Settings.Initialize(getApplicationContext());
        Pair<Integer, Integer> nativeResolution = SAUtil.GetNativeResolution(this);
        m_Settings.setNativeResolution(nativeResolution.first, nativeResolution.second);
        m_IsKtmStylusEnabled = m_Settings.IsKtmStylusEnabled();
        m_IsKtmSonarpenEnabled = m_Settings.IsKtmSonarpenEnabled();

        // server events reach this activity through the UI thread's message queue
        m_MessageHandler = new SAMessageHandlerActivityDisplay(this);
        m_ServerEvents = new SAServerEvents();
        // The handler must exist before the server events, and both before the net client that
        // reports into them.
        m_ServerEvents.Initialize(m_MessageHandler);

        // The TLS settings are taken once, when the client is built.
        SANetEncryption netEncryption = new SANetEncryption(m_Settings.getEncryptionType(),
                m_Settings.getEncryptionPskIdentity(), m_Settings.getEncryptionPskKey());
        m_NetClient = new SANetClient(m_ServerEvents, netEncryption);

        // the display view stays hidden until the server shows its display (state 05 -> 06)
        m_GLSurfaceView = new SAGLSurfaceView(this, m_Settings.getBitmapConfig());
        m_GLSurfaceView.setVisibility(View.GONE);
        FrameLayout frameLayoutDisplay = findViewById(R.id.flDisplayView);
        frameLayoutDisplay.addView(m_GLSurfaceView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        m_MvcModel = new SAMvcModel(m_ServerEvents, m_NetClient, m_GLSurfaceView);
        // The model takes the server events, the client and the view, so it comes after all three.
        m_MvcModel.Initialize();

        m_Fstm = new SAFstm(new SAFstm.ISAFstmStateChangeInfo() {
            @Override
            public void onFstmStateChanged(SA_FSTM_STATE fromState, SA_FSTM_STATE toState, SA_FSTM_EVENT event) {
                m_MvcModel.FstmStateTransitionTraceLog(toState, event);
                PrivateOnFstmStateChanged(fromState, toState, event);
            }
        });
        // The third parameter is null because initialization has no event-specific data.
        m_Fstm.Initialize(new SAFstmEventParameters(this, m_NetClient, null));
        m_IsFstmInitialized = true;

        // Audio only after Initialize: the entry of state 00 would otherwise send the audio
        // disconnect through a queue that has not been started.
        m_DisplaySession = new SADisplaySession(hostInfo, m_Settings);
        // Audio starts on only when it is enabled in the settings, switched on for sessions, and
        // offered by this server.
        m_NetClient.AudioEnableSet(m_Settings.IsAudioEnabled() && m_Settings.IsAudioInSessionStateOn()
                && m_DisplaySession.IsServerFeatureAudioAvailable());

        // input
        m_InputTouch = new SAInputTouch(0, 0);
        m_InputTouch.SetInputType(m_Settings.getKtmTouchType());
        m_InputPen = new SAInputPen(0, 0);
        m_InputKeyboard = new SAInputKeyboard();
        m_PenThirdParty = new SAPenThirdParty();
        // The third-party pen is started only when enabled; its Stop in onDestroy runs either way.
        if (m_IsKtmSonarpenEnabled) {
            m_PenThirdParty.Initialize(m_GLSurfaceView, false);
            m_PenThirdParty.Start();
        }

        // target of the on-screen keyboard; it takes the text, the view itself stays invisible
        m_InputOskEditText = new SAInputOskEditText(this);
        m_InputOskEditText.setAlpha(0.0f);
        // A 1 x 1 view, so it can take focus without covering the display.
        frameLayoutDisplay.addView(m_InputOskEditText, new FrameLayout.LayoutParams(1, 1));

        m_GLSurfaceView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // For example, left 0 and right 2400 give a width of 2400 for both touch and pen.
            m_InputTouch.SetViewResolution(right - left, bottom - top);
            m_InputPen.SetViewResolution(right - left, bottom - top);
        });
        m_GLSurfaceView.setOnTouchListener(this::PrivateOnTouch);
        // Hover events reach PrivateOnPenButton here, so the stylus button also counts while the
        // pen is not touching.
        m_GLSurfaceView.setOnGenericMotionListener((view, event) -> PrivateOnPenButton(event));

        // the session menu (keyboard, audio, disconnect) behind a button the user can move
        SAMovableFloatingActionButton fabMenuDisplay = findViewById(R.id.fabMenuDisplay);
        // Hidden when the menu is off in the settings; the back key still disconnects.
        fabMenuDisplay.setVisibility(m_Settings.IsDisplayMenuEnabled() ? View.VISIBLE : View.GONE);
        fabMenuDisplay.setOnClickListener(this::OnFabMenuClick);

        PrivateWlanMonitorStart();
        // The listener is only created here; onResume enables it and onPause disables it.
        if (m_Settings.IsAutoRotationEnabled() && SAUtil.UtilIsOsOrientationEnabled(this)) {
            m_OrientationListener = new OrientationEventListener(this) {
                @Override
                public void onOrientationChanged(int orientation) {
                    PrivateOnDeviceOrientationChanged(orientation);
                }
            };
        }

        // Starts the session, passing the server's address as dotted text.
        FstmEventProcess(bAutoConnect ? SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_AUTO_CONNECT_SERVER
                : SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_CONNECT_SERVER, ipAddress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // There is nothing to resume when onCreate ended early.
        if (m_Fstm == null)
            return;

        m_IsAppInBackground = false;
        m_GLSurfaceView.onResume();
        if (m_WasInBackground) {
            // the frame processor presents once the updates queued meanwhile are drawn
            m_MvcModel.SetComingFromBackground(true);
            m_WasInBackground = false;
        }
        // canDetectOrientation is false on devices without a suitable sensor; the image then keeps
        // its orientation.
        if (m_OrientationListener != null && m_OrientationListener.canDetectOrientation())
            m_OrientationListener.enable();

        // Back in front with the display on and a full window, the session goes to fullscreen
        // again.
        if (SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON == m_Fstm.GetCurrentState() && !isInMultiWindowMode())
            FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_FULLSCREEN_ON, null);
    }

    @Override
    protected void onPause() {
        if (m_Fstm != null) {
            // Set first, so touch input and the frame processor treat the app as hidden before
            // rendering pauses.
            m_IsAppInBackground = true;
            m_WasInBackground = true;
            if (m_OrientationListener != null)
                m_OrientationListener.disable();
            // Fullscreen is dropped before leaving, so a return starts from CONNECTED_DISPLAY_ON,
            // which onResume turns back into fullscreen.
            if (SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN == m_Fstm.GetCurrentState())
                FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_FULLSCREEN_OFF, null);
            m_GLSurfaceView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Runs even when m_Fstm is null, so no pending timer outlives the activity.
        m_TimerHandler.removeCallbacks(m_TimerRunnable);
        if (m_Fstm != null) {
            // The WLAN callback is stopped first, so it posts nothing more.
            PrivateWlanMonitorStop();
            // no more server events from here on
            m_MessageHandler.Unregister();

            // The audio disconnect goes out only when audio is on, and before the main connection
            // closes.
            if (m_NetClient.AudioEnableGet())
                m_NetClient.TransmitDisconnectAudio();
            m_NetClient.Disconnect(false);

            // release a frame-buffer processor waiting for a frame before joining it
            m_GLSurfaceView.stopRender();
            m_MvcModel.Uninitialize();
            // WaitForExit follows Uninitialize, so the client is fully down before the activity
            // is.
            m_NetClient.Uninitialize();
            m_NetClient.WaitForExit();
            // Stop also runs when the third-party pen was never started.
            m_PenThirdParty.Stop();
        }
        super.onDestroy();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (m_Fstm == null)
            return;

        // immersive fullscreen is not possible in multi-window mode
        if (isInMultiWindowMode && SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN == m_Fstm.GetCurrentState())
            FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_FULLSCREEN_OFF, null);
        else if (!isInMultiWindowMode && !m_IsAppInBackground && SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON == m_Fstm.GetCurrentState())
            FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_FULLSCREEN_ON, null);
    }

    /**
     * Back disconnects from the server; the session then ends with the disconnect message. A state
     * that takes no disconnect (connecting, disconnecting, disconnected, WLAN lost) ends at once.
     */
    @Override
    public void onBackPressed() {
        if (m_Fstm != null) {
            SA_FSTM_STATE state = m_Fstm.GetCurrentState();
            if (SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED != state && SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER != state) {
                FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_DISCONNECT_SERVER, null);
                // A state change or a finish shows the event was taken: from CONNECTED_DISPLAY_ON,
                // for example, the state moves on and back is consumed. A state that ignores the
                // event stays the same and falls through to the default handling, which finishes.
                if (m_Fstm.GetCurrentState() != state || isFinishing())
                    return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();

        // system keys (back, volume, ...) and events while not in front keep their usual meaning
        if (m_Fstm == null || m_IsAppInBackground || SAInputKeyboard.IsKeySystemKey(keyCode)
                || KeyEvent.ACTION_MULTIPLE == event.getAction())
            return super.dispatchKeyEvent(event);

        // Only ACTION_DOWN and ACTION_UP get this far, since ACTION_MULTIPLE went to super.
        final boolean bKeyDown = (KeyEvent.ACTION_DOWN == event.getAction());

        // a third-party pen button goes out as a mouse button
        if (m_IsKtmSonarpenEnabled && m_PenThirdParty.IsThirdPartyPenButton(event)) {
            // Both the press and the release are sent, each carrying the button state.
            FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_MOUSE, m_InputPen.CreateSonarPenButtonPacket(bKeyDown));
            return true;
        }

        // delete and enter are sent as the on-screen keyboard sends them
        if (SAInputKeyboard.IsKeyStrokeOskForcedKeyStroke(keyCode)) {
            // Only key down acts: delete becomes one Backspace with nothing typed after it, and
            // enter becomes "\n", which is sent as the Enter key.
            if (bKeyDown) {
                if (KeyEvent.KEYCODE_DEL == keyCode)
                    KeyEventStringUnicodeReplacementSend("", 1);
                else
                    KeyEventStringUnicodeSend("\n");
            }
            // The key up is consumed without sending anything.
            return true;
        }

        // caps lock goes out once, as press and release, when it is let go
        if (SAInputKeyboard.IsKeyStrokeOnlyKeyUp(keyCode)) {
            // The key down is dropped; on the up, the caps lock state is stored as the event now
            // reports it.
            if (!bKeyDown) {
                FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD,
                        m_InputKeyboard.CreatePacketKeyboardHardware(keyCode, Const.PROTOCOL_INP_KEYBOARD_FLAG_DOWN_AND_UP));
                m_InputKeyboard.SetIsCapsLockOn(event.isCapsLockOn());
            }
            return true;
        }

        // a caps lock state changed elsewhere is first brought to the server
        if (m_InputKeyboard.IsCapsLockOn() != event.isCapsLockOn()) {
            // For example, if the stored state is off and a key event reports caps lock on, a caps
            // lock press and release goes out before the key itself.
            FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD,
                    m_InputKeyboard.CreatePacketKeyboardHardware(KeyEvent.KEYCODE_CAPS_LOCK, Const.PROTOCOL_INP_KEYBOARD_FLAG_DOWN_AND_UP));
            m_InputKeyboard.SetIsCapsLockOn(event.isCapsLockOn());
        }

        // Every other key goes out as down or up, keyed by the Android key code.
        FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD, m_InputKeyboard.CreatePacketKeyboardHardware(keyCode,
                bKeyDown ? Const.KEY_EVENT_KEYDOWN : Const.KEY_EVENT_KEYUP));
        return true;
    }

    public void OnFabMenuClick(View view) {
        // Built anew on each click, so the audio item shows the current state.
        PopupMenu popupMenu = new PopupMenu(this, view);
        // Popup items are routed to the same handler as the options menu.
        popupMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);
        popupMenu.getMenuInflater().inflate(R.menu.menu_activity_display, popupMenu.getMenu());
        // Greyed out when audio is off in the settings or the server lacks it; the check mark
        // shows whether audio runs now.
        popupMenu.getMenu().findItem(R.id.action_display_audio)
                .setEnabled(m_Settings.IsAudioEnabled() && m_DisplaySession.IsServerFeatureAudioAvailable())
                .setChecked(m_NetClient.AudioEnableGet());
        popupMenu.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_display_keyboard) {
            // the on-screen keyboard writes into the invisible edit text, which sends the changes
            m_InputOskEditText.ResetOskProcessing();
            m_InputOskEditText.requestFocus();
            InputMethodManager inputMethodManager = getSystemService(InputMethodManager.class);
            // SHOW_FORCED keeps the keyboard up until it is hidden by hand; the focused edit text
            // is its target.
            if (inputMethodManager != null)
                inputMethodManager.showSoftInput(m_InputOskEditText, InputMethodManager.SHOW_FORCED);
            return true;
        }

        if (id == R.id.action_display_audio) {
            // Toggles from the client's current audio state, not from the menu's check mark.
            PrivateAudioSet(!m_NetClient.AudioEnableGet());
            return true;
        }

        if (id == R.id.action_display_disconnect) {
            // as the back key: disconnect, or leave at once when there is nothing to disconnect
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // =======================================================================
    // Members used by the state machine, the message handler and the input classes
    // =======================================================================
    SANetClient GetNetClient() {
        return m_NetClient;
    }

    SAFstm GetFstm() {
        return m_Fstm;
    }

    SAMvcModel MvcModelGet() {
        return m_MvcModel;
    }

    SAGLSurfaceView GetGLSurfaceView() {
        return m_GLSurfaceView;
    }

    /**
     * Read by the frame-buffer processor's thread.
     */
    boolean GetIsAppInBackground() {
        return m_IsAppInBackground;
    }

    /**
     * No data from the server for half the watcher's timeout.
     */
    void onCongestionMessage() {
        SAUtil.GuiMessageToastShow(this, getString(R.string.display_toast_congestion), Toast.LENGTH_SHORT);
    }

    /**
     * Sends text char by char: new line and space as Enter and Space keys, anything else as
     * Unicode.
     */
    void KeyEventStringUnicodeSend(String text) {
        // Steps by code point, so a surrogate pair goes out as one char: "a" followed by U+1F600
        // gives two packets, with i moving by 1 and then by 2.
        for (int i = 0; i < text.length(); ) {
            final int codePoint = text.codePointAt(i);
            final String character = new String(Character.toChars(codePoint));
            i += Character.charCount(codePoint);

            final ByteBuffer packet;
            if ('\n' == codePoint)
                packet = m_InputKeyboard.CreatePacketKeyboardHardware(KeyEvent.KEYCODE_ENTER, Const.PROTOCOL_INP_KEYBOARD_FLAG_FORCE_SEND_INPUT);
            else if (' ' == codePoint)
                packet = m_InputKeyboard.CreatePacketKeyboardHardware(KeyEvent.KEYCODE_SPACE, Const.PROTOCOL_INP_KEYBOARD_FLAG_FORCE_SEND_INPUT);
            else
                packet = m_InputKeyboard.CreatePacketKeyboardSoftware(SAUtil.UtilGetUnicodeFromStringInput(character));

            FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD, packet);
        }
    }

    /**
     * Deletes deleteCount chars with Backspace, then sends the text.
     */
    void KeyEventStringUnicodeReplacementSend(String text, int deleteCount) {
        // For example, text "cat" with deleteCount 2 sends two Backspace keys, then c, a and t;
        // deleteCount 0 sends only the text.
        for (int i = 0; i < deleteCount; i++) {
            FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD,
                    m_InputKeyboard.CreatePacketKeyboardHardware(KeyEvent.KEYCODE_DEL, Const.PROTOCOL_INP_KEYBOARD_FLAG_FORCE_SEND_INPUT));
        }
        if (!text.isEmpty())
            KeyEventStringUnicodeSend(text);
    }

    /**
     * Shows a status text in place of the display.
     */
    void MvcViewTextSetActive(String text) {
        m_TextViewStatus.setText(text);
        m_TextViewStatus.setVisibility(View.VISIBLE);
        // The GL view is hidden, not paused; rendering pauses only in onPause.
        m_GLSurfaceView.setVisibility(View.GONE);
    }

    /**
     * Shows the display and draws the last frame again.
     */
    void MvcViewDisplaySetActive() {
        m_TextViewStatus.setVisibility(View.GONE);
        m_GLSurfaceView.setVisibility(View.VISIBLE);
        m_GLSurfaceView.requestRender();
    }

    /**
     * Ends the session and returns to SAActivityConnect, which shows title and message when both
     * are set.
     */
    void MvcViewConnectSetActive(String title, String message) {
        // Ignored during SAFstm.Initialize and once a first call has finished the activity, so the
        // result is set only once.
        if (!m_IsFstmInitialized || isFinishing())
            return;

        Intent result = new Intent();
        result.putExtra(SAActivityConnect.EXTRA_MESSAGE, title);
        result.putExtra(SAActivityConnect.EXTRA_MESSAGE2, message);
        setResult(RESULT_OK, result);
        // finish does not end this method, so the handler is unregistered right after it.
        finish();
        // the session is over: late server events are dropped
        m_MessageHandler.Unregister();
    }

    /**
     * Immersive fullscreen: system bars hidden, shown for a while by a swipe.
     */
    void MvcViewFullscreenSetActive(boolean bFullscreen) {
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController == null)
            return;

        if (bFullscreen) {
            insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            // Leaving fullscreen shows the bars; the swipe behavior set before stays in place.
            insetsController.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    // =======================================================================
    // State machine
    // =======================================================================
    private void FstmEventProcess(SA_FSTM_EVENT event, Object paramEventSpecific) {
        // Events before m_Fstm exists or after finish are dropped; each event gets fresh
        // parameters with the activity and the client.
        if (m_Fstm == null || isFinishing())
            return;
        m_Fstm.ProcessEvent(event, new SAFstmEventParameters(this, m_NetClient, paramEventSpecific));
    }

    /**
     * For events raised while the state machine is busy (state change callback, other threads):
     * they are handled after the current one, as the server events are.
     */
    private void FstmEventPost(SA_FSTM_EVENT event, Object paramEventSpecific) {
        // The event goes as its ordinal in arg1 and its parameter as obj, with arg2 set to 0.
        m_MessageHandler.sendMessage(m_MessageHandler.obtainMessage(
                SAMessageHandlerActivityDisplay.SA_UI_HANDLER_MESSAGE_TYPE_FSTM, event.ordinal(), 0, paramEventSpecific));
    }

    private void PrivateOnFstmStateChanged(SA_FSTM_STATE fromState, SA_FSTM_STATE toState, SA_FSTM_EVENT event) {
        final boolean bWasReconnecting = (SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN == fromState)
                || (SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER == fromState);
        final boolean bIsReconnecting = (SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN == toState)
                || (SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER == toState);

        // One timeout for the whole reconnect, moves between 03 and 04 included; 0 means no limit.
        if (bIsReconnecting && !bWasReconnecting) {
            // For example, a move from CONNECTED_DISPLAY_ON to RECONNECTING_SERVER with a
            // reconnect timeout of 30 starts a 30000 ms timer. A later move to RECONNECTING_WLAN
            // keeps it running, and reaching any other state removes it.
            int timeoutSeconds = (SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_AUTO_CONNECT_SERVER == event)
                    ? m_Settings.getTimeOutAutoConnect() : m_Settings.getTimeOutReConnect();
            // Removed before posting, so at most one timer is pending.
            m_TimerHandler.removeCallbacks(m_TimerRunnable);
            if (timeoutSeconds > 0)
                m_TimerHandler.postDelayed(m_TimerRunnable, timeoutSeconds * 1000L);
        } else if (!bIsReconnecting) {
            m_TimerHandler.removeCallbacks(m_TimerRunnable);
        }

        // Disconnected ends the session (the failure text stays until the user leaves): late server
        // events, such as the failure of an attempt still under way, must not start it again.
        if (SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED == toState)
            m_MessageHandler.Unregister();

        // state 03 waits for the WLAN; when it is already back, it is reported at once
        if (SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN == toState && m_IsWlanConnected)
            FstmEventPost(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTED, null);

        // a display just shown gets the device's rotation and fullscreen
        if (SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON == toState && SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN != fromState) {
            // Sent only when rotation is followed; a device held in portrait, for example, sends 2
            // as soon as the display shows.
            if (m_OrientationListener != null)
                FstmEventPost(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_DISPLAY_ORIENTATION_CHANGED, m_CurrentOrientation);
            // The move from fullscreen into DISPLAY_ON is excluded above, so fullscreen is not
            // switched on again right after it was dropped.
            if (!m_IsAppInBackground && !isInMultiWindowMode())
                FstmEventPost(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_FULLSCREEN_ON, null);
        }
    }

    // =======================================================================
    // Device events
    // =======================================================================
    private boolean PrivateOnTouch(View view, MotionEvent event) {
        // While the app is in the background only a cancel passes, so a gesture cut off by leaving
        // still ends; every other event is swallowed.
        if (m_IsAppInBackground && MotionEvent.ACTION_CANCEL != event.getActionMasked())
            return true;

        // Built with the current orientation and the view's size before choosing between pen and
        // touch.
        SAMotionEvent motionEvent = new SAMotionEvent(event, m_CurrentOrientation, view.getWidth(), view.getHeight());
        motionEvent.Initialize();

        // getToolType(0) looks at the first pointer only; a third-party pen counts while it
        // reports being on the screen.
        final boolean bPen = (m_IsKtmStylusEnabled && MotionEvent.TOOL_TYPE_STYLUS == event.getToolType(0))
                || (m_IsKtmSonarpenEnabled && m_PenThirdParty.IsThirdPartyPenOnScreen());
        if (bPen) {
            if (m_DisplaySession.IsServerFeaturePenAvailable()) {
                PrivateOnPenButton(event);
                FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_PEN, m_InputPen.CreatePenPacket(motionEvent));
                return true;
            }
            // the pen then works as a finger
            m_DisplaySession.ShowDialogServerFeaturePenNotAvailable(this);
        }

        // Reached by finger input and by a pen the server cannot take; a null packet means there
        // is nothing to send.
        ByteBuffer packet = m_InputTouch.CreateTouchPacket(motionEvent);
        if (packet != null)
            FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_TOUCH, packet);
        // Always true, even when nothing was sent, so the view keeps getting the rest of each
        // gesture.
        return true;
    }

    /**
     * The stylus button goes out as the third-party pen's button does (a mouse button packet), on
     * each change, touching or hovering.
     */
    private boolean PrivateOnPenButton(MotionEvent event) {
        // Returning false lets the view handle events that are not stylus events for a pen-capable
        // server.
        if (!m_IsKtmStylusEnabled || MotionEvent.TOOL_TYPE_STYLUS != event.getToolType(0)
                || !m_DisplaySession.IsServerFeaturePenAvailable())
            return false;

        // For example, a button state of 0x20 (BUTTON_STYLUS_PRIMARY) reads as down and 0 as up.
        final boolean bButtonDown = (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;
        if (bButtonDown != m_IsPenButtonDown) {
            m_IsPenButtonDown = bButtonDown;
            FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_MOUSE, m_InputPen.CreateSonarPenButtonPacket(bButtonDown));
        }
        // True even when nothing changed, so the hover event counts as handled.
        return true;
    }

    /**
     * Audio on or off, kept for the next sessions; a connected session opens or closes its audio
     * connection at once.
     */
    private void PrivateAudioSet(boolean bEnable) {
        final SA_FSTM_STATE state = m_Fstm.GetCurrentState();
        final boolean bConnected = SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF == state
                || SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON == state
                || SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN == state;

        // Saved first, so the choice holds even when the session is not connected.
        m_Settings.setAudioStateInSession(bEnable);
        // The audio disconnect goes out while audio is still marked on; only then is it switched
        // off.
        if (!bEnable && bConnected && m_NetClient.AudioEnableGet())
            m_NetClient.TransmitDisconnectAudio();
        m_NetClient.AudioEnableSet(bEnable);
        // For example, turning audio on in CONNECTED_DISPLAY_ON connects audio to the server's
        // address at once; in a reconnecting state only the flag is set.
        if (bEnable && bConnected)
            m_NetClient.AudioConnect(m_NetClient.IpAddressRemoteGet());
    }

    /**
     * The screen stays in landscape; the device's position turns the image instead. angle is the
     * device's clockwise turn from its natural position, which is portrait on most phones.
     */
    private void PrivateOnDeviceOrientationChanged(int angle) {
        if (OrientationEventListener.ORIENTATION_UNKNOWN == angle)
            return;

        // With setting 1 (natural portrait), angle 0 gives 90; with setting 0, angle 355 stays
        // 355.
        final int angleFromLandscape = (angle + (1 == m_Settings.getInitialDeviceOrientation() ? 90 : 0)) % 360;
        // Worked: 355 gives quarter round(3.94) = 4, 5 degrees off, so it counts. 45 gives quarter
        // 1 but is 45 off, so it is ignored. 300 with setting 1 gives 30, exactly at the limit,
        // and counts as quarter 0.
        final int quarter = Math.round(angleFromLandscape / 90.0f);
        // only clear positions count, so the image does not flip back and forth in between
        if (Math.abs(angleFromLandscape - quarter * 90) > 30)
            return;

        // Quarters 0 and 4 both give 1 (landscape), 1 gives 2, 2 gives 3 and 3 gives 4.
        final int orientation = quarter % 4 + 1;
        // An unchanged position sends nothing, so small shakes within one position cause no
        // events.
        if (orientation == m_CurrentOrientation)
            return;

        m_CurrentOrientation = orientation;
        FstmEventProcess(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_DISPLAY_ORIENTATION_CHANGED, orientation);
    }

    private void PrivateWlanMonitorStart() {
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        // Without a connectivity service there is no monitor, and m_IsWlanConnected stays false.
        if (connectivityManager == null)
            return;

        // runs on a system thread, the state machine gets the change through the message queue
        m_WlanNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Only the change from no networks to some is reported: a second WLAN network is
                // added to the set and the method returns.
                synchronized (m_WlanNetworks) {
                    m_WlanNetworks.add(network);
                    if (m_IsWlanConnected)
                        return;
                    m_IsWlanConnected = true;
                }
                // Posted outside the lock; FstmEventPost only queues a message.
                FstmEventPost(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTED, null);
            }

            @Override
            public void onLost(Network network) {
                synchronized (m_WlanNetworks) {
                    m_WlanNetworks.remove(network);
                    // For example, with two networks and one lost, the set still holds one, so
                    // nothing is reported; losing the last posts the disconnect.
                    if (!m_IsWlanConnected || !m_WlanNetworks.isEmpty())
                        return;
                    m_IsWlanConnected = false;
                }
                FstmEventPost(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_DISCONNECTED, null);
            }
        };

        try {
            // Only networks with the Wi-Fi transport are watched; other links, such as mobile
            // data, are not reported.
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), m_WlanNetworkCallback);
        } catch (RuntimeException e) {
            Log.e(TAG, "WLAN monitor not available: " + e);
            // Null tells PrivateWlanMonitorStop there is nothing to unregister.
            m_WlanNetworkCallback = null;
        }
    }

    private void PrivateWlanMonitorStop() {
        if (m_WlanNetworkCallback == null)
            return;

        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        try {
            if (connectivityManager != null)
                connectivityManager.unregisterNetworkCallback(m_WlanNetworkCallback);
        } catch (RuntimeException e) {
            Log.e(TAG, "WLAN monitor stop failed: " + e);
        }
        // Cleared so that a second stop does nothing.
        m_WlanNetworkCallback = null;
    }
}
