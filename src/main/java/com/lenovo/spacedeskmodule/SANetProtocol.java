/*
 * Builds the byte packets the client sends to the host: a display identification request, an audio
 * identification request, and header-only rotation, disconnect, frame-acknowledge and ping-reply
 * packets. The display request carries the protocol version, client type, JPEG settings and a
 * resolution list. Every builder fills a fresh PROTOCOL_SPCDSK_SMPL_HEADER and serialises it
 * through getByteArrayData. The two connect requests then append an identification struct built
 * from the SASettings instance ID. The display request reads the native and custom resolution
 * flags from SASettings, so setQualityPreset must be called before DisplayConnectRequestCreate for
 * a new preset to reach the host.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import com.talraro.unitelavie.performshare.Const;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Singleton that builds outgoing protocol packets. Each Create method builds a new header, so the
 * calls share no packet state; only mQualityPreset persists between calls.
 */
public class SANetProtocol
{
    private static final String TAG = "SANetProtocol";
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly built instance.
     */
    private static volatile SANetProtocol sSANetProtocol = null;

    /**
     * Selects the JPEG profile in DisplayConnectRequestCreate. A value of 0 gives 4:2:0 at quality
     * 50 with frame-rate limitation 0, 1 (the default) gives 4:2:2 at quality 50 with limitation
     * 1, and 2 gives 4:4:4 at quality 100 with limitation 1.
     */
    private int mQualityPreset = 1;

    /**
     * Checks the field once without the lock and again inside it, so only the earliest callers pay
     * for synchronisation and exactly one instance is created.
     */
    public static SANetProtocol getInstance() {
        if (sSANetProtocol == null) {
            synchronized (SANetProtocol.class) {
                if (sSANetProtocol == null) {
                    sSANetProtocol = new SANetProtocol();
                }
            }
        }
        return sSANetProtocol;
    }

    private SANetProtocol() {
    }

    /**
     * There is no range check: a value other than 0, 1 or 2 is stored as is, and the display
     * request then sets none of subsampling, quality or frame-rate limitation.
     */
    public void setQualityPreset(int preset)
    {
        mQualityPreset = preset;
    }

    /**
     * The returned buffer's position sits at its end after the two puts and is not flipped, unlike
     * the wrap-based builders; a caller that reads the remaining bytes must flip it first or take
     * its backing array.
     */
    public ByteBuffer DisplayConnectRequestCreate()
    {
        PROTOCOL_SPCDSK_SMPL_HEADER header;
        PROTOCOL_SPCDSK_SMPL_DATA_IDENTIFICATION identify;
        // Nine slots are always serialised whatever the count; only slot 0 and, when both
        // resolution modes are on, slot 1 get values, and the rest stay 0.
        int[] resolutionX = new int[9];
        int[] resolutionY = new int[9];

        SASettings settings = SASettings.getInstance();

        header = new PROTOCOL_SPCDSK_SMPL_HEADER();
        header.setHeaderType(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION);

                /* Byte count = size of identification struct */
        header.setCountbyteDataFollowingHeader(Const.SMPL_DATA_SIZE);
        header.setProtocolVersionNumberMajor(4);
        header.setProtocolVersionNumberMinor(8);
        header.setClientType(CONST.PROTOCOL_SPCDSK_SMPL_CLIENT_TYPE.PROTOCOL_SPCDSK_SMPL_CLIENT_TYPE_DISPLAY_MONITOR);
        header.setOSType(CONST.PROTOCOL_SPCDSK_SMPL_OS_TYPE.PROTOCOL_SPCDSK_SMPL_OS_TYPE_ANDROID);
        header.setCompressionTypeDesired(CONST.PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG_D1_00);
        header.setClientFeatureFlag((short) 4);
        header.setLicensingInformation(0);
        int resolutionIndex = 0;

        Log.i(TAG, "IsNativeResEnabled : " + settings.IsNativeResEnabled());
        Log.i(TAG, "mQualityPreset is : " + mQualityPreset);

        // When enabled, native resolution takes slot 0 and advances the index, so the preset's
        // custom resolution lands in slot 1 after it, or in slot 0 when native is off.
        if (true == settings.IsNativeResEnabled())
        {
            resolutionX[resolutionIndex] = settings.getNativeResX();
            resolutionY[resolutionIndex] = settings.getNativeResY();
            resolutionIndex++;
        }

        if (mQualityPreset == 0)
        {
            header.setSubsampling(CONST.TJSAMP.TJSAMP_420);
            header.setQuality(50);
            header.setFrameRateLimitation((short) 0);
            if (true == settings.IsCustomResEnabled())
            {
                resolutionX[resolutionIndex] = 800;
                resolutionY[resolutionIndex] = 600;
            }
        }
        else if(mQualityPreset == 1)
        {
            header.setSubsampling(CONST.TJSAMP.TJSAMP_422);
            header.setQuality(50);
            header.setFrameRateLimitation((short) 1);
            if (true == settings.IsCustomResEnabled())
            {
                resolutionX[resolutionIndex] = 1280;
                resolutionY[resolutionIndex] = 800;
            }
        }
        else if(mQualityPreset == 2)
        {
            header.setSubsampling(CONST.TJSAMP.TJSAMP_444);
            header.setQuality(100);
            header.setFrameRateLimitation((short) 1);
            if (true == settings.IsCustomResEnabled())
            {
                resolutionX[resolutionIndex] = 1920;
                resolutionY[resolutionIndex] = 1080;
            }
        }

        Log.i(TAG, "getJpegSubsampling : " + header.getJpegSubsampling());
        Log.i(TAG, "getImageQuality : " + header.getJpegQuality());
        Log.i(TAG, "getFpsRate : " + header.getFrameBufferFormat());

        // Example: native enabled at 2560x1600, custom enabled and preset 1 give X [2560, 1280, 0,
        // ...], Y [1600, 800, 0, ...] and a count of 2; with native off, the same preset puts
        // 1280x800 in slot 0 and the count is 1.
        if (settings.IsNativeResEnabled() && settings.IsCustomResEnabled())
            header.setResolutionsListCount(2);
        else
            header.setResolutionsListCount(1);

        header.setResolutionX(resolutionX);
        header.setResolutionY(resolutionY);

        Log.i(TAG, "ResolutionX is: " + Arrays.toString(resolutionX));
        Log.i(TAG, "ResolutionY is: " + Arrays.toString(resolutionY));

        identify = new PROTOCOL_SPCDSK_SMPL_DATA_IDENTIFICATION(settings.getInstanceID());

        // Header bytes go first and the identification bytes follow them, matching the
        // following-byte count the header announces.
        ByteBuffer buffer = ByteBuffer.allocate(header.getByteArrayData().length + identify.getByteArrayData().length);
        buffer.put(header.getByteArrayData());
        buffer.put(identify.getByteArrayData());
        return buffer;
    }

    /**
     * Uses the same identification layout as the display request but with the audio client type,
     * and sets no compression, quality, resolution or feature fields, so those keep whatever a new
     * header holds.
     */
    public ByteBuffer AudioConnectPacketCreate()
    {
        PROTOCOL_SPCDSK_SMPL_HEADER header;
        PROTOCOL_SPCDSK_SMPL_DATA_IDENTIFICATION identify;

        SASettings settings = SASettings.getInstance();

        header = new PROTOCOL_SPCDSK_SMPL_HEADER();
        header.setHeaderType(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION);

                /* Byte count = size of identification struct */
        header.setCountbyteDataFollowingHeader(Const.SMPL_DATA_SIZE);
        header.setProtocolVersionNumberMajor(4);
        header.setProtocolVersionNumberMinor(8);
        header.setClientType(CONST.PROTOCOL_SPCDSK_SMPL_CLIENT_TYPE.PROTOCOL_SPCDSK_SMPL_CLIENT_TYPE_AUDIO);
        header.setOSType(CONST.PROTOCOL_SPCDSK_SMPL_OS_TYPE.PROTOCOL_SPCDSK_SMPL_OS_TYPE_ANDROID);

        identify = new PROTOCOL_SPCDSK_SMPL_DATA_IDENTIFICATION(settings.getInstanceID());

        ByteBuffer buffer = ByteBuffer.allocate(header.getByteArrayData().length + identify.getByteArrayData().length);
        buffer.put(header.getByteArrayData());
        buffer.put(identify.getByteArrayData());
        return buffer;
    }

    /**
     * The rotation value rides in the header itself and no data follows; ByteBuffer.wrap leaves
     * position 0, so the result is ready to read.
     */
    public ByteBuffer DisplayPacketOrientationCreate(int orientation)
    {
        PROTOCOL_SPCDSK_SMPL_HEADER header;

        header = new PROTOCOL_SPCDSK_SMPL_HEADER();
        header.setHeaderType(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPACEDESK_ROTATION);
                /* Byte count = size of struct following header */
        header.setCountbyteDataFollowingHeader(0);
        header.setRotation(orientation);

        return ByteBuffer.wrap(header.getByteArrayData());
    }

    /**
     * Header-only packet with a zero following-byte count, returned ready to read at position 0.
     */
    public ByteBuffer DisconnectPacketCreate()
    {
        PROTOCOL_SPCDSK_SMPL_HEADER header;

        header = new PROTOCOL_SPCDSK_SMPL_HEADER();
        header.setHeaderType(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_DISCONNECT);
        header.setCountbyteDataFollowingHeader(0);

        return ByteBuffer.wrap(header.getByteArrayData());
    }

    /**
     * Acknowledges a received frame for flow control; it is header-only, with no following data.
     */
    public ByteBuffer FrameAcknowledgePacketCreate()
    {
        PROTOCOL_SPCDSK_SMPL_HEADER header;

        header = new PROTOCOL_SPCDSK_SMPL_HEADER();
        header.setHeaderType(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPACEDESK_FRAMEBUFFER_FLOW_CONTROL_ACK);
        header.setCountbyteDataFollowingHeader(0);

        return ByteBuffer.wrap(header.getByteArrayData());
    }

    public ByteBuffer PingEchoReplyPacketCreate()
    {
        PROTOCOL_SPCDSK_SMPL_HEADER header;

        header = new PROTOCOL_SPCDSK_SMPL_HEADER();
        header.setHeaderType(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_PING);
        header.setCountbyteDataFollowingHeader(0);
        // The ping option goes out as the enum constant's ordinal, so reordering the constants in
        // CONST changes the value on the wire.
        header.setPingOption(CONST.SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION.SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_ECHO_REPLY.ordinal());

        return ByteBuffer.wrap(header.getByteArrayData());
    }
}
