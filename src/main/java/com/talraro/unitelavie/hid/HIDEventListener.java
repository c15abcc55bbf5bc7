/*
 * Turns Android input events on the video view into HID command strings and sends each one through
 * WebRtcManager as soon as it is built. The constructor creates four nested listeners: generic
 * motion, touch, hover and keyboard. SetListener attaches them to the view. The static
 * m_PrevAxisData holds the last pointer position and is shared by all listeners. Mouse moves and
 * hover enter/exit update it, and hover button presses and the timed back click are sent at it.
 * The pointer listeners consume an event only when they produced a command, while keyboard results
 * follow the OSK and system-key rules in CustomOnKeyboardListener.
 */
package com.talraro.unitelavie.hid;

import android.util.Log;
import android.util.Pair;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.talraro.unitelavie.activity.PerformShareActivity;
import com.talraro.unitelavie.manager.WebRtcManager;
import com.talraro.unitelavie.utils.DeviceUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.webrtc.SurfaceViewRenderer;

public class HIDEventListener {

    private PerformShareActivity m_RefActivity;

    private SurfaceViewRenderer m_RefVideoView;

    private CustomOnGenericMotionListener m_OnGenericMotionListener = null;

    private CustomOnTouchListener m_OnTouchListener = null;

    private CustomOnHoverListener m_OnHoverListener = null;

    private CustomOnKeyboardListener m_OnKeyboardListener = null;

    /**
     * Last pointer position. It is static, so it is shared by every HIDEventListener instance and
     * by all nested listeners, and it is null until the first mouse, hover or X-button event.
     * Hover button presses and the no-argument back click are sent at this position rather than at
     * their own event's coordinates.
     */
    private static HIDEventAxisData m_PrevAxisData;

    /**
     * Builds all four listeners against the same activity and view; none of them receives events
     * until SetListener is called. Each listener reads the native resolution once in its
     * constructor and passes it to every HIDEventAxisData it builds.
     */
    public HIDEventListener(
            PerformShareActivity ac,
            SurfaceViewRenderer v) {

        m_RefActivity = ac;
        m_RefVideoView = v;

        m_OnGenericMotionListener = new CustomOnGenericMotionListener(m_RefActivity, m_RefVideoView);

        m_OnTouchListener = new CustomOnTouchListener(m_RefActivity, m_RefVideoView);

        m_OnHoverListener = new CustomOnHoverListener(m_RefActivity,m_RefVideoView);

        m_OnKeyboardListener = new CustomOnKeyboardListener(m_RefActivity,m_RefVideoView);
    }

    public CustomOnGenericMotionListener GetOnGenericMotionListener() {
        return m_OnGenericMotionListener;
    }

    /**
     * The constructor assigns every listener and no code here clears them, so these checks are
     * true for any constructed instance; SetListener still guards each attach with them.
     */
    public boolean IsWorkingOnGenericMotionListener() {
        return null != m_OnGenericMotionListener;
    }

    public CustomOnTouchListener GetOnTouchListener() {
        return m_OnTouchListener;
    }

    public boolean IsWorkingOnTouchListener() {
        return null != m_OnTouchListener;
    }

    public CustomOnHoverListener GetOnHoverListener() {
        return m_OnHoverListener;
    }

    public boolean IsWorkingOnHoverListener() {
        return null != m_OnHoverListener;
    }

    public CustomOnKeyboardListener GetOnKeyboardListener() { return m_OnKeyboardListener;}

    public boolean IsWorkingOnKeyboardListener() { return null != m_OnKeyboardListener;}

    /**
     * Each View setter holds a single listener, so this replaces whatever was attached before for
     * these four event kinds.
     */
    public void SetListener(){
        if(IsWorkingOnGenericMotionListener()){
            m_RefVideoView.setOnGenericMotionListener(m_OnGenericMotionListener);
        }
        if(IsWorkingOnTouchListener()){
            m_RefVideoView.setOnTouchListener(m_OnTouchListener);
        }
        if(IsWorkingOnHoverListener()){
            m_RefVideoView.setOnHoverListener(m_OnHoverListener);
        }
        if(IsWorkingOnKeyboardListener()){
            m_RefVideoView.setOnKeyListener(m_OnKeyboardListener);
        }
    }

    /**
     * Handles mouse-sourced generic motion, namely the extra back/forward buttons and wheel
     * scrolling. It also turns Back/Forward key events into X-button commands at the last known
     * pointer position.
     */
    public static class CustomOnGenericMotionListener implements View.OnGenericMotionListener {

        PerformShareActivity activity;
        SurfaceViewRenderer m_RefVideoView;
        Pair<Integer, Integer> mNativeResolution;

        public CustomOnGenericMotionListener(PerformShareActivity ac, SurfaceViewRenderer m_VideoView) {
            this.activity = ac;
            this.m_RefVideoView = m_VideoView;
            this.mNativeResolution = DeviceUtils.getNativeResolution(activity);
        }

        @Override
        public boolean onGenericMotion(View v, MotionEvent event) {

            // Get axis data .
            HIDEventAxisData data = new HIDEventAxisData(event, mNativeResolution);

            Log.i("GenericMotion","onGenericMotion: " + event + ", ActionMasked: "+event.getActionMasked());

            // Mouse only: back/forward buttons and wheel scroll.
            if (event.isFromSource(InputDevice.SOURCE_MOUSE)){

                String commnd = null;

                int rawAction = event.getActionMasked();
                int buttonNumber = event.getActionButton();

                // 128: button down, 256: button up / 1: back button, 2: forward button
                if(MotionEvent.BUTTON_BACK == buttonNumber){
                    switch (rawAction){
                        case MotionEvent.ACTION_BUTTON_PRESS:
                            commnd = HIDEventSendParam.CreateMouseCommand(HIDEventSendParam.MOUSEEVENTF_XDOWN,data,HIDEventSendParam.MOUSEDATA_XBUTTON1);
                            break;
                        case MotionEvent.ACTION_BUTTON_RELEASE:
                            commnd = HIDEventSendParam.CreateMouseCommand(HIDEventSendParam.MOUSEEVENTF_XUP,data,HIDEventSendParam.MOUSEDATA_XBUTTON1);
                            break;
                    }
                }else if(MotionEvent.BUTTON_FORWARD == buttonNumber){
                    switch (rawAction){
                        case MotionEvent.ACTION_BUTTON_PRESS:
                            commnd = HIDEventSendParam.CreateMouseCommand(HIDEventSendParam.MOUSEEVENTF_XDOWN,data,HIDEventSendParam.MOUSEDATA_XBUTTON2);
                            break;
                        case MotionEvent.ACTION_BUTTON_RELEASE:
                            commnd = HIDEventSendParam.CreateMouseCommand(HIDEventSendParam.MOUSEEVENTF_XUP,data,HIDEventSendParam.MOUSEDATA_XBUTTON2);
                            break;
                    }
                }else if(MotionEvent.ACTION_SCROLL == rawAction){
                    final long vScrollValue = GetVScrollValue(event);

                    final long hScrollValue = GetHScrollValue(event);

                    // 2048: vertical scroll, 4096: horizontal scroll
                    if(0 != vScrollValue){
                        commnd = HIDEventSendParam.CreateMouseCommand(HIDEventSendParam.MOUSEEVENTF_WHEEL,data,vScrollValue);
                    }else if(0 != hScrollValue){
                        commnd = HIDEventSendParam.CreateMouseCommand(HIDEventSendParam.MOUSEEVENTF_HWHEEL,data,hScrollValue);
                    }
                }

                // Every mouse-sourced event updates the shared position, even when no command is
                // built.
                m_PrevAxisData = data;

                // The event is consumed only when a command was sent; unmatched mouse events
                // return false.
                if (null != commnd) {
                    WebRtcManager.getInstance().send(commnd);
                    return true;
                }
            }

            return false;
        }

        /**
         *   calculate Vertical scroll value.
         * @param event
         * @return scroll value
         */
        private static long GetVScrollValue(MotionEvent event) {

            final float ratio = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

            // Positive axis values are bucketed into thirds: the first step count whose fraction
            // scroll/3 exceeds the value is multiplied by MOUSEDATA_WHEEL_DELTA. For 0.1, scroll 1
            // already gives 0.33 and returns one delta. For 0.5, scroll 1 (0.33) fails and scroll
            // 2 (0.67) matches, giving 2 × MOUSEDATA_WHEEL_DELTA. Values of 1.0 or more exceed no
            // fraction and return the fixed 360.
            if(0. < ratio ){
                long  scroll = 1;
                for(scroll = 1 ; 3 >= scroll ; scroll++){
                    if(0 < scroll){
                        if((scroll / 3.) > ratio){
                            return scroll * HIDEventSendParam.MOUSEDATA_WHEEL_DELTA;
                        }
                    }
                }
                return 360L;  // Maximum value
            }else if(0. > ratio ){
                long scroll = 1;
                for(scroll = 1 ; -3 <= scroll ; scroll--){
                    if(0 > scroll){
                        if((scroll / 3.) < ratio){
                            return scroll * HIDEventSendParam.MOUSEDATA_WHEEL_DELTA;
                        }
                    }
                }
                return -360L; // Maximum value
            }else{
                // Exactly zero means no vertical movement, which lets the caller try the
                // horizontal axis.
                return 0;
            }

        }

        /**
         *   calculate Horizontal scroll value.
         * @param event
         * @return scroll value
         */
        private static long GetHScrollValue(MotionEvent event) {

            final float ratio = event.getAxisValue(MotionEvent.AXIS_HSCROLL);

            // Horizontal scrolling ignores magnitude. Any positive axis value sends one
            // MOUSEDATA_WHEEL_DELTA and any negative value sends its negation, so 0.2 and 3.0 send
            // the same amount.
            if(0. < ratio ){

                return HIDEventSendParam.MOUSEDATA_WHEEL_DELTA; // Maximum value

            }else if(0. > ratio ){

                return -HIDEventSendParam.MOUSEDATA_WHEEL_DELTA; // Maximum value

            }else{
                return 0;
            }

        }

        /**
         *   Mouse navigation : Back button - down, then up after 50 ms
         * @return true
         */
        public boolean BackButtonAction() {

            // Without any prior pointer event, the click is placed at (0, 0) and that position
            // becomes the shared one.
            if(null == m_PrevAxisData){
                m_PrevAxisData = new HIDEventAxisData(0,0,mNativeResolution);
            }

            String cmd = HIDEventSendParam.CreateMouseCommand(HIDEventSendParam.MOUSEEVENTF_XDOWN,m_PrevAxisData,HIDEventSendParam.MOUSEDATA_XBUTTON1);
            Log.d("TAG_EVENT_MOUSE","Back button is down.");
            WebRtcManager.getInstance().send(cmd);

            // The no-argument Handler binds to the calling thread's Looper, so this method must
            // run on a thread that has one, such as the UI thread.
            new android.os.Handler().postDelayed(() -> {
                // m_PrevAxisData is read again when the delayed task runs, so if the pointer moved
                // during the interval, the up command carries the newer position.
                String cmdup = HIDEventSendParam.CreateMouseCommand(HIDEventSendParam.MOUSEEVENTF_XUP,m_PrevAxisData,HIDEventSendParam.MOUSEDATA_XBUTTON1);
                Log.d("TAG_EVENT_MOUSE","Back button is up.");
                WebRtcManager.getInstance().send(cmdup);
            }, HIDEventSendParam.MOUSE_CLICK_INTERVAL);

            return true;
        }
        /**
         *  Mouse navigation buttons
         * @param event
         * @return   true if consumed
         */
        public boolean SpecialKeyEventHandleByMouse(final KeyEvent event){

            boolean returnResult = false;

            int keyAction = event.getAction();

            int keyCode = event.getKeyCode();

            // Only ACTION_UP counts as a release; ACTION_DOWN and any other action are sent as a
            // press.
            boolean isKeyUp = (keyAction == KeyEvent.ACTION_UP );

            float x = 0;
            float y = 0;

            // is already mouse input?
            if(null != m_PrevAxisData){
                x = m_PrevAxisData.X;
                y = m_PrevAxisData.Y;
            }

            switch(keyCode){
                case KeyEvent.KEYCODE_BACK:
                    returnResult = BackButtonAction(isKeyUp,x,y);
                    break;
                case KeyEvent.KEYCODE_FORWARD:
                    returnResult = ForwardButtonAction(isKeyUp,x,y);
                    break;
                // Other keys are not consumed and send nothing.
                default:
                    return false;
            }

            return returnResult;
        }

        /**
         * Sends only the single press or release that matches the key event, unlike the
         * no-argument overload, which sends both halves itself.
         */
        public boolean BackButtonAction(boolean isKeyUp,float x,float y) {

            Log.d("TAG_EVENT_MOUSE","Mouse Back button: isUp="+isKeyUp);

            return XButtonAction(isKeyUp,x,y,HIDEventSendParam.MOUSEDATA_XBUTTON1);
        }
        public boolean ForwardButtonAction(boolean isKeyUp,float x,float y) {

            Log.d("TAG_EVENT_MOUSE","Mouse Forward button isUp="+isKeyUp);

            return XButtonAction(isKeyUp,x,y,HIDEventSendParam.MOUSEDATA_XBUTTON2);
        }

        /**
         * Always sends exactly one command and returns true. The shared position is seeded here
         * only while it is still null, so X-button key events never overwrite a remembered
         * pointer.
         */
        public boolean XButtonAction(boolean isKeyUp,float x,float y,long kindBit) {
            final HIDEventAxisData data = new HIDEventAxisData( x, y, mNativeResolution );

            if(null == m_PrevAxisData){
                m_PrevAxisData = data;
            }

            // 256: button up, 128: button down
            long action = isKeyUp ? HIDEventSendParam.MOUSEEVENTF_XUP : HIDEventSendParam.MOUSEEVENTF_XDOWN;

            String cmd = HIDEventSendParam.CreateMouseCommand(action,data,kindBit);

            WebRtcManager.getInstance().send(cmd);

            return true;
        }

    }


    /**
     * Dispatches by input source: stylus is tested first, then mouse, and everything else is
     * treated as finger touch. A device reporting both stylus and mouse source classes is
     * therefore handled as a pen.
     */
    public static class CustomOnTouchListener implements View.OnTouchListener {

        PerformShareActivity activity;
        SurfaceViewRenderer mView;

        Pair<Integer, Integer> mNativeResolution;

        public CustomOnTouchListener(PerformShareActivity ac, SurfaceViewRenderer v) {
            this.activity = ac;
            this.mView = v;
            this.mNativeResolution = DeviceUtils.getNativeResolution(activity);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            HIDEventAxisData data = new HIDEventAxisData(event, mNativeResolution);
            String cmd = null;
            // stylus / pen tablet
            if (event.isFromSource(InputDevice.SOURCE_STYLUS)) {
                cmd = onPenHandler(data, event);
            } else if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
                cmd = onMoveHandler(data, event);
            } else {
                cmd = onTouchHandler(data, event);
            }

            // performClick runs on every UP and CANCEL whatever the source or command, so click
            // listeners and accessibility services see a click for each finished gesture.
            if ((event.getActionMasked() == MotionEvent.ACTION_UP) || (event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                if (null != v) {
                    v.performClick();
                }
            }

            // When no command was built, returning false lets the event continue to the view's own
            // onTouchEvent.
            if (null != cmd) {
                WebRtcManager.getInstance().send(cmd);
                return true;
            } else {
                return false;
            }

        }

        // Pen commands: 2 = down, 4 = up, 1 = move
        private String onPenHandler(HIDEventAxisData data, MotionEvent event) {
            String cmd = null;
            // Down, up and cancel return null when pointer 0 reports a mouse tool type; moves are
            // sent for any tool type. CANCEL is sent as an up so a cancelled stroke still ends
            // with a release. Unlisted actions, such as a second pointer going down, return null.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (MotionEvent.TOOL_TYPE_MOUSE != event.getToolType(0)) {
                        Log.d("TAG_EVENT_PEN", "touched down. x=" + data.X + ",y=" + data.Y);
                        cmd = HIDEventSendParam.CreatePenCommand(HIDEventSendParam.TOUCHEVENTF_DOWN, data, event);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (MotionEvent.TOOL_TYPE_MOUSE != event.getToolType(0)) {
                        Log.d("TAG_EVENT_PEN", "touched up. x=" + data.X + ",y=" + data.Y);
                        cmd = HIDEventSendParam.CreatePenCommand(HIDEventSendParam.TOUCHEVENTF_UP, data, event);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (MotionEvent.TOOL_TYPE_MOUSE != event.getToolType(0)) {
                        Log.d("TAG_EVENT_PEN", "touched cancel. x=" + data.X + ",y=" + data.Y);
                        cmd = HIDEventSendParam.CreatePenCommand(HIDEventSendParam.TOUCHEVENTF_UP, data, event);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d("TAG_EVENT_PEN", "action move. x=" + data.X + ",y=" + data.Y + ",width=" + data.ScrPixelLength.x + ",height=" + data.ScrPixelLength.y);
                    cmd = HIDEventSendParam.CreatePenCommand(HIDEventSendParam.TOUCHEVENTF_MOVE, data, event);
            }

            return cmd;
        }

        // Touch commands: 2 = down, 4 = up, 1 = move
        private String onTouchHandler(HIDEventAxisData data, MotionEvent event) {

            String cmd = null;

                // Uses the same action mapping as the pen path, but CreateTouchCommand receives
                // only the action and data, not the MotionEvent.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (MotionEvent.TOOL_TYPE_MOUSE != event.getToolType(0)) {
                            Log.d("TAG_EVENT_TOUCH", "touched down. x=" + data.X + ",y=" + data.Y);
                            cmd = HIDEventSendParam.CreateTouchCommand(HIDEventSendParam.TOUCHEVENTF_DOWN, data);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (MotionEvent.TOOL_TYPE_MOUSE != event.getToolType(0)) {
                            Log.d("TAG_EVENT_TOUCH", "touched up. x=" + data.X + ",y=" + data.Y);
                            cmd = HIDEventSendParam.CreateTouchCommand(HIDEventSendParam.TOUCHEVENTF_UP, data);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (MotionEvent.TOOL_TYPE_MOUSE != event.getToolType(0)) {
                            Log.d("TAG_EVENT_TOUCH", "touched cancel. x=" + data.X + ",y=" + data.Y);
                            cmd = HIDEventSendParam.CreateTouchCommand(HIDEventSendParam.TOUCHEVENTF_UP, data);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.d("TAG_EVENT_TOUCH", "action move. x=" + data.X + ",y=" + data.Y + ",width=" + data.ScrPixelLength.x + ",height=" + data.ScrPixelLength.y);
                        cmd = HIDEventSendParam.CreateTouchCommand(HIDEventSendParam.TOUCHEVENTF_MOVE, data);
                }

            return cmd;
        }

        private String onMoveHandler(HIDEventAxisData data, @NonNull MotionEvent event) {

            String cmd = null;

            if (null == m_PrevAxisData) {
                m_PrevAxisData = data;
            }

            // Only ACTION_MOVE produces a command on the mouse touch path. Mouse presses and
            // releases arriving here return null and are left to the view.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    Log.d("TAG_EVENT_MOUSE", "action move. x=" + data.X + ",y=" + data.Y + ",width=" + data.ScrPixelLength.x + ",height=" + data.ScrPixelLength.y);
                    cmd = HIDEventSendParam.CreateMouseCommand(HIDEventSendParam.MOUSEEVENTF_MOVE, data);
                    break;
            }

            // Stored for every action after the command is built, so the hover listener's next
            // button press is sent at this position.
            m_PrevAxisData = data;

            return cmd;
        }
    }

    /**
     * Turns mouse hover and button sequences into move and button commands, keeping drag state
     * between calls. HOVER_EXIT remembers which button was held. ACTION_DOWN sends the matching
     * button-down at the last stored position. Moves while the button is held are shifted by the
     * offset seen on the first move, and ACTION_UP sends the release and clears the offset.
     */
    public static class CustomOnHoverListener implements View.OnHoverListener {

        /**
         * A mouse button which is pressed when the pointer enters.
         */
        enum HoverEnterButton {
            Unknown,
            Primary,
            Secondary,
            Tertiary,
        }

        PerformShareActivity activity;
        SurfaceViewRenderer videoView;
        /**
         * Set by ACTION_DOWN; the next move computes the deviation and clears it.
         */
        boolean mCalculate = false;
        /**
         * True between a button-down and the following button-up; while it is set, moves are
         * corrected by the deviation.
         */
        boolean mHoldButtonDown = false;
        /**
         * Offset between the first move after a press and the position the press was sent at;
         * reset to 0 on ACTION_UP.
         */
        float mDeviationX = 0;
        float mDeviationY = 0;
        /**
         * Button for the current press. It is set on HOVER_EXIT and ACTION_DOWN, reset to Unknown
         * on HOVER_ENTER, and read on ACTION_UP so the release matches the press.
         */
        HoverEnterButton mHoverEnterButton = HoverEnterButton.Unknown;
        Pair<Integer, Integer> mNativeResolution;

        public CustomOnHoverListener(PerformShareActivity ac, SurfaceViewRenderer view) {
            activity = ac;
            videoView = view;
            mNativeResolution = DeviceUtils.getNativeResolution(activity);
        }

        @Override
        public boolean onHover(View v, MotionEvent event) {
            String cmd = null;
            HIDEventAxisData data = new HIDEventAxisData(event, mNativeResolution);

            // Seeding on the first event keeps the deviation calculation and the button commands
            // below from reading a null position.
            if (null == m_PrevAxisData) {
                m_PrevAxisData = data;
            }

            Log.d("TAG_EVENT_HOVER", "onHover: " + event
                    + ", ActionMasked: " + event.getActionMasked()
                    + ", X: " + event.getX()
                    + ", Y: " + event.getY()
                    + ", RawX: " + event.getRawX()
                    + ", RawY: " + event.getRawY()
                    + ", width:" + data.ScrPixelLength.x
                    + ", height:" + data.ScrPixelLength.y);

            // Compares the raw action. The listed actions carry no pointer index bits, so they
            // match directly, and any other action sends nothing and returns false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // If the press event's button state matches no single button, the button
                    // recorded at HOVER_EXIT is kept.
                    mHoverEnterButton = checkEnterButton(event);
                    long action;
                    // 2: left down, 8: right down, 32: middle down
                    switch (mHoverEnterButton) {
                        case Primary:
                        case Unknown: {
                            action = HIDEventSendParam.MOUSEEVENTF_LEFTDOWN;
                        }
                        break;
                        case Secondary:
                            action = HIDEventSendParam.MOUSEEVENTF_RIGHTDOWN;
                            break;
                        case Tertiary:
                            action = HIDEventSendParam.MOUSEEVENTF_MIDDLEDOWN;
                            break;
                        default: {
                            throw new IncompatibleClassChangeError();
                        }
                    }
                    mHoldButtonDown = true;
                    // To calculate the deviation on the next move.
                    mCalculate = true;
                    // The press goes out at the last stored position, not at this event's
                    // coordinates.
                    cmd = HIDEventSendParam.CreateMouseCommand(action, m_PrevAxisData);
                }
                break;
                case MotionEvent.ACTION_UP: {
                    long action;
                    // 4: left up, 16: right up, 64: middle up
                    switch (mHoverEnterButton) {
                        case Primary:
                        case Unknown: {
                            action = HIDEventSendParam.MOUSEEVENTF_LEFTUP;
                        }
                        break;
                        case Secondary:
                            action = HIDEventSendParam.MOUSEEVENTF_RIGHTUP;
                            break;
                        case Tertiary:
                            action = HIDEventSendParam.MOUSEEVENTF_MIDDLEUP;
                            break;
                        default: {
                            throw new IncompatibleClassChangeError();
                        }
                    }
                    // The release uses the button chosen at press time, then the drag state is
                    // cleared. If no move came between press and release, mCalculate stays set.
                    // The next hover move then computes a deviation that is not applied, because
                    // no button is held, and clears the flag.
                    cmd = HIDEventSendParam.CreateMouseCommand(action, m_PrevAxisData);
                    mHoldButtonDown = false;
                    mDeviationX = 0;
                    mDeviationY = 0;
                }
                break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_HOVER_MOVE: {
                    // Example: the press is sent at (100, 200) and the first move arrives at (104,
                    // 203), so the deviation is (4, 3) and that move is sent as (100, 200). A
                    // later move at (110, 210) is sent as (106, 207). The drag thus continues from
                    // the press point instead of jumping by the offset.
                    if (mCalculate) {
                        mDeviationX = data.X - m_PrevAxisData.X;
                        mDeviationY = data.Y - m_PrevAxisData.Y;
                        mCalculate = false;
                    }

                    if (mHoldButtonDown) {
                        data.X -= mDeviationX;
                        data.Y -= mDeviationY;
                    }

                    cmd = HIDEventSendParam.CreateMouseCommand(HIDEventSendParam.MOUSEEVENTF_MOVE, data);

                    // The corrected position is stored, so the next press is sent where the last
                    // move command put the pointer.
                    m_PrevAxisData = data;
                }
                break;
                case MotionEvent.ACTION_HOVER_ENTER: {
                    // Entering the view starts with no known button and records the entry position
                    // without sending anything.
                    mHoverEnterButton = HoverEnterButton.Unknown;
                    m_PrevAxisData = data;
                }
                break;
                case MotionEvent.ACTION_HOVER_EXIT: {
                    // getButtonState is a bit mask compared for equality. Several buttons held at
                    // once, for example primary plus secondary, match no case, fall back to
                    // Unknown, and are later sent as left.
                    switch (event.getButtonState()) {
                        case MotionEvent.BUTTON_PRIMARY:
                            mHoverEnterButton = HoverEnterButton.Primary;
                            break;
                        case MotionEvent.BUTTON_SECONDARY:
                            mHoverEnterButton = HoverEnterButton.Secondary;
                            break;
                        case MotionEvent.BUTTON_TERTIARY:
                            mHoverEnterButton = HoverEnterButton.Tertiary;
                            break;
                        default:
                            mHoverEnterButton = HoverEnterButton.Unknown;
                    }
                    m_PrevAxisData = data;
                }
                break;
            }

            if (cmd != null) {
                WebRtcManager.getInstance().send(cmd);
                return true;
            }

            return false;
        }

        /**
         * Maps the press event's exact button state to a HoverEnterButton. Any other state,
         * including no button or several buttons, returns the current mHoverEnterButton unchanged,
         * so the value set at HOVER_EXIT survives.
         */
        @NonNull
        private HoverEnterButton checkEnterButton(@NonNull MotionEvent event) {
            HoverEnterButton button;
            switch (event.getButtonState()) {
                case MotionEvent.BUTTON_PRIMARY:
                    button = HoverEnterButton.Primary;
                    break;
                case MotionEvent.BUTTON_SECONDARY:
                    button = HoverEnterButton.Secondary;
                    break;
                case MotionEvent.BUTTON_TERTIARY:
                    button = HoverEnterButton.Tertiary;
                    break;
                default:
                    button = mHoverEnterButton;
            }
            return button;
        }
    }

    /**
     * onKey only logs and returns false, so keys delivered through SetListener continue to normal
     * dispatch. onKeyboardEvent does the forwarding and chooses between three forms: a plain key
     * down or up, a single combined command for caps lock, or a forced OSK-style command for
     * Delete and Enter while the soft keyboard is visible.
     */
    public static class CustomOnKeyboardListener implements View.OnKeyListener {

        PerformShareActivity m_RefActivity;
        SurfaceViewRenderer m_RefVideoView;

        /**
         * Caps lock state as tracked here. It is flipped on each caps lock release and resynced
         * from Android's meta state on every ordinary key down.
         */
        private boolean m_CapsLockOn = false;

        private final static boolean m_IsKtmMouseEnabled = true;

        /**
         * Caps lock is sent once, on release, as a combined down-and-up command; its key down
         * sends nothing.
         */
        private final static List<Integer> m_OnlyKeUpStrokes = Collections.singletonList(KeyEvent.KEYCODE_CAPS_LOCK);
        /**
         * Delete and Enter are sent as forced OSK input, on release only, whenever the soft
         * keyboard is visible.
         */
        private final static List<Integer> m_HardwareKeyStrokeAsOsk = Arrays.asList(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER);

        public CustomOnKeyboardListener(PerformShareActivity ac, SurfaceViewRenderer v) {

            m_RefActivity = ac;

            m_RefVideoView = v;
        }

        public void SetIsCapsLockOn(boolean isOn) {
            m_CapsLockOn = isOn;
        }

        public boolean IsCapsLockOn() {
            return m_CapsLockOn;
        }

        @Override
        public boolean onKey(View v, int keyKode, KeyEvent event) {
            Log.d("onKey", "keyCode=" + event.getKeyCode() + "  ,character=" + event.getCharacters());

            return false;
        }

        public boolean onKeyboardEvent(KeyEvent keyEvent) {

            boolean result = false;

            Log.d("onKeyboardEvent", "onKeyboardEvent - keyEvent action: " + keyEvent.getAction() + "keyCode: " + keyEvent.getKeyCode() + " scancode: " + keyEvent.getScanCode() + " repeat: " + keyEvent.getRepeatCount());

            int keyEvent_action = keyEvent.getAction();
            int keyEvent_keyCode = keyEvent.getKeyCode();
            int keyEvent_scanCode = keyEvent.getScanCode();
            int keyEvent_repeatCount = keyEvent.getRepeatCount();

            // With no video view, the soft keyboard is taken as hidden.
            boolean isOskShown = (null != m_RefVideoView) ? UtilGuiIsOskShownOnView(m_RefVideoView) : false;

            boolean isOnlyKeyUp = isKeyStrokeOnlyKeyUp(keyEvent.getKeyCode());

            if ((!m_IsKtmMouseEnabled) && (isKeyStrokeOskForcedKeyStroke(keyEvent.getKeyCode()))) {
                // do nothing.
            } else if (isOskShown && isKeyStrokeOskForcedKeyStroke(keyEvent.getKeyCode())) {
                // OSK表示中の対象キーはKeyUp時のみOSKとして送信する。
                if (KeyEvent.ACTION_UP == keyEvent_action) {
                    sendKeyEventOSK(keyEvent_keyCode, keyEvent_scanCode, keyEvent_repeatCount);
                }
                // The key down of Delete or Enter is also reported as handled, even though nothing
                // is sent for it.
                result = true;
            } else {
                // An ordinary key's down goes to onKeyDownHandle; everything else lands here. A
                // caps lock down and any action other than up or down, such as ACTION_MULTIPLE,
                // send nothing and return false.
                if (!((keyEvent_action == KeyEvent.ACTION_DOWN) && (!isOnlyKeyUp))) {
                    if (KeyEvent.ACTION_UP == keyEvent_action) {

                        if (isKeyStrokeOnlyKeyUp(keyEvent.getKeyCode())) {

                            if (KeyEvent.KEYCODE_CAPS_LOCK == keyEvent_keyCode) {
                                // The flag flips on each release, so two caps lock presses return
                                // it to its starting value. The send's result is not assigned, so
                                // a caps lock release returns false.
                                SetIsCapsLockOn(!IsCapsLockOn());
                            }

                            // Send special key KeyUp only
                            sendKeyEvent(keyEvent_keyCode, keyEvent_scanCode, keyEvent_repeatCount);
                        } else {
                            result = onKeyUpHandle(keyEvent);
                        }
                    }
                } else {
                    result = onKeyDownHandle(keyEvent);
                }
            }
            return result;
        }

        /**
         * Resyncs caps lock before sending the key down, then reports whether the key should be
         * consumed.
         */
        protected boolean onKeyDownHandle(KeyEvent keyEvent) {

            boolean forBrowser = false;

            boolean isCapsLockOn = keyEvent.isCapsLockOn();

            // Example: the flag is false but the event reports caps lock on. A caps lock
            // down-and-up is sent first, the flag becomes true, and then the key down follows.
            if (IsCapsLockOn() != isCapsLockOn) {

                // アプリケーション側のCapsLock状態をAndroid上のモディファイアステータスと同期させる。
                sendKeyEvent(KeyEvent.KEYCODE_CAPS_LOCK, 0, 0);

                SetIsCapsLockOn(isCapsLockOn);
            }

            int keyCode = keyEvent.getKeyCode();

            // 0: KeyDown
            long keyEvent_action = HIDEventSendParam.KEYEVENTF_KEYDOWN;
            int keyEvent_keyCode = keyCode;
            int keyEvent_scanCode = keyEvent.getScanCode();
            int keyEvent_repeatCount = keyEvent.getRepeatCount();

            // The key down is sent for system keys too; only the return value differs. KEYCODE_A
            // (29) lies just past KEYCODE_CLEAR (28), so it returns true and is consumed.
            // KEYCODE_VOLUME_UP (24) falls in the DPAD_UP to CLEAR range and returns false, so
            // Android still handles it.
            keyEventCommonSend(keyEvent_action, keyEvent_keyCode, keyEvent_scanCode, keyEvent_repeatCount);

            // システムキーの場合は消費せず、既存のイベントハンドルへ渡す。
            forBrowser = !isKeySystemKey(keyCode);

            return forBrowser;
        }

        /**
         * Sends the key up without the caps lock resync done on key down; the return rule is the
         * same.
         */
        protected boolean onKeyUpHandle(KeyEvent keyEvent) {

            boolean forBrowser = false;

            int keyCode = keyEvent.getKeyCode();

            // 2: KeyUp
            long keyEvent_action = HIDEventSendParam.KEYEVENTF_KEYUP;
            int keyEvent_keyCode = keyCode;
            int keyEvent_scanCode = keyEvent.getScanCode();
            int keyEvent_repeatCount = keyEvent.getRepeatCount();

            keyEventCommonSend(keyEvent_action, keyEvent_keyCode, keyEvent_scanCode, keyEvent_repeatCount);

            // システムキーの場合は消費せず、既存のイベントハンドルへ渡す。
            forBrowser = !isKeySystemKey(keyCode);
            return forBrowser;
        }

        /**
         * Sends press and release as one command; used for caps lock, both on its own release and
         * when resyncing.
         */
        private boolean sendKeyEvent(int keyCode, int scanCode, int repeatCount) {

            long keyKindOsk = HIDEventSendParam.KEYEVENTF_DOWN_AND_UP;

            return keyEventCommonSend(keyKindOsk, keyCode, scanCode, repeatCount);
        }

        /**
         * Used only for Delete and Enter while the soft keyboard is shown.
         */
        private boolean sendKeyEventOSK(int keyCode, int scanCode, int repeatCount) {

            long keyKindOsk = HIDEventSendParam.KEYEVENTF_FORCE_SEND_INPUT;

            return keyEventCommonSend(keyKindOsk, keyCode, scanCode, repeatCount);
        }

        /**
         * Builds the keyboard command and sends it immediately. It always returns true, so
         * callers' results never depend on delivery.
         */
        private boolean keyEventCommonSend(long keyEventAction, int keyCode, int scanCode, int repeatCount) {

            final String cmd = HIDEventSendParam.CreateKeyboardCommand(keyEventAction, keyCode, scanCode, repeatCount);

            WebRtcManager.getInstance().send(cmd);

            return true;
        }

        private static boolean UtilGuiIsOskShownOnView(View view) {

            // Reads the root window's insets. A view not attached to a window yields null, which
            // counts as the keyboard being hidden.
            final WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(view.getRootView());
            if (null != windowInsetsCompat) {
                return windowInsetsCompat.isVisible(WindowInsetsCompat.Type.ime());
            } else {
                return false;
            }
        }

        /**
         * キー押下時に、KeyDownを送信せず、KeyUpのみを反映対象とするキーストローク定義リスト
         */
        public static boolean isKeyStrokeOnlyKeyUp(int keyCode) {
            return m_OnlyKeUpStrokes.contains(keyCode);
        }

        /**
         * この定義リストに基づいて、ソフトウェアキーボードの表示時のみキーストロークを送信する（ソフトウェアキーボードと同じ扱いとする）。
         */
        private static boolean isKeyStrokeOskForcedKeyStroke(int keyCode) {
            return (m_HardwareKeyStrokeAsOsk.contains(keyCode));
        }

        // システム・Androidフレームワークへ伝播されるべきキー。
        //  KEYCODE_UNKNOWN〜KEYCODE_ENDCALL, KEYCODE_DPAD_UP〜KEYCODE_CLEAR, KEYCODE_VOLUME_MUTE以降
        public static boolean isKeySystemKey(int keyCode) {
            // In numbers, the ranges are 0 to 6 and 19 to 28, plus everything at or above 164 with
            // no upper bound. KEYCODE_ENTER (66) and KEYCODE_DEL (67) fall in none of them, so
            // both are consumed after sending.
            final boolean isKeySystemKey = ((KeyEvent.KEYCODE_UNKNOWN <= keyCode) && (KeyEvent.KEYCODE_ENDCALL >= keyCode)) ||
                    ((KeyEvent.KEYCODE_DPAD_UP <= keyCode) && (KeyEvent.KEYCODE_CLEAR >= keyCode)) ||
                    ((KeyEvent.KEYCODE_VOLUME_MUTE <= keyCode));

            return isKeySystemKey;
        }

    }

}
