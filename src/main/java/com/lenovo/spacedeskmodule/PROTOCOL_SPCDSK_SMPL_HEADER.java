/*
 * Wraps ProtocolSmplHeader for the display module: every getter and setter passes straight through
 * to it. Only the enum-typed ones translate, writing an enum's ordinal or reading a stored number
 * back as the constant at that index. Fields are grouped by the header type they belong to, as the
 * section comments mark. A header is filled by setting its type, the count of bytes that follow
 * and the fields of that type. It is read by loading bytes with setByteArrayData and asking for
 * the fields of the type found.
 */
package com.lenovo.spacedeskmodule;

import com.talraro.unitelavie.performshare.ProtocolNetSmplTouchContactData;
import com.talraro.unitelavie.performshare.ProtocolSmplHeader;

/**
 * The 128-byte protocol header of the display module. Layout and byte order are those of
 * performshare.ProtocolSmplHeader, which holds the bytes; this class only turns the CONST enums
 * into the ints stored there and back. The byte array is the live one, so setters change bytes a
 * caller already holds.
 */
class PROTOCOL_SPCDSK_SMPL_HEADER {

    /**
     * Created with the object and never replaced, so every getter and setter works on the same
     * bytes.
     */
    private final ProtocolSmplHeader m_Header = new ProtocolSmplHeader();

    public byte[] getByteArrayData() {
        return m_Header.getByteArrayData();
    }

    public void setByteArrayData(byte[] arrayByteData) {
        // Loads a received header; every getter afterwards reads from those bytes.
        m_Header.setByteArrayData(arrayByteData);
    }

    public void setHeaderType(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE headerType) {
        // For example, PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_PING is written as 1 and _FRAMEBUFFER as
        // 2, by their position in CONST.
        m_Header.setHeaderType(headerType.ordinal());
    }

    /**
     * Never null: types a server does not send (7, 9 to 13) and unknown values read as
     * PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX.
     */
    public CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE getHeaderType() {
        // The stored number picks the constant at that index, so 4 reads back as CURSOR_POSITION
        // and 14 as AUDIO.
        return CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.values()[m_Header.getHeaderType()];
    }

    public int getHeaderTypeOrdinal() {
        // Gives the number as stored, without looking it up in the enum.
        return m_Header.getHeaderTypeOrdinal();
    }

    public void setCountbyteDataFollowingHeader(int count) {
        m_Header.setCountByteDataFollowingHeader(count);
    }

    public int getCountbyteDataFollowingHeader() {
        return m_Header.getCountByteDataFollowingHeader();
    }

    // identification
    public void setProtocolVersionNumberMajor(int value) {
        // Major and minor are set in separate calls, as plain ints with no range check here.
        m_Header.setProtocolVersionNumberMajor(value);
    }

    public void setProtocolVersionNumberMinor(int value) {
        m_Header.setProtocolVersionNumberMinor(value);
    }

    public void setClientType(CONST.PROTOCOL_SPCDSK_SMPL_CLIENT_TYPE clientType) {
        // Display monitor goes out as 0 and audio as 3, with the reserved constants filling 1 and
        // 2.
        m_Header.setClientType(clientType.ordinal());
    }

    public void setOSType(CONST.PROTOCOL_SPCDSK_SMPL_OS_TYPE osType) {
        // Android goes out as 3.
        m_Header.setOSType(osType.ordinal());
    }

    public void setCompressionTypeDesired(CONST.PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE compressionType) {
        // For example, MJPEG_D1_00 is sent as 3.
        m_Header.setCompressionTypeDesired(compressionType.ordinal());
    }

    public void setSubsampling(CONST.TJSAMP subsampling) {
        // TJSAMP_420 is sent as 2.
        m_Header.setSubsampling(subsampling.ordinal());
    }

    public void setQuality(int value) {
        m_Header.setQuality(value);
    }

    public void setFrameRateLimitation(short limit) {
        // A short, like the client feature flags below, passed on without a range check.
        m_Header.setFrameRateLimitation(limit);
    }

    public void setClientFeatureFlag(short flags) {
        m_Header.setClientFeatureFlag(flags);
    }

    public void setLicensingInformation(int value) {
        m_Header.setLicensingInformation(value);
    }

    public void setResolutionsListCount(int value) {
        // The count travels with the X and Y arrays; this class does not compare it with their
        // lengths.
        m_Header.setResolutionsListCount(value);
    }

    public void setResolutionX(int[] x) {
        m_Header.setResolutionX(x);
    }

    public void setResolutionY(int[] y) {
        m_Header.setResolutionY(y);
    }

    // rotation and ping
    public void setRotation(int value) {
        m_Header.setRotation(value);
    }

    public void setPingOption(long option) {
        // Takes a long, while the ping options in CONST are enum ordinals; an echo request, for
        // example, is 1.
        m_Header.setPingOption(option);
    }

    public long getPingOption() {
        return m_Header.getPingOption();
    }

    // frame buffer and visibility
    public int getFrameBufferWidth() {
        return m_Header.getFrameBufferWidth();
    }

    public int getFrameBufferHeight() {
        return m_Header.getFrameBufferHeight();
    }

    public int getFrameBufferPitch() {
        return m_Header.getFrameBufferPitch();
    }

    public int getFrameBufferFormat() {
        return m_Header.getFrameBufferFormat();
    }

    public int getUpdateRectLeft() {
        return m_Header.getUpdateRectLeft();
    }

    public int getUpdateRectTop() {
        return m_Header.getUpdateRectTop();
    }

    public int getUpdateRectRight() {
        return m_Header.getUpdateRectRight();
    }

    public int getUpdateRectBottom() {
        return m_Header.getUpdateRectBottom();
    }

    /**
     * Never null: unknown values read as PROTOCOL_SPCDSK_SMPL_MAX.
     */
    public CONST.PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE getCompressionType() {
        // The stored number indexes the enum: 4 reads back as MJPEG_D2_00 and 2 as MPEG.
        return CONST.PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE.values()[m_Header.getCompressionType()];
    }

    /**
     * Never null: unknown values read as TJSAMP_420.
     */
    public CONST.TJSAMP getJpegSubsampling() {
        // The stored number indexes TJSAMP, so 0 is TJSAMP_444 and 3 is TJSAMP_GRAY.
        return CONST.TJSAMP.values()[m_Header.getJpegSubsampling()];
    }

    public int getJpegQuality() {
        return m_Header.getJpegQuality();
    }

    public int getFragmentInfo() {
        return m_Header.getFragmentInfo();
    }

    public int getVisibility() {
        return m_Header.getVisibility();
    }

    // mouse
    public void setMouseX(int value) {
        m_Header.setMouseX(value);
    }

    public void setMouseY(int value) {
        m_Header.setMouseY(value);
    }

    public void setMouseButtonData(int value) {
        m_Header.setMouseButtonData(value);
    }

    public void setMouseButtonFlag(int value) {
        m_Header.setMouseButtonFlag(value);
    }

    public void setMouseFlag(int value) {
        m_Header.setMouseFlag(value);
    }

    // keyboard
    public void setKeybdVKeyCode(int value) {
        m_Header.setKeyboardVKeyCode(value);
    }

    public void setKeybdScanCode(int value) {
        m_Header.setKeyboardScanCode(value);
    }

    public void setKeybdFlags(int value) {
        m_Header.setKeyboardFlags(value);
    }

    public void setKeybdTime(int value) {
        m_Header.setKeyboardTime(value);
    }

    // touch
    public void setTouchX(int value) {
        m_Header.setTouchX(value);
    }

    public void setTouchY(int value) {
        m_Header.setTouchY(value);
    }

    public void setTouchResX(int value) {
        m_Header.setTouchResX(value);
    }

    public void setTouchResY(int value) {
        m_Header.setTouchResY(value);
    }

    public void setTouchFlag(int flag, int id) {
        m_Header.setTouchFlag(flag, id);
    }

    public void setTimeStamp(int time) {
        m_Header.setTimeStamp(time);
    }

    public void setTouchCountContactsAdditional(int value) {
        m_Header.setTouchCountContactsAdditional(value);
    }

    public void setTouchContactDataMultiTouch(int index, ProtocolNetSmplTouchContactData data) {
        m_Header.setTouchContactDataMultiTouch(index, data);
    }

    // pen
    public void setPenX(float value) {
        // Pen position and pressure are floats, unlike the int touch coordinates; the pen
        // resolution stays int.
        m_Header.setPenX(value);
    }

    public void setPenY(float value) {
        m_Header.setPenY(value);
    }

    public void setPenResX(int value) {
        m_Header.setPenResX(value);
    }

    public void setPenResY(int value) {
        m_Header.setPenResY(value);
    }

    public void setPenPressure(float value) {
        m_Header.setPenPressure(value);
    }

    public void setPenIsContact(int value) {
        m_Header.setPenIsContact(value);
    }
}
