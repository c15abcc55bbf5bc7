package com.talraro.unitelavie.performshare;

import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds input packets as ByteBuffers wrapping a ProtocolSmplHeader byte array. Nothing is sent
 * here.
 */
public class EventMsgManager {

    //region singleton
    private static volatile EventMsgManager sInstance;

    public static EventMsgManager getInstance() {
        // Double-checked locking. The volatile field ensures another thread never sees a partly
        // constructed instance, and the lock is only taken while the instance is still null.
        if (sInstance == null) {
            synchronized (EventMsgManager.class) {
                if (sInstance == null) {
                    sInstance = new EventMsgManager();
                }
            }
        }

        return sInstance;
    }
    //endregion singleton

    /**
     * 	Create a keyboard event packet
     *
     *  Remarks:
     * 	ProtocolMsgHInputKeyboard
     *
     * 	No separate protocolMessage object is used;
     * 	the header type is set to the keyboard input type.
     *
     * 	@param vKey Virtual key code
     * 	@param scanCode Scan code
     * 	@param uniFlags Keyboard flags
     *
     * 	@return Data to send
     */
    public ByteBuffer createPacketKeyboardHardware(int vKey, int scanCode, int uniFlags){
        ProtocolSmplHeader psh = new ProtocolSmplHeader();
        psh.setHeaderType(Const.PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_KEYBOARD);
        psh.setCountByteDataFollowingHeader(0);
        psh.setKeyboardVKeyCode(vKey);
        psh.setKeyboardScanCode(scanCode);
        psh.setKeyboardFlags(uniFlags);
        psh.setKeyboardTime(0);

        return ByteBuffer.wrap(psh.getByteArrayData());
    }

    /**
     * 	Create a keyboard event packet
     *
     *  Remarks:
     * 	ProtocolMsgHInputKeyboard
     * 	Flags: Unicode
     *
     * 	No separate protocolMessage object is used;
     * 	the header type is set to the keyboard input type.
     * 	@param scanCode Scan code
     * 	@return Data to transmit
     * */
    public ByteBuffer createPacketKeyboardSoftware(int scanCode){
        ProtocolSmplHeader psh = new ProtocolSmplHeader();
        psh.setHeaderType(Const.PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_KEYBOARD);
        psh.setCountByteDataFollowingHeader(0);
        // Despite the parameter name, callers pass a Unicode value here, and the UNICODE flag
        // tells the receiver to read it that way. No virtual key code is set.
        psh.setKeyboardScanCode(scanCode);
        psh.setKeyboardFlags(Const.PROTOCOL_INP_KEYBOARD_FLAG_UNICODE);
        psh.setKeyboardTime(0);

        return ByteBuffer.wrap(psh.getByteArrayData());
    }

    /**
     * Create a pen event packet
     *	Only ACTION_DOWN, ACTION_UP, ACTION_CANCEL and ACTION_MOVE events are handled.
     *
     * 	@param event Event details
     * 	@param devW Width
     * 	@param devH Height
     * 	@return Packet data, or null for other actions
     */
    public ByteBuffer createPenPacket(SAMotionEvent event, int devW, int devH){

        // Any action other than DOWN, CANCEL, UP or MOVE returns null, so callers must check for
        // null before sending.
        if(event.getAction() != MotionEvent.ACTION_DOWN){
            if(MotionEvent.ACTION_CANCEL != event.getAction()){
                if(MotionEvent.ACTION_UP != event.getAction()){
                    if(MotionEvent.ACTION_MOVE != event.getAction()){
                        // Do nothing
                        return null;
                    }
                }
            }
        }

        // Only the main point is sent for a pen, and the pointer list is not read.
        int touchX = event.getX(); // x
        int touchY = event.getY(); // y
        // 3 = ABSOLUTE (0x1) | DOWN (0x2). UP and CANCEL both give UP | ABSOLUTE = 5, and MOVE
        // gives ABSOLUTE alone = 1.
        int flags = 3; // Absolute position, down
        if(event.getAction() != MotionEvent.ACTION_DOWN){
            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                flags = Const.PROTOCOL_INP_TOUCH_FLAG_UP | Const.PROTOCOL_INP_TOUCH_FLAG_ABSOLUTE;
            }else{
                flags = Const.PROTOCOL_INP_TOUCH_FLAG_ABSOLUTE; // Move
            }
        }


        ProtocolSmplHeader psh = new ProtocolSmplHeader();
        psh.setHeaderType(Const.PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_PEN);

        // Data is created in ProtocolSmplHeader
        psh.setCountByteDataFollowingHeader(0);

        // Pass the pen data to the protocol msg.
        psh.setPenX(touchX);
        psh.setPenY(touchY);
        psh.setPenResX(devW);
        psh.setPenResY(devH);
        psh.setPenPressure(event.getPressure());
        // The same flags value is used for a pen as for touch, together with the main pointer id.
        psh.setTouchFlag(flags, event.getMainPointerId());

        return ByteBuffer.wrap(psh.getByteArrayData());
    }

    /**
     * Create a multi-touch event packet
     *
     *	Remarks:
     * 	Only ACTION_DOWN, ACTION_UP, ACTION_CANCEL and ACTION_MOVE events are handled.
     *
     *  @param event Event details
     *  @param devW  Width
     *  @param devH  Height
     *  @return Packet data, or null for other actions
     */
    public ByteBuffer createTouchPacket(SAMotionEvent event, int devW, int devH){

        if(event.getAction() != MotionEvent.ACTION_DOWN){
            if(MotionEvent.ACTION_CANCEL != event.getAction()){
                if(MotionEvent.ACTION_UP != event.getAction()){
                    if(MotionEvent.ACTION_MOVE != event.getAction()){
                        // Do nothing
                        return null;
                    }
                }
            }
        }

        int touchX = event.getX(); // x
        int touchY = event.getY(); // y
        // The cast keeps only the low 32 bits of the millisecond clock, so the value wraps and can
        // be negative.
        int timeStamp = (int)System.currentTimeMillis();

        int flags = 3; // Absolute position, down
        if(event.getAction() != MotionEvent.ACTION_DOWN){
            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                flags = Const.PROTOCOL_INP_TOUCH_FLAG_UP | Const.PROTOCOL_INP_TOUCH_FLAG_ABSOLUTE;
            }else{
                flags = Const.PROTOCOL_INP_TOUCH_FLAG_ABSOLUTE; // Move
            }
        }

        // Additional contact points
        List<ProtocolNetSmplTouchContactData> contactList = new ArrayList<>();

        // Touch details
        List<SAMotionPointer> pointerList = event.getPointerList();
        // Since the protocol data includes the main point itself, start the loop at index 1.
        // Touch points beyond the protocol's maximum contact count are dropped.
        for(int i=1; i<pointerList.size() && (i < Const.PROTOCOL_INP_TOUCH_MULTIPLE_MAX_CONTACT); i++){
            contactList.add(new ProtocolNetSmplTouchContactData(
                    pointerList.get(i).pointerId,
                    pointerList.get(i).point.x,
                    pointerList.get(i).point.y,
                    flags));
        }

        ProtocolSmplHeader psh = new ProtocolSmplHeader();
        psh.setHeaderType(Const.PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_TOUCH);

        // Data is created in ProtocolSmplHeader
        psh.setCountByteDataFollowingHeader(0);

        // Pass the touch data to the protocol msg.
        psh.setTouchX(touchX);
        psh.setTouchY(touchY);
        psh.setTouchResX(devW);
        psh.setTouchResY(devH);
        psh.setTouchFlag(flags, event.getMainPointerId());
        psh.setTimeStamp(timeStamp);

        // The additional-contact count is only set when there is at least one extra contact. A
        // single-finger packet carries just the main point.
        if(!contactList.isEmpty()){
            psh.setTouchCountContactsAdditional(contactList.size());
            for(int i=0; i<contactList.size(); i++){
                psh.setTouchContactDataMultiTouch(i, contactList.get(i));
            }
        }

        return ByteBuffer.wrap(psh.getByteArrayData());
    }

    /**
     * Create a mouse movement event packet
     *
     * 	@param event Event details
     * 	@return Packet data
     */
    public ByteBuffer createMouseMovePacket(SAMotionEvent event){
        int simTouchX = event.getX();
        int simTouchY = event.getY();

        ProtocolSmplHeader psh = new ProtocolSmplHeader();
        psh.setHeaderType(Const.PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_MOUSE);

        // Data is created in ProtocolSmplHeader
        psh.setCountByteDataFollowingHeader(0);
        psh.setMouseX(simTouchX);
        psh.setMouseY(simTouchY);
        psh.setMouseFlag(Const.MOUSE_EVENT_MOVE);

        return ByteBuffer.wrap(psh.getByteArrayData());
    }

}
