/*
 * Drives SAFstm through whole sessions with a fake screen and a fake network client that only
 * append to one shared log. The transition listener adds entries to the same log as from-ordinal
 * and to-ordinal. Each test compares the log with an expected sequence, so the order of handler
 * calls, entry actions and listener calls is what is asserted. Initialize must run before any
 * event, and it already logs a disconnect and a return to the list.
 */
package com.lenovo.spacedeskmodule;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_EVENT;
import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * SAFstm's table: per event the state's handler, on a change the new state's entry, then the
 * listener. The session screen and the client are the state machine's view of them: they note
 * what they are asked to do, and the client connects nowhere.
 */
@RunWith(RobolectricTestRunner.class)
public class SAFstmTest {

    /**
     * Entries from Screen, Client and the transition listener interleave here in the order the
     * state machine calls them.
     */
    private final List<String> mLog = new ArrayList<>();
    private final Screen mScreen = new Screen();
    private final Client mClient = new Client();
    /**
     * The listener writes state ordinals, so "0>2" names states by their position in
     * SA_FSTM_STATE; reordering that enum changes every expected list.
     */
    private final SAFstm mFstm = new SAFstm((from, to, event) -> mLog.add(from.ordinal() + ">" + to.ordinal()));

    /**
     * Overrides the view hooks the state machine calls, so that nothing is drawn. The constructor
     * attaches the Robolectric application as base context before the model's surface view is
     * built with this screen.
     */
    private class Screen extends SAActivityDisplay {
        private final SAMvcModel mModel;

        Screen() {
            attachBaseContext(RuntimeEnvironment.getApplication());
            mModel = new SAMvcModel(null, null, new SAGLSurfaceView(this, Bitmap.Config.RGB_565));
        }

        @Override SAFstm GetFstm() { return mFstm; }
        @Override SAMvcModel MvcModelGet() { return mModel; }
        /**
         * The text is trimmed before logging, so expected entries carry no surrounding whitespace.
         */
        @Override void MvcViewTextSetActive(String text) { mLog.add("text " + text.trim()); }
        @Override void MvcViewDisplaySetActive() { mLog.add("display"); }
        @Override void MvcViewFullscreenSetActive(boolean on) { mLog.add("fullscreen " + on); }
        /**
         * Only the title is logged: it is empty after Initialize and "Disconnected" after a
         * finished disconnect.
         */
        @Override void MvcViewConnectSetActive(String title, String message) { mLog.add("back to the list: " + title); }
    }

    /**
     * Passes nulls to SANetClient and overrides every network call the state machine makes, so
     * nothing is connected. Transmit logs the packet's remaining bytes, which is 128 for the touch
     * buffer.
     */
    private class Client extends SANetClient {
        Client() { super(null, null); }

        @Override void Connect(String ip) { mLog.add("connect " + ip); }
        @Override boolean Start(boolean reconnect) { mLog.add("start"); return true; }
        @Override void Disconnect(boolean reconnect) { mLog.add("disconnect, reconnect " + reconnect); }
        @Override void TransmitDisconnect() { mLog.add("send disconnect"); }
        @Override boolean Transmit(ByteBuffer packet) { mLog.add("send " + packet.remaining()); return true; }
        /**
         * Returns the same address the tests connect to, so texts built from the remote address
         * match the expected ones.
         */
        @Override String IpAddressRemoteGet() { return "192.0.2.10"; }
    }

    /**
     * Every event carries the same screen and client, plus the event's own parameter: an address,
     * a packet or null.
     */
    private void event(SA_FSTM_EVENT event, Object parameter) {
        mFstm.ProcessEvent(event, new SAFstmEventParameters(mScreen, mClient, parameter));
    }

    @Test
    public void aSessionIsConnectedShownMadeFullscreenAndDisconnected() {
        mFstm.Initialize(new SAFstmEventParameters(mScreen, mClient, null));
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_CONNECT_SERVER, "192.0.2.10");
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_CONNECTED, null);
        // A second connect request while connected; the expected list has no entry for it, so the
        // connected state ignores it.
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_CONNECT_SERVER, "192.0.2.10");
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_ON, null);
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_TOUCH, ByteBuffer.allocate(128));
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_FULLSCREEN_ON, null);
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_FULLSCREEN_OFF, null);
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_DISCONNECT_SERVER, null);
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_OFF, null);
        // Reading the list: Initialize disconnects and shows the list; connect goes 0 to 2; server
        // connected goes 2 to 5 with the display off; visibility on goes 5 to 6; touch only
        // transmits; fullscreen goes 6 to 9 and back; menu disconnect sends a disconnect and goes
        // to 7; the server's disconnect returns to 0.
        assertEquals(List.of(
                "disconnect, reconnect true", "back to the list: ",
                "connect 192.0.2.10", "text Connecting...", "0>2",
                "start", "text Connected - Display OFF", "2>5",
                "display", "5>6",
                "send 128",
                "fullscreen true", "6>9",
                "fullscreen false", "9>6",
                "send disconnect", "text Disconnecting...", "6>7",
                "disconnect, reconnect true", "back to the list: Disconnected", "7>0"), mLog);
        assertEquals(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED, mFstm.GetCurrentState());
    }

    @Test
    public void aLostWiFiWhileTheDisplayIsShownIsTheWiFiConnectionLost() {
        mFstm.Initialize(new SAFstmEventParameters(mScreen, mClient, null));
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_CONNECT_SERVER, "192.0.2.10");
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_CONNECTED, null);
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_ON, null);
        // Clearing here leaves only what the Wi-Fi loss causes: the single transition 6 to 8, with
        // no handler output.
        mLog.clear();
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_DISCONNECTED, null);
        assertEquals(List.of("6>8"), mLog);
        assertEquals(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN, mFstm.GetCurrentState());
    }

    @Test
    public void anAutomaticConnectionIsRetriedUntilTheTimerEndsIt() {
        mFstm.Initialize(new SAFstmEventParameters(mScreen, mClient, null));
        mLog.clear();
        // An automatic connection goes to state 4. A disconnect with reconnect on stays there and
        // connects again. The timer then gives up, disconnects without reconnect and returns to 0.
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_AUTO_CONNECT_SERVER, "192.0.2.10");
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_ON, null);
        event(SA_FSTM_EVENT.SA_FSTM_EVENT_TIMER, null);
        assertEquals(List.of(
                "connect 192.0.2.10", "text Connecting automatically to 192.0.2.10...", "0>4",
                "disconnect, reconnect true", "connect 192.0.2.10",
                "disconnect, reconnect false", "text Connection failed", "4>0"), mLog);
    }
}
