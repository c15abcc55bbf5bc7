/*
 * Builds pen and pen-button packets as PROTOCOL_SPCDSK_SMPL_HEADER byte buffers. A pen packet
 * takes the point and pressure from an SAMotionEvent that has already been initialized, and sends
 * them together with the view resolution stored by SetViewResolution. The button packet uses a
 * mouse-type header in which only the button flag changes.
 */
package com.lenovo.spacedeskmodule;

import android.view.MotionEvent;

import java.nio.ByteBuffer;

public class SAInputPen {

    /**
     * The view size sent with every pen packet. It is zero until it is set.
     */
    private int m_ViewResX = 0;
    private int m_ViewResY = 0;

    public SAInputPen(int resX, int resY) {
        SetViewResolution(resX, resY);
    }

    public void SetViewResolution(int resX, int resY) {
        m_ViewResX = resX;
        m_ViewResY = resY;
    }

    /**
     * The coordinates are already mapped for orientation by SAMotionEvent.Initialize. Contact is 0
     * for ACTION_UP and ACTION_CANCEL; every other action counts as contact.
     */
    public ByteBuffer CreatePenPacket(SAMotionEvent event) {
        // The names say normalized, but these are the event's integer mapped coordinates widened
        // to float.
        final float normalizedX = event.getX();
        final float normalizedY = event.getY();
        // MotionEvent.getPressure without an index reads pointer index 0, the same pointer that
        // gives x and y.
        final float pressure = event.getPressure();
        final int isContact = (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction() ? 0 : 1);

        PROTOCOL_SPCDSK_SMPL_HEADER penHeader = new PROTOCOL_SPCDSK_SMPL_HEADER();
        penHeader.setHeaderType(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_PEN);
        penHeader.setCountbyteDataFollowingHeader(0);
        penHeader.setPenX(normalizedX);
        penHeader.setPenY(normalizedY);
        penHeader.setPenResX(m_ViewResX);
        penHeader.setPenResY(m_ViewResY);
        penHeader.setPenPressure(pressure);
        penHeader.setPenIsContact(isContact);

        return ByteBuffer.wrap(penHeader.getByteArrayData());
    }

    public ByteBuffer CreateSonarPenButtonPacket(boolean onButtonDown) {
        // Button down sets flag 0x10 and button up sets 0x08. The position, button data and mouse
        // flag fields are all zero.
        final int sonarButtonFlag = ( onButtonDown) ? 0x00000010 : 0x00000008;

        PROTOCOL_SPCDSK_SMPL_HEADER penHeader = new PROTOCOL_SPCDSK_SMPL_HEADER();
        penHeader.setHeaderType(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_MOUSE);
        penHeader.setCountbyteDataFollowingHeader(0);
        penHeader.setMouseButtonFlag(sonarButtonFlag);
        penHeader.setMouseButtonData(0);
        penHeader.setMouseX(0);
        penHeader.setMouseY(0);
        penHeader.setMouseFlag(0);

        return ByteBuffer.wrap(penHeader.getByteArrayData());
    }

}
