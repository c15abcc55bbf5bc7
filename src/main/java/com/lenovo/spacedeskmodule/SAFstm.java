/*
 * Runs a table-driven state machine for a client's link to a server, its Wi-Fi hotspot and its
 * display mode. Ten states each carry a status label, an optional entry action and one handler per
 * event. Callers build it with a change listener, call Initialize to enter the disconnected state,
 * then feed events through ProcessEvent. ProcessEvent takes the next state from the current
 * state's handler for the event. Only when that state differs does it run the new state's entry
 * action and then tell the listener, while GetCurrentState and GetStatusIndicatorText serve
 * readers such as a status display.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

/**
 * Holds the state table built in the constructor, the current state and a listener. Between
 * ProcessEvent calls, m_CurrentState is the only record of what has happened, since no event
 * history is kept.
 */
public class SAFstm {

    /**
     * Receives onFstmStateChanged after each real transition. ProcessEvent dereferences it without
     * a null check, so it must be non-null whenever an event can change the state.
     * SetFstChangeInfo may swap it, and the swap takes effect from the next transition.
     */
    private ISAFstmStateChangeInfo m_IFstmStateChangeInfo;
    /**
     * The field initializer already sets DISCONNECTED, so GetCurrentState answers DISCONNECTED
     * before Initialize runs, though no entry action has fired yet. The value is used as an index
     * into m_States, so it must stay one of the ten real states.
     */
    private SA_FSTM_STATE m_CurrentState = SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED;
    /**
     * Holds one SAFstmState per real state, stored at that state's ordinal. The constructor must
     * list them in exactly the SA_FSTM_STATE declaration order, or each lookup lands on the wrong
     * state. The array has ten entries, so SA_FSTM_STATE_MAX has no slot.
     */
    private final SAFstmState[] m_States;


    /**
     * These are the machine's inputs. The 23 constants before SA_FSTM_EVENT_MAX match the 23
     * handler rows of each state table one for one and in order. Adding, removing or reordering a
     * constant therefore means editing all ten tables in the constructor and the chain in
     * PrivateTraceEvent.
     */
    public enum SA_FSTM_EVENT {
        /**
         * Requests from the user menu, ordinals 0 to 4. In the disconnected state, the first two
         * go toward the connecting-server and reconnecting-server states respectively.
         */
        SA_FSTM_EVENT_MENU_CONNECT_SERVER,
        SA_FSTM_EVENT_MENU_AUTO_CONNECT_SERVER,
        SA_FSTM_EVENT_MENU_CONNECT_WIFI_HOTSPOT,
        SA_FSTM_EVENT_MENU_DISCONNECT_SERVER,
        SA_FSTM_EVENT_MENU_DISCONNECT_WIFI_HOTSPOT,


        /**
         * Reports about the server side, ordinals 5 to 10. The two disconnect events differ in
         * whether the client should come back: in states 05, 06 and 09 the reconnect-on variant
         * targets RECONNECTING_SERVER, while the reconnect-off variant targets DISCONNECTED.
         */
        SA_FSTM_EVENT_SERVER_CONNECTED,
        SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_ON,
        SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_OFF,
        SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_ON,
        SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_OFF,
        SA_FSTM_EVENT_SERVER_POWER_SUSPEND,

        /**
         * Reports from the client device itself, ordinals 11 to 21. They cover hotspot link
         * progress, four kinds of user input, orientation changes and fullscreen toggles.
         */
        SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTION_STARTED,
        SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTION_FAILED,
        SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTED,
        SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_DISCONNECTED,
        SA_FSTM_EVENT_CLIENT_INPUT_MOUSE,
        SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD,
        SA_FSTM_EVENT_CLIENT_INPUT_TOUCH,
        SA_FSTM_EVENT_CLIENT_INPUT_PEN,
        SA_FSTM_EVENT_CLIENT_DISPLAY_ORIENTATION_CHANGED,
        SA_FSTM_EVENT_CLIENT_FULLSCREEN_ON,
        SA_FSTM_EVENT_CLIENT_FULLSCREEN_OFF,


        /**
         * Ordinal 22, the last row of every table. States 03 and 04 give it dedicated handlers: 03
         * is built to stay in RECONNECTING_WLAN, and 04 is built to fall back to DISCONNECTED.
         */
        SA_FSTM_EVENT_TIMER,
        /**
         * A count marker with no row in any table. Initialize passes it as the cause of the first
         * entry action because no real event triggered that entry, and PrivateTraceEvent has no
         * branch for it.
         */
        SA_FSTM_EVENT_MAX,
    }

    /**
     * The ten states, numbered 00 to 09 in the constructor's comments. The ordinal is the index
     * into m_States, so this order and the table order must change together. In the notes below, a
     * handler's target is the state it is built with in the constructor's table.
     */
    public enum SA_FSTM_STATE {
        /**
         * The start state that Initialize forces. Its table targets CONNECTING_SERVER on a menu
         * connect (0) and RECONNECTING_SERVER on auto-connect (1) or on a reconnect-on server
         * disconnect (6). It targets CONNECTING_WLAN on hotspot connection started (11).
         */
        SA_FSTM_STATE_DISCONNECTED,
        /**
         * State 01, entered from 00 on hotspot connection started. Here the hotspot failed,
         * hotspot connected and hotspot disconnected rows (12, 13, 14) and both server disconnect
         * rows all target DISCONNECTED.
         */
        SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN,
        /**
         * State 02, entered from 00 by a menu connect. It has no entry action. Server connected
         * (5) targets CONNECTED_DISPLAY_OFF, and either server disconnect targets DISCONNECTED.
         */
        SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER,
        /**
         * State 03, entered from 04 when the hotspot drops and from 08 on a reconnect-on server
         * disconnect. Hotspot connected (13) targets RECONNECTING_SERVER, and a menu server
         * disconnect targets DISCONNECTED directly, not DISCONNECTING_SERVER.
         */
        SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN,
        /**
         * State 04. It is reached from 00 by auto-connect, from 03 once the hotspot is back, and
         * from 05, 06 and 09 on a reconnect-on disconnect or a server power suspend. Server
         * connected targets 05, the timer targets 00, a menu disconnect targets 07 and a hotspot
         * drop targets 03.
         */
        SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER,
        /**
         * State 05, entered when the server connects from 02 or 04, or on display visibility off
         * from 06 or 09. Visibility on (8) targets DISPLAY_ON, and a menu hotspot disconnect (4)
         * targets CONNECTION_LOST_WLAN.
         */
        SA_FSTM_STATE_CONNECTED_DISPLAY_OFF,
        /**
         * State 06, entered from 05 on visibility on and from 09 on fullscreen off. It has no
         * entry action. Fullscreen on (20) targets CONNECTED_FULLSCREEN, and visibility off (9)
         * targets DISPLAY_OFF.
         */
        SA_FSTM_STATE_CONNECTED_DISPLAY_ON,
        /**
         * State 07, the target of a menu disconnect in states 04, 05, 06 and 09. Either server
         * disconnect event (6 or 7) targets DISCONNECTED, and every other row targets this state.
         */
        SA_FSTM_STATE_DISCONNECTING_SERVER,
        /**
         * State 08, reached from the connected states when the hotspot link drops, or from
         * DISPLAY_OFF on a menu hotspot disconnect. It has no entry action. From here a
         * reconnect-on server disconnect targets RECONNECTING_WLAN rather than
         * RECONNECTING_SERVER.
         */
        SA_FSTM_STATE_CONNECTION_LOST_WLAN,
        /**
         * It is declared after CONNECTION_LOST_WLAN, so it is state 09 and sits last in m_States,
         * even though it is entered from state 06.
         */
        SA_FSTM_STATE_CONNECTED_FULLSCREEN,
        /**
         * A count marker with no table entry. It must never become the current state or be passed
         * to GetStatusIndicatorText, because its ordinal is 10 and m_States holds only indices 0
         * to 9.
         */
        SA_FSTM_STATE_MAX,
    }

    /**
     * Callback for observers of the machine's transitions.
     */
    public interface ISAFstmStateChangeInfo {
        /**
         * Receives the state left, the state entered and the event that caused the change.
         * ProcessEvent calls it only when the two states differ, after the new state's entry
         * action has run.
         */
        void onFstmStateChanged(SA_FSTM_STATE fromState, SA_FSTM_STATE toState, SA_FSTM_EVENT event);
    }

    /**
     * Stores the listener and builds the whole transition table. Nothing here runs an entry action
     * or calls the listener, so the first entry action waits for Initialize. A handler class named
     * for several states is instantiated separately per state with its own target. For example,
     * State0304050609_OnMenuDisconnect targets DISCONNECTED in state 03 but DISCONNECTING_SERVER
     * in 04, 05 and 06. State 09 uses its own State09 classes for menu disconnect, server
     * disconnects, power suspend and hotspot loss.
     */
    public SAFstm(ISAFstmStateChangeInfo stateChangeInfo) {
        // Stored as given. A null here causes no error until an event actually changes the state.
        m_IFstmStateChangeInfo = stateChangeInfo;
        // Each SAFstmState gets a status label, an entry action or null (states 02, 06 and 08 pass
        // null), and 23 handlers in SA_FSTM_EVENT order. Plain SAFstmEventHandler rows carry just
        // a target, mostly the owning state, while named subclasses add their own work. Reading a
        // row: in state 00, position 0 (MENU_CONNECT_SERVER) targets UNCONNECTED_CONNECTING_SERVER
        // and position 11 (WIFI_HOTSPOT_CONNECTION_STARTED) targets UNCONNECTED_CONNECTING_WLAN.
        // The blank lines inside a table do not mark the same event boundary in every state.
        m_States = new SAFstmState[]{
//      State 00 Disconnected
                new SAFstmState("Disconnected ",
                        new SAFstmEvent_State00_OnStateEntry(),
                        new SAFstmEventHandler[]{
                                new SAFstmEvent_State00_OnMenuConnectServer(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEvent_State00_OnMenuAutoConnectServer(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEvent_State00_OnMenuConnectWifiHotspot(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEvent_State00_OnMenuDisconnectWifiHotspot(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),

                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEvent_State0001_OnClientWiFiHotspotConnectionFailed(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEvent_State00_OnClientWiFiHotspotConnected(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEvent_State00_OnClientWiFiHotspotDisconnected(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED)}),
//      State 01 Unconnected - Connecting WLAN
                new SAFstmState("Connecting WiFi... ",
                        new SAFstmEvent_State01_OnStateEntry(),
                        new SAFstmEventHandler[]{
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),

                                new SAFstmEvent_State0001_OnClientWiFiHotspotConnectionFailed(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEvent_State01_OnClientWiFiHotspotConnected(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN)}),

//      State 02 Unconnected - Connecting Server
                new SAFstmState("Connecting Server... ",
                        null,
                        new SAFstmEventHandler[]{
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEvent_State0204_OnServerConnected(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),

                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER)}),

//      State 03 Unconnected - Reconnecting WLAN
                new SAFstmState("Reconnecting WiFi... ",
                        new SAFstmEvent_State03_OnStateEntry(),
                        new SAFstmEventHandler[]{
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEvent_State0304050609_OnMenuDisconnect(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),

                                new SAFstmEvent_State03_OnClientWiFiHotspotConnected(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEvent_State0304_OnClientWiFiHotspotDisconnected(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),

                                new SAFstmEvent_State03_OnTimer(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN)}),
//      State 04 Unconnected - Reconnecting Server
                new SAFstmState("Reconnecting Server... ", new SAFstmEvent_State04_OnStateEntry(),
                        new SAFstmEventHandler[]{
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEvent_State0304050609_OnMenuDisconnect(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEvent_State0204_OnServerConnected(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEvent_State04_OnServerDisconnected(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEvent_State04_OnServerDisconnected(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),

                                new SAFstmEvent_State0304_OnClientWiFiHotspotDisconnected(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),

                                new SAFstmEvent_State04_OnTimer(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED)}),

//      State 05 Connected - Display OFF
                new SAFstmState("Connected - Display OFF", new SAFstmEvent_State05_OnStateEntry(),
                        new SAFstmEventHandler[]{
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEvent_State0304050609_OnMenuDisconnect(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEvent_State050609_OnServerDisconnectedReconnectOn(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEvent_State050609_OnServerDisconnectedReconnectOff(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEvent_State05_OnServerDisplayVisibilityOn(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEvent_State050609_OnServerPowerSuspend(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),

                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEvent_State050609_OnClientWiFiHotspotDisconnected(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEvent_State050609_OnClientInputMouse(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEvent_State050609_OnClientInputKeyboard(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEvent_State050609_OnClientInputTouch(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEvent_State050609_OnClientInputPen(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF)}),
//      State 06 Connected - Display ON
                new SAFstmState("Connected - Display ON", null,
                        new SAFstmEventHandler[]{
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEvent_State0304050609_OnMenuDisconnect(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEvent_State050609_OnServerDisconnectedReconnectOn(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEvent_State050609_OnServerDisconnectedReconnectOff(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEvent_State050609_OnServerPowerSuspend(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),

                                new SAFstmEvent_State050609_OnClientWiFiHotspotDisconnected(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEvent_State050609_OnClientInputMouse(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEvent_State050609_OnClientInputKeyboard(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEvent_State050609_OnClientInputTouch(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEvent_State050609_OnClientInputPen(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEvent_State0609_OnClientDisplayOrientationChanged(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON)}),

//      State 07 Unconnected - Disconnecting Server
                new SAFstmState("Disconnecting... ",
                        new SAFstmEvent_State07_OnStateEntry(),
                        new SAFstmEventHandler[]{
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),

                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER)}),
//      State 08 Connection Lost - WLAN
                new SAFstmState("WiFi Connection Lost", null,
                        new SAFstmEventHandler[]{
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEvent_State08_OnServerDisconnectedReconnectOn(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),

                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN)}),
//      State 09 Connected - Fullscreen
                new SAFstmState("Connected - Fullscreen", new SAFstmEvent_State09_OnStateEntry(),
                        new SAFstmEventHandler[]{
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEvent_State09_OnMenuDisconnect(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEvent_State09_OnServerDisconnectedReconnectOn(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEvent_State09_OnServerDisconnectedReconnectOff(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEvent_State09_OnServerDisplayVisibilityOff(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF),
                                new SAFstmEvent_State09_OnServerPowerSuspend(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),

                                new SAFstmEvent_State09_OnClientWiFiHotspotDisconnected(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN),
                                new SAFstmEvent_State050609_OnClientInputMouse(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEvent_State050609_OnClientInputKeyboard(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEvent_State050609_OnClientInputTouch(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEvent_State050609_OnClientInputPen(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEvent_State0609_OnClientDisplayOrientationChanged(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN),
                                new SAFstmEvent_State09_OnClientFullscreenOff(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON),
                                new SAFstmEventHandler(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN)})
        };
    }

    /**
     * Puts the machine in DISCONNECTED and runs that state's entry action, with DISCONNECTED as
     * the previous state and SA_FSTM_EVENT_MAX as the cause. It neither logs nor calls the
     * listener, so observers learn the starting state only through GetCurrentState. Calling it
     * again later forces the machine back to DISCONNECTED without running anything for the state
     * being left.
     */
    void Initialize(SAFstmEventParameters evPar) {
        // Set before the entry action runs, so that action already sees DISCONNECTED through
        // GetCurrentState.
        m_CurrentState = SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED;
        m_States[m_CurrentState.ordinal()].ProcessStateEntry(evPar, m_CurrentState, SA_FSTM_EVENT.SA_FSTM_EVENT_MAX);
    }

    /**
     * Processes one event against the current state's table, and the state the handler returns
     * becomes the next state. A returned state equal to the current one counts as no transition,
     * so neither the entry action nor the listener runs. Example: in CONNECTED_DISPLAY_ON (06),
     * SERVER_DISPLAY_VISIBILITY_OFF hits a plain handler targeting CONNECTED_DISPLAY_OFF. If that
     * is returned, state 05's entry action runs with 06 as the previous state, then the listener
     * gets (06, 05, VISIBILITY_OFF).
     */
    void ProcessEvent(SA_FSTM_EVENT ev, SAFstmEventParameters evPar) {
        // Logged before the handler runs, so a handler that throws still leaves its event in the
        // log.
        Log.d("SA_FSTM", "Event:" + PrivateTraceEvent(ev));
        // Saved because m_CurrentState is overwritten below, while the entry action and the
        // listener still need the state being left.
        SA_FSTM_STATE oldState = m_CurrentState;
        // evPar passes through to the handler unread by this class, and the same object later
        // reaches the entry action.
        SA_FSTM_STATE stateReturned = m_States[m_CurrentState.ordinal()].ProcessEvent(ev, evPar);
        // m_CurrentState still holds the old state here, so the line reads old ==>> new. It is
        // printed even when the two states are equal.
        Log.d("SA_FSTM", "State:" + PrivateTraceState(m_CurrentState) + "==>>" + PrivateTraceState(stateReturned));
        // Committed before the entry action and the listener run, so both see the new state
        // through GetCurrentState. An entry action that called ProcessEvent again would start from
        // this new state.
        m_CurrentState = stateReturned;
        // Compares enum constants by identity. A self-transition skips both the entry action and
        // the notification, so a state is never re-entered through a handler that returns the
        // state it is already in.
        if (oldState != stateReturned) {
            // The entry action receives the previous state and the triggering event as well as
            // evPar. One entry handler can therefore behave differently depending on how its state
            // was reached.
            m_States[m_CurrentState.ordinal()].ProcessStateEntry(evPar, oldState, ev);
            // Called after the entry action, so the listener sees any effects that action had. It
            // reads m_CurrentState rather than stateReturned, so if the entry action re-entered
            // ProcessEvent, the listener reports the later state. m_IFstmStateChangeInfo must be
            // non-null here.
            m_IFstmStateChangeInfo.onFstmStateChanged(oldState, m_CurrentState, ev);
        }
    }

    /**
     * Returns the stored state. Before Initialize it already returns DISCONNECTED from the field
     * initializer.
     */
    public SA_FSTM_STATE GetCurrentState() {
        return m_CurrentState;
    }

    /**
     * Replaces the listener for all later transitions. Passing null is accepted here but makes the
     * next state change in ProcessEvent throw a NullPointerException.
     */
    public void SetFstChangeInfo(ISAFstmStateChangeInfo stateChangeInfo)
    {
        m_IFstmStateChangeInfo = stateChangeInfo;
    }

    /**
     * Returns the status text that the given state's SAFstmState reports, which was built from
     * labels such as "Connected - Display OFF" for CONNECTED_DISPLAY_OFF. Some labels carry a
     * trailing space. The argument need not be the current state, but it must be one of the ten
     * real states, since SA_FSTM_STATE_MAX would index past m_States.
     */
    String GetStatusIndicatorText(SA_FSTM_STATE state) {
        return m_States[state.ordinal()].GetStatusIndicatorText();
    }

    /**
     * Maps a state to its constant name for the debug log by testing each constant in declaration
     * order. For the ten real states the strings equal the constant names. SA_FSTM_STATE_MAX and
     * null fall through to the invalid text. A newly added state needs its own branch here, or it
     * will be logged as invalid.
     */
    private String PrivateTraceState(SA_FSTM_STATE stateToTrace) {
        String s;
        // Uses identity checks instead of a switch, so a null argument reaches the final else
        // instead of throwing as a switch on a null enum would.
        if (SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED == stateToTrace)
            s = "SA_FSTM_STATE_DISCONNECTED";
        else if (SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN == stateToTrace)
            s = "SA_FSTM_STATE_UNCONNECTED_CONNECTING_WLAN";
        else if (SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER == stateToTrace)
            s = "SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER";
        else if (SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN == stateToTrace)
            s = "SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN";
        else if (SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER == stateToTrace)
            s = "SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER";
        else if (SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF == stateToTrace)
            s = "SA_FSTM_STATE_CONNECTED_DISPLAY_OFF";
        else if (SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON == stateToTrace)
            s = "SA_FSTM_STATE_CONNECTED_DISPLAY_ON";
        else if (SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER == stateToTrace)
            s = "SA_FSTM_STATE_DISCONNECTING_SERVER";
        else if (SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN == stateToTrace)
            s = "SA_FSTM_STATE_CONNECTION_LOST_WLAN";
        else if (SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN == stateToTrace)
            s = "SA_FSTM_STATE_CONNECTED_FULLSCREEN";
        else
            s = "SA_FSTM_STATE_ invalid";
        // Every branch of the chain assigns s once, so it is set by the time it is returned.
        return s;
    }

    /**
     * Uses the same scheme for events, with one branch per constant before SA_FSTM_EVENT_MAX, 23
     * in all. SA_FSTM_EVENT_MAX and null fall to the invalid text, as would any event added to the
     * enum without a branch here.
     */
    private String PrivateTraceEvent(SA_FSTM_EVENT evToTrace) {
        String s;
        // Follows the enum order for readability only. Each constant matches exactly one branch,
        // so reordering the tests would not change any result.
        if (SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_CONNECT_SERVER == evToTrace)
            s = "SA_FSTM_EVENT_MENU_CONNECT_SERVER";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_AUTO_CONNECT_SERVER == evToTrace)
            s = "SA_FSTM_EVENT_MENU_AUTO_CONNECT_SERVER";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_CONNECT_WIFI_HOTSPOT == evToTrace)
            s = "SA_FSTM_EVENT_MENU_CONNECT_WIFI_HOTSPOT";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_DISCONNECT_SERVER == evToTrace)
            s = "SA_FSTM_EVENT_MENU_DISCONNECT_SERVER";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_DISCONNECT_WIFI_HOTSPOT == evToTrace)
            s = "SA_FSTM_EVENT_MENU_DISCONNECT_WIFI_HOTSPOT";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_CONNECTED == evToTrace)
            s = "SA_FSTM_EVENT_SERVER_CONNECTED";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_ON == evToTrace)
            s = "SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_ON";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_OFF == evToTrace)
            s = "SA_FSTM_EVENT_SERVER_DISCONNECTED_RECONNECT_OFF";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_ON == evToTrace)
            s = "SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_ON";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_OFF == evToTrace)
            s = "SA_FSTM_EVENT_SERVER_DISPLAY_VISIBILITY_OFF";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_SERVER_POWER_SUSPEND == evToTrace)
            s = "SA_FSTM_EVENT_SERVER_POWER_SUSPEND";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTION_STARTED == evToTrace)
            s = "SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTION_STARTED";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTION_FAILED == evToTrace)
            s = "SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTION_FAILED";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTED == evToTrace)
            s = "SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_CONNECTED";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_DISCONNECTED == evToTrace)
            s = "SA_FSTM_EVENT_CLIENT_WIFI_HOTSPOT_DISCONNECTED";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_MOUSE == evToTrace)
            s = "SA_FSTM_EVENT_CLIENT_INPUT_MOUSE";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD == evToTrace)
            s = "SA_FSTM_EVENT_CLIENT_INPUT_KEYBOARD";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_TOUCH == evToTrace)
            s = "SA_FSTM_EVENT_CLIENT_INPUT_TOUCH";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_INPUT_PEN == evToTrace)
            s = "SA_FSTM_EVENT_CLIENT_INPUT_PEN";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_DISPLAY_ORIENTATION_CHANGED == evToTrace)
            s = "SA_FSTM_EVENT_CLIENT_DISPLAY_ORIENTATION_CHANGED";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_FULLSCREEN_ON == evToTrace)
            s = "SA_FSTM_EVENT_CLIENT_FULLSCREEN_ON";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_CLIENT_FULLSCREEN_OFF == evToTrace)
            s = "SA_FSTM_EVENT_CLIENT_FULLSCREEN_OFF";
        else if (SA_FSTM_EVENT.SA_FSTM_EVENT_TIMER == evToTrace)
            s = "SA_FSTM_EVENT_TIMER";
        else
            s = "SA_FSTM_EVENT_ invalid";
        // Yields one of 24 fixed strings: the 23 event names or the invalid text.
        return s;
    }

}
