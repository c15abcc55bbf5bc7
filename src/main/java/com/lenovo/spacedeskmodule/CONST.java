/*
 * Holds the enums that the display module shares with the protocol code and the settings. For the
 * protocol enums only the order of the constants matters, because the ordinal is the number sent
 * or stored. Adding a constant anywhere but the end shifts every later number. The MAX entries are
 * not values of their own: each one stands at the count of the valid constants before it.
 */
package com.lenovo.spacedeskmodule;

/**
 * Enums of the display module. In every protocol enum the ordinal is the value on the wire; the
 * same values stand as ints or enums in com.talraro.unitelavie.performshare.Const, and
 * PROTOCOL_SPCDSK_SMPL_HEADER converts between the two when it reads or writes a header.
 * Reordering or inserting constants changes what is sent and how replies are read.
 */
public final class CONST {

    /**
     * Private and never called inside the class, so CONST cannot be instantiated; it only holds
     * nested enums.
     */
    private CONST() {
    }

    // Ordinal is the value stored by SASettings.setEncryptionType.
    public enum EncryptionType {
        /**
         * TLS1_2 is stored as 0 and TLS1_3 as 1. Putting a new version in front would change what
         * an already saved setting means.
         */
        TLS1_2,
        TLS1_3
    }

    public enum NetworkInterfaceType {
        ETHERNET,
        WIFI,
        USB,
        WIFIDIRECT
    }

    // A new buffer is UNINITIALIZED, which is neither CLEAR nor PRESENT.
    public enum SA_THREAD_RENDER_OPTION {
        SA_THREAD_RENDERER_OPTION_UNINITIALIZED,
        SA_THREAD_RENDERER_OPTION_PRESENT,
        SA_THREAD_RENDERER_OPTION_CLEAR
    }

    public enum PROTOCOL_V3DDK_SMPL_COLOR_TYPE {
        /**
         * Undefined is 0 and the four unused entries only hold places, so the three YUV formats
         * keep 5, 6 and 7.
         */
        PROTOCOL_V3DDK_SMPL_COLOR_UNDEFINED,
        PROTOCOL_V3DDK_SMPL_UNUSED1,
        PROTOCOL_V3DDK_SMPL_UNUSED2,
        PROTOCOL_V3DDK_SMPL_UNUSED3,
        PROTOCOL_V3DDK_SMPL_UNUSED4,
        PROTOCOL_V3DDK_SMPL_COLOR_YUV444,   /* 5 */
        PROTOCOL_V3DDK_SMPL_COLOR_YUV422,   /* 6 */
        PROTOCOL_V3DDK_SMPL_COLOR_YUV420,   /* 7 */
        /**
         * MAX is 8, one past YUV420.
         */
        PROTOCOL_V3DDK_SMPL_COLOR_MAX
    }

    public enum SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION {
        /**
         * Legacy is 0, echo request 1 and echo reply 2; MAX (3) is the count, not an option of its
         * own.
         */
        SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_LEGACY,
        SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_ECHO_REQUEST,
        SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_ECHO_REPLY,
        SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_MAX
    }

    // Chroma subsampling, Const.TJSAMP_444 (0) to Const.TJSAMP_411 (5).
    public enum TJSAMP {
        /**
         * TJSAMP_444 has ordinal 0, TJSAMP_420 2 and TJSAMP_GRAY 3;
         * PROTOCOL_SPCDSK_SMPL_HEADER.setSubsampling writes the ordinal.
         */
        TJSAMP_444,
        TJSAMP_422,
        TJSAMP_420,
        TJSAMP_GRAY,
        TJSAMP_440,
        TJSAMP_411
    }

    // Const.PROTOCOL_SMPL_HEADER_TYPE_*; 7 and 9 are the flow control ack and the rotation.
    public enum PROTOCOL_SPCDSK_SMPL_HEADER_TYPE {
        /**
         * PROTOCOL_SPCDSK_SMPL_HEADER.getHeaderType indexes values() with the stored number, so
         * these slots must stay in wire order. MAX at 15 is the number of types.
         */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION,            /* 0 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_PING,                      /* 1 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER,               /* 2 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_VISIBILITY,                /* 3 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_CURSOR_POSITION,           /* 4 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_CURSOR_BITMAP,             /* 5 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_POWER_SUSPEND_HIBERNATE,   /* 6 */
        PROTOCOL_SPACEDESK_FRAMEBUFFER_FLOW_CONTROL_ACK,            /* 7 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_DISCONNECT,                /* 8 */
        PROTOCOL_SPACEDESK_ROTATION,                                /* 9 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_MOUSE,           /* 10 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_KEYBOARD,        /* 11 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_TOUCH,           /* 12 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_PEN,             /* 13 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_AUDIO,                     /* 14 */
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX                        /* 15 */
    }

    // Const.PROTOCOL_SMPL_COMPRESSION_*; the last one is Const.PROTOCOL_SMPL_MAX (6).
    public enum PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE {
        /**
         * Off is 0, MPEG 2 and MJPEG_D2_00 4; setCompressionTypeDesired sends the ordinal of the
         * chosen one.
         */
        PROTOCOL_SPCDSK_SMPL_COMPRESSION_OFF,
        PROTOCOL_SPCDSK_SMPL_COMPRESSION_YUV_PLAIN,
        PROTOCOL_SPCDSK_SMPL_COMPRESSION_MPEG,
        PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG_D1_00,
        PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG_D2_00,
        PROTOCOL_SPCDSK_SMPL_COMPRESSION_DMPEG_EXPERIMENTAL,
        PROTOCOL_SPCDSK_SMPL_MAX
    }

    // Display monitor is Const.PROTOCOL_SMPL_CLIENT_TYPE_DISPLAY_MONITOR (0); audio takes 3, as the
    // audio client type in hid.HIDEventSendParam. The reserved entries keep that ordinal.
    public enum PROTOCOL_SPCDSK_SMPL_CLIENT_TYPE {
        PROTOCOL_SPCDSK_SMPL_CLIENT_TYPE_DISPLAY_MONITOR,   /* 0 */
        RESERVED_DO_NOT_USE_1,
        RESERVED_DO_NOT_USE_2,
        PROTOCOL_SPCDSK_SMPL_CLIENT_TYPE_AUDIO              /* 3 */
    }

    // Android is Const.PROTOCOL_SMPL_OS_TYPE_ANDROID (3).
    public enum PROTOCOL_SPCDSK_SMPL_OS_TYPE {
        /**
         * Unknown is 0, WINDOWS_NATIVE 1, WINDOWS_UWP 2 and IOS 4.
         */
        PROTOCOL_SPCDSK_SMPL_OS_TYPE_UNKNOWN,
        PROTOCOL_SPCDSK_SMPL_OS_TYPE_WINDOWS_NATIVE,
        PROTOCOL_SPCDSK_SMPL_OS_TYPE_WINDOWS_UWP,
        PROTOCOL_SPCDSK_SMPL_OS_TYPE_ANDROID,               /* 3 */
        PROTOCOL_SPCDSK_SMPL_OS_TYPE_IOS
    }

    public enum PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE {
        /**
         * Ordinals run from WINDOWS_SERVER_R2_2008 at 0 to WINDOWS_11 at 9, with WINDOWS_10 at 7.
         * The host info carries one of these numbers in its u32 at byte 12.
         */
        PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_R2_2008,
        PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_7,
        PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_2012,
        PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_8_0,
        PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_R2_2012,
        PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_8_1,
        PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_2016,
        PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_10,
        PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_2022,
        PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_11
    }

    // Picks the dialog layout in SADialog.
    public enum GuiDialogBrandingType {
        AndroidOS,
        spacedesk
    }
}
