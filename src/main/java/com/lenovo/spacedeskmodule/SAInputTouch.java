/*
 * Builds touch input packets from an SAMotionEvent in one of two modes chosen by SetInputType.
 * Mode 0 builds absolute packets that include every extra pointer, and mode 1 builds packets with
 * only the main point. Both modes accept only DOWN, MOVE, UP and CANCEL. Each maps the action to a
 * flag, stamps the time and passes the values to _createTouchInputPacket, which fills a
 * PROTOCOL_SPCDSK_SMPL_HEADER using the stored view resolution. Any other action, or any other
 * input type, gives null, so callers must handle a null buffer.
 */
package com.lenovo.spacedeskmodule;

import android.view.MotionEvent;

import com.talraro.unitelavie.performshare.Const;
import com.talraro.unitelavie.performshare.ProtocolNetSmplTouchContactData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class SAInputTouch {

    private int m_ViewResX = 0;
    private int m_ViewResY = 0;
    /**
     * 0 selects absolute packets and 1 the single-point form. Any other value makes
     * CreateTouchPacket return null.
     */
    private int m_ActiveInputType = 0;

    // ctor
    public SAInputTouch(int resX, int resY) {


        // set touch screen data
        SetViewResolution(resX, resY);
    }

    public void SetViewResolution(int resX, int resY) {
        m_ViewResX = resX;
        m_ViewResY = resY;
    }

    public ByteBuffer CreateTouchPacket(SAMotionEvent event) {
        ByteBuffer touchPacket = null;

        if (0 == m_ActiveInputType) {
            // absolute touch coordinates
            touchPacket = _createTouchInputPacketAbsolute(event);
        } else if (1 == m_ActiveInputType) {
            touchPacket = _createTouchInputPacketRelative(event);
        }

        return touchPacket;

    }

    public void SetInputType(int inputType) {
        m_ActiveInputType = inputType;
    }

    private ByteBuffer _createTouchInputPacketRelative(SAMotionEvent event) {
        // getAction returns the raw action, so ACTION_POINTER_DOWN and ACTION_POINTER_UP,
        // including their forms with pointer index bits, fail these checks and return null.
        if ((MotionEvent.ACTION_DOWN != event.getAction()) &&
                (MotionEvent.ACTION_CANCEL != event.getAction()) &&
                (MotionEvent.ACTION_UP != event.getAction()) &&
                (MotionEvent.ACTION_MOVE != event.getAction())) {
            return null;
        }

        final int x = event.getX();
        final int y = event.getY();

        // MOVE keeps flag 0, DOWN gives 0x2, and UP and CANCEL give 0x4.
        int flag = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                flag = 0x00000002;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                flag = 0x00000004;
                break;
        }

        // The milliseconds are cast to int, so only the low 32 bits are sent and the value wraps.
        final int timeStamp = (int) System.currentTimeMillis();
        final int touchId = event.getMainPointerId();

        // An empty list is passed, so no extra contacts are written.
        return _createTouchInputPacket(x, y, flag, touchId, timeStamp, new ArrayList<>());
    }

    private ByteBuffer _createTouchInputPacketAbsolute(SAMotionEvent event) {
        if ((MotionEvent.ACTION_DOWN != event.getAction()) &&
                (MotionEvent.ACTION_CANCEL != event.getAction()) &&
                (MotionEvent.ACTION_UP != event.getAction()) &&
                (MotionEvent.ACTION_MOVE != event.getAction())) {
            return null;
        }

        final int x = event.getX();
        final int y = event.getY();

        // DOWN gives 0x3, MOVE 0x1, and UP and CANCEL 0x5. The starting value 0x3 only matters if
        // the filter above lets through some other action.
        int flag = 0x00000003;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                flag = 0x00000003;
                break;

            case MotionEvent.ACTION_MOVE:
                flag = 0x00000001;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                flag = 0x00000005;
                break;
        }

        final int timeStamp = (int) System.currentTimeMillis();
        final List<ProtocolNetSmplTouchContactData> list = new ArrayList<>();

        List<SAMotionPointer> amp = event.getPointerList();
        // Index 0 is the main pointer, already sent as x and y, so the extras start at 1. At most
        // PROTOCOL_INP_TOUCH_MULTIPLE_MAX_CONTACT minus 1 extras are added. Example: 3 pointers
        // give 2 extras, each with the main contact's flag.
        for (int i = 1; i < amp.size() && i < Const.PROTOCOL_INP_TOUCH_MULTIPLE_MAX_CONTACT; ++i) {
            list.add(new ProtocolNetSmplTouchContactData(amp.get(i).pointerId, amp.get(i).point.x, amp.get(i).point.y, flag));
        }

        // This is the ID of pointer index 0, which matches x and y, since those come from the
        // event's first pointer.
        final int touchId = event.getMainPointerId();

        return _createTouchInputPacket(x, y, flag, touchId, timeStamp, list);
    }

    private ByteBuffer _createTouchInputPacket(int x, int y, int flag, int touchId, int timeStamp, List<ProtocolNetSmplTouchContactData> additionalContacts) {
        PROTOCOL_SPCDSK_SMPL_HEADER touchHeader = new PROTOCOL_SPCDSK_SMPL_HEADER();
        touchHeader.setHeaderType(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_TOUCH);
        touchHeader.setCountbyteDataFollowingHeader(0);
        touchHeader.setTouchX(x);
        touchHeader.setTouchY(y);
        touchHeader.setTouchResX(m_ViewResX);
        touchHeader.setTouchResY(m_ViewResY);
        touchHeader.setTouchFlag(flag, touchId);
        touchHeader.setTimeStamp(timeStamp);

        // The contact count and contact data are written only when extras exist. Otherwise the
        // header keeps its own defaults for them.
        if (!additionalContacts.isEmpty()) {
            touchHeader.setTouchCountContactsAdditional(additionalContacts.size());

            for (int i = 0; i < additionalContacts.size(); ++i) {
                touchHeader.setTouchContactDataMultiTouch(i, additionalContacts.get(i));
            }
        }

        return ByteBuffer.wrap(touchHeader.getByteArrayData());
    }
}
