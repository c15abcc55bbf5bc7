/*
 * Gathers the compile-time constants shared by the package: wire header type codes, compression
 * and chroma subsampling codes, keyboard, mouse and touch flag bits, log tags, resolution list
 * indices and several small enums. The @IntDef annotations have SOURCE retention, so lint can
 * check that an int parameter takes only a listed value, and nothing is kept at runtime.
 * EventMsgManager takes header types and touch flags from here when it builds packets, and the
 * input connection takes keyboard flags when it sends commands. Many groups are bit flags that are
 * meant to be OR-ed, for example touch DOWN | ABSOLUTE = 3.
 */
package com.talraro.unitelavie.performshare;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds only static members and is final, so it is used through the class name and never
 * instantiated or extended.
 */
public final class Const {

    /**
     * Number of clicks required to enable the extended menu
     */
    public static final int COUNT_REQUIRED_CLICKS_FOR_EXTENDED_MENU_ENABLE = 7;

    // Number of chroma subsampling options
    public static final int TJ_NUMSAMP = 6;

    /**
     * Keyboard events
     * Flags:
     * Indicate various aspects of the keyboard input.
     */
    public static final int KEY_EVENTF_KEYUP = 0x0002;
    /**
     * 0x0020 is the Unicode code point of the space character.
     */
    public static final int KEY_UNICODE_SPACE = 0x0020;

    // Mouse events
    public static final int MOUSE_EVENT_MOVE = 0x0001;
    /**
     * Each mouse value is a distinct single bit (0x0001 up to 0x0100, then 0x0800), so several can
     * be OR-ed into one flag word; createMouseMovePacket sends MOVE on its own.
     */
    public static final int MOUSE_EVENT_LEFT_DOWN = 0x0002;
    public static final int MOUSE_EVENT_LEFT_UP = 0x0004;
    public static final int MOUSE_EVENT_RIGHT_DOWN = 0x0008;
    public static final int MOUSE_EVENT_RIGHT_UP = 0x0010;
    public static final int MOUSE_EVENT_MIDDLE_DOWN = 0x0020;
    public static final int MOUSE_EVENT_MIDDLE_UP = 0x0040;
    public static final int MOUSE_EVENT_XDOWN = 0x0080;
    public static final int MOUSE_EVENT_XUP = 0x0100;
    public static final int MOUSE_EVENT_WHEEL = 0x0800;

    //region CONST
    // Default audio Sample Rate
    public static final int SAAUDIORENDERER_DEFAULT_SAMPLE_RATE = 48000;

    // Log tags
    public static final String TAG_SETTINGS = "SA_SETTINGS";

    /**
     * Every tag starts with SA_, so a single prefix filter in the log shows all of this app's
     * channels together.
     */
    public static final String TAG_EXTENDED = "SA_EXTENDED";

    public static final String TAG_NET_DISCOVERY = "SA_NETWORK_DISCOVERY";

    public static final String TAG_NET_DISPLAY = "SA_NETWORK_DISPLAY";

    public static final String TAG_NET_INPUT = "SA_NETWORK_INPUT";

    public static final String TAG_CONNECTION_SYNC = "SA_CONNECTION_SYNC";

    public static final String TAG_THREAD_SYNC = "SA_THREAD_SYNC";

    public static final String TAG_RENDERING = "SA_RENDERING";

    public static final String TAG_NET_CONNECTION = "SA_NETWORK_CONNECTION";

    public static final String TAG_AUDIO = "SA_AUDIO";

    public static final String TAG_INPUT_KEYBOARD = "SA_INPUT_KEYBOARD";

    public static final String TAG_INPUT_PEN = "SA_INPUT_PEN";

    public static final String TAG_FSTM = "SA_FSTM";
    //endregion

    //region ENUM
    /**
     * The network interface types
     */
    public enum NetworkInterfaceType {
        ETHERNET,
        WIFI,
        USB,
        WIFIDIRECT
    }

    /**
     * Render thread options.
     */
    public enum SA_THREAD_RENDER_OPTION {
        SA_THREAD_RENDERER_OPTION_UNINITIALIZED,
        SA_THREAD_RENDERER_OPTION_PRESENT,
        SA_THREAD_RENDERER_OPTION_CLEAR
    }

    /**
     * Allowed values of the header type.
     */
    @IntDef(value = {
            PROTOCOL_SMPL_HEADER_TYPE_IDENTIFICATION,
            PROTOCOL_SMPL_HEADER_TYPE_PING,
            PROTOCOL_SMPL_HEADER_TYPE_FRAMEBUFFER,
            PROTOCOL_SMPL_HEADER_TYPE_VISIBILITY,
            PROTOCOL_SMPL_HEADER_TYPE_CURSOR_POSITION,
            PROTOCOL_SMPL_HEADER_TYPE_CURSOR_BITMAP,
            PROTOCOL_SMPL_HEADER_TYPE_POWER_SUSPEND_HIBERNATE,
            PROTOCOL_SMPL_HEADER_TYPE_DISCONNECT,
            PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_MOUSE,
            PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_KEYBOARD,
            PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_TOUCH,
            PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_PEN,
            PROTOCOL_SMPL_HEADER_TYPE_AUDIO,
            PROTOCOL_SMPL_HEADER_TYPE_MAX
    })

    // Retention source that determines how the annotation is stored.
    // The default value is CLASS, which is stored in the .class file but not included at runtime.
    // Optional values: RUNTIME CLASS SOURCE
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProtocolSMPLHeaderType {
    }

    /**
     * Allowed values of the compression type.
     */
    @IntDef(flag = true, value = {
            PROTOCOL_SMPL_COMPRESSION_OFF,
            PROTOCOL_SMPL_COMPRESSION_YUV_PLAIN,
            PROTOCOL_SMPL_COMPRESSION_MPEG,
            PROTOCOL_SMPL_COMPRESSION_MJPEG_D1_00,
            PROTOCOL_SMPL_COMPRESSION_MJPEG_D2_00,
            PROTOCOL_SMPL_COMPRESSION_DMPEG_EXPERIMENTAL
    })

    // Retention source that determines how the annotation is stored.
    // The default value is CLASS, which is stored in the.class file but not included at runtime.
    // Optional values: RUNTIME CLASS SOURCE
    @Retention(RetentionPolicy.SOURCE)
    public @interface ProtocolSMPLCompressionType {
    }

    @IntDef({TJSAMP_444, TJSAMP_422, TJSAMP_420,
            TJSAMP_GRAY, TJSAMP_440, TJSAMP_411})

    // Retention source that determines how the annotation is stored.
    // The default value is CLASS, which is stored in the .class file but not included at runtime.
    // Optional values: RUNTIME CLASS SOURCE
    @Retention(RetentionPolicy.SOURCE)
    public @interface TJSAMP {
    }

    /**
     * The server's client connection state.
     */
    public enum CLIENT_SPCDSK_EVENT {
        DISCONNECTED_BY_USER,
        DISCONNECTED_UNINTENTIONALLY,
        AUDIO_ON,
        AUDIO_OFF,
    }

    public enum ActivityDestructionType {
        None,
        Gracefully_Destroyed,
        Forcefully_Destroyed
    }

    /**
     * Supported TLS versions.
     */
    public enum EncryptionType {
        TLS1_2,
        TLS1_3
    }

    // OpenPerformShare protocol constant
    public static final int PROTOCOL_SMPL_OS_TYPE_ANDROID = 3;
    /**
     * Major and minor together give protocol version 4.8.
     */
    public static final int PROTOCOL_SMPL_CURRENT_VERSION_MAJOR = 4;
    public static final int PROTOCOL_SMPL_CURRENT_VERSION_MINOR = 8;
    /**
     * 4096 equals the width of the widest entry in the resolution list,
     * SA_RESOLUTION_CUSTOM_LIST_4096x2160.
     */
    public static final int SRM_CONST_MAX_RESOLUTION_X = 4096;

    //region PROTOCOL_SPCDSK_INP_OS_TYPE
    enum PROTOCOL_SPCDSK_INP_OS_TYPE {
        PROTOCOL_SPCDSK_INP_OS_TYPE_UNKNOWN,
        PROTOCOL_SPCDSK_INP_OS_TYPE_WINDOWS_NATIVE,
        PROTOCOL_SPCDSK_INP_OS_TYPE_WINDOWS_UWP,
        /**
         * The ordinal of ANDROID is 3, the same value as PROTOCOL_SMPL_OS_TYPE_ANDROID, so
         * reordering or inserting constants above it would break that match.
         */
        PROTOCOL_SPCDSK_INP_OS_TYPE_ANDROID,          /* 3 */
        PROTOCOL_SPCDSK_INP_OS_TYPE_IOS,
        PROTOCOL_SPCDSK_INP_OS_TYPE_MAX
    }

    //region PROTOCOL_SPCDSK_INP_ CLIENT_TYPE
    enum PROTOCOL_SPCDSK_INP_CLIENT_TYPE {
        /**
         * The three reserved entries only take ordinals 0 to 2, so KTM keeps ordinal 3; removing
         * them would shift it.
         */
        RESERVED_DO_NOT_USE_1,
        RESERVED_DO_NOT_USE_2,
        RESERVED_DO_NOT_USE_3,
        PROTOCOL_SPCDSK_INP_CLIENT_TYPE_KTM,          /* 3 */
        PROTOCOL_SPCDSK_INP_CLIENT_TYPE_MAX
    }

    /**
     * OpenPerformShare client header type
     */
    public static final int PROTOCOL_SMPL_HEADER_TYPE_IDENTIFICATION = 0;
    public static final int PROTOCOL_SMPL_HEADER_TYPE_PING = 1;
    public static final int PROTOCOL_SMPL_HEADER_TYPE_FRAMEBUFFER = 2;
    public static final int PROTOCOL_SMPL_HEADER_TYPE_VISIBILITY = 3;
    public static final int PROTOCOL_SMPL_HEADER_TYPE_CURSOR_POSITION = 4;
    public static final int PROTOCOL_SMPL_HEADER_TYPE_CURSOR_BITMAP = 5;
    public static final int PROTOCOL_SMPL_HEADER_TYPE_POWER_SUSPEND_HIBERNATE = 6;
    /**
     * No header type here takes 7 or 9, so the codes are not contiguous and cannot be used
     * directly as array indices without gaps.
     */
    public static final int PROTOCOL_SMPL_HEADER_TYPE_DISCONNECT = 8;
    public static final int PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_MOUSE = 10;
    /**
     * EventMsgManager writes 11 for both hardware and software keyboard packets; the two differ
     * only in the keyboard flags and fields set after the type.
     */
    public static final int PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_KEYBOARD = 11;
    /**
     * EventMsgManager sets 10 for mouse move packets, 12 for multi-touch packets and 13 for pen
     * packets.
     */
    public static final int PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_TOUCH = 12;
    public static final int PROTOCOL_SMPL_HEADER_TYPE_EVT_INPUT_PEN = 13;
    public static final int PROTOCOL_SMPL_HEADER_TYPE_AUDIO = 14;
    /**
     * MAX is one past the highest real type (AUDIO = 14), so it serves as an upper bound and is
     * not a message type.
     */
    public static final int PROTOCOL_SMPL_HEADER_TYPE_MAX = 15;

    /**
     * OpenPerformShare client header data type
     */
    public static final int PROTOCOL_SMPL_CLIENT_TYPE_DISPLAY_MONITOR = 0;
    public static final int PROTOCOL_SMPL_MAX = 6;

    /**
     * OpenPerformShare compression method
     */
    public static final int PROTOCOL_SMPL_COMPRESSION_OFF = 0;
    /**
     * Compression codes run 0 to 5 without gaps, and OFF is 0.
     */
    public static final int PROTOCOL_SMPL_COMPRESSION_YUV_PLAIN = 1;
    public static final int PROTOCOL_SMPL_COMPRESSION_MPEG = 2;
    public static final int PROTOCOL_SMPL_COMPRESSION_MJPEG_D1_00 = 3;
    public static final int PROTOCOL_SMPL_COMPRESSION_MJPEG_D2_00 = 4;
    public static final int PROTOCOL_SMPL_COMPRESSION_DMPEG_EXPERIMENTAL = 5;

    // chroma subsampling
    public static final int TJSAMP_444 = 0;
    /**
     * Subsampling indices run 0 to 5, and TJ_NUMSAMP = 6 counts them, so a new option needs both a
     * new index and a larger count.
     */
    public static final int TJSAMP_422 = 1;
    public static final int TJSAMP_420 = 2;
    public static final int TJSAMP_GRAY = 3;
    public static final int TJSAMP_440 = 4;
    public static final int TJSAMP_411 = 5;

    // Flags indicating the various aspects of the device's initial rotation
    public static final int DEVICE_INITIAL_ROTATION_TYPE_LANDSCAPE = 0;
    /**
     * Device rotation codes start at 0, while the server rotation codes below start at 1, so a
     * value from one group must not be read as the other.
     */
    public static final int DEVICE_INITIAL_ROTATION_TYPE_PORTRAIT = 1;

    // Flags indicating the various aspects of the server's rotation
    public static final int SERVER_ROTATION_TYPE_LANDSCAPE =  1;
    public static final int SERVER_ROTATION_TYPE_PORTRAIT = 2;
    public static final int SERVER_ROTATION_TYPE_REVERSE_LANDSCAPE = 3;
    public static final int SERVER_ROTATION_TYPE_REVERSE_PORTRAIT = 4;

    /**
     * 28 is the index of the last list entry (4096x2160), not a count; the list has 29 entries, 0
     * through 28.
     */
    public static final int SA_RESOLUTION_CUSTOM_LIST_MAX_SUPPORTED = 28;
    /**
     * The minimum width and height, 320x240, match entry 0 of the list.
     */
    public static final int SA_RESOLUTION_CUSTOM_LIST_MIN_SUPPORTED_X = 320;
    public static final int SA_RESOLUTION_CUSTOM_LIST_MIN_SUPPORTED_Y = 240;

    public static final int MAX_RESOLUTION_ARRAY_SIZE = 9;

    // Compiled Resolution List
    public static final int SA_RESOLUTION_CUSTOM_LIST_320x240 = 0;
    /**
     * Indices run without gaps and are sorted by width, then by height, so adding an entry in
     * between shifts every later index and the MAX_SUPPORTED value.
     */
    public static final int SA_RESOLUTION_CUSTOM_LIST_640x480 = 1;
    public static final int SA_RESOLUTION_CUSTOM_LIST_800x600 = 2;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1024x600 = 3;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1024x768 = 4;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1152x864 = 5;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1280x720 = 6;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1280x768 = 7;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1280x800 = 8;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1280x960 = 9;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1280x1024 = 10;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1360x768 = 11;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1366x768 = 12;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1400x1050 = 13;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1440x900 = 14;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1600x900 = 15;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1600x1200 = 16;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1680x1050 = 17;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1920x1080 = 18;
    public static final int SA_RESOLUTION_CUSTOM_LIST_1920x1200 = 19;
    public static final int SA_RESOLUTION_CUSTOM_LIST_2048x1152 = 20;
    public static final int SA_RESOLUTION_CUSTOM_LIST_2048x1536 = 21;
    public static final int SA_RESOLUTION_CUSTOM_LIST_2280x1080 = 22;
    public static final int SA_RESOLUTION_CUSTOM_LIST_2560x1440 = 23;
    public static final int SA_RESOLUTION_CUSTOM_LIST_2560x1600 = 24;
    public static final int SA_RESOLUTION_CUSTOM_LIST_2560x1920 = 25;
    public static final int SA_RESOLUTION_CUSTOM_LIST_2736x1824 = 26;
    public static final int SA_RESOLUTION_CUSTOM_LIST_3840x2160 = 27;
    /**
     * This last index equals SA_RESOLUTION_CUSTOM_LIST_MAX_SUPPORTED, and its width equals
     * SRM_CONST_MAX_RESOLUTION_X.
     */
    public static final int SA_RESOLUTION_CUSTOM_LIST_4096x2160 = 28;
    //endregion

    //region CONST
    // DSCP class selector CS7 in the traffic class byte
    public static final int TRAFFIC_CLASS_QOS_CLASS_SELECTOR_CS7 = 7 << 5;
    // TCP port of the main server
    public static final int PROTOCOL_IP_PORT_TCP_MAIN_SERVER = 28262;
    public static final int PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2_PACKET_SIZE = 308;
    // SMPL header size
    public static final int SMPL_HEADER_SIZE = 128;
    public static final int SMPL_DATA_SIZE = 334;

    // frameBuffer flow control ACK msg length
    public static final int PROTOCOL_FRAMEBUFFER_FLOW_CONTROL_ACK = 7;

    // max device hostname length in JAVA bytes
    public static final int MAX_HOSTNAME_LEN_IN_JAVA_BYTES = 256;
    //endregion

    //region Variables of discovery with respect to the features supported by our server settings
    public static final int PROTOCOL_SPCDSK_FEATURE_SUPPORT_DISCOVERY_OS_VERSION_ONLY_VALID_COMBINED_WITH_PEN_SUPPORT = 1;
    /**
     * Feature values are single bits (1, 2, 4, 8) that combine into one mask; for example, pen
     * plus ping response gives 2 | 4 = 6.
     */
    public static final int PROTOCOL_SPCDSK_FEATURE_SUPPORT_BIT_DEVICE_HID_PEN = 1 << 1;
    public static final int PROTOCOL_SPCDSK_FEATURE_SUPPORT_BIT_PING_RESPONSE = 1 << 2;
    public static final int PROTOCOL_SPCDSK_FEATURE_SUPPORT_BIT_SERVER_AUDIO_SPEAKER = 1 << 3;
    //endregion

    public enum PROTOCOL_V3DDK_SMPL_COLOR_TYPE {
        /**
         * UNDEFINED and the four UNUSED placeholders fill ordinals 0 to 4, so YUV444, YUV422 and
         * YUV420 get 5, 6 and 7, and MAX is 8; removing a placeholder would shift them.
         */
        PROTOCOL_V3DDK_SMPL_COLOR_UNDEFINED,
        PROTOCOL_V3DDK_SMPL_UNUSED1,
        PROTOCOL_V3DDK_SMPL_UNUSED2,
        PROTOCOL_V3DDK_SMPL_UNUSED3,
        PROTOCOL_V3DDK_SMPL_UNUSED4,
        PROTOCOL_V3DDK_SMPL_COLOR_YUV444,
        PROTOCOL_V3DDK_SMPL_COLOR_YUV422,
        PROTOCOL_V3DDK_SMPL_COLOR_YUV420,
        PROTOCOL_V3DDK_SMPL_COLOR_MAX
    }

    public enum SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION {
        /**
         * Ordinals are LEGACY 0, ECHO_REQUEST 1 and ECHO_REPLY 2, with MAX 3 as the bound.
         */
        SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_LEGACY,
        SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_ECHO_REQUEST,
        SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_ECHO_REPLY,
        SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_MAX,
    }

    public enum PROTOCOL_SPCDSK_INP_HEADER_TYPE {
        /**
         * These ordinals (0 to 4, MAX 5) form a separate numbering from the
         * PROTOCOL_SMPL_HEADER_TYPE codes; keyboard is 2 here but 11 there.
         */
        PROTOCOL_SPCDSK_NET_HEADER_TYPE_INPUT_CONNECT,
        PROTOCOL_SPCDSK_NET_HEADER_TYPE_INPUT_MOUSE,
        PROTOCOL_SPCDSK_NET_HEADER_TYPE_INPUT_KEYBOARD,
        PROTOCOL_SPCDSK_NET_HEADER_TYPE_INPUT_DISCONNECT,
        PROTOCOL_SPCDSK_NET_HEADER_TYPE_INPUT_TOUCH,
        PROTOCOL_SPCDSK_NET_HEADER_TYPE_MAX,
    }

    /**
     * EventMsgManager builds touch and pen flags from these bits: ACTION_DOWN sends DOWN |
     * ABSOLUTE = 3, ACTION_UP and ACTION_CANCEL send UP | ABSOLUTE = 5, and ACTION_MOVE sends
     * ABSOLUTE alone = 1.
     */
    public static final int PROTOCOL_INP_TOUCH_FLAG_ABSOLUTE = 0x0001;
    /**
     * RELATIVE is zero, so it cannot be tested with a bitwise AND; relative mode simply means the
     * ABSOLUTE bit is clear.
     */
    public static final int PROTOCOL_INP_TOUCH_FLAG_RELATIVE = 0x0000;
    public static final int PROTOCOL_INP_TOUCH_FLAG_DOWN     = 0x0002;
    public static final int PROTOCOL_INP_TOUCH_FLAG_UP       = 0x0004;

    // 7 multiTouch
    public static final int PROTOCOL_INP_TOUCH_MULTIPLE_MAX_CONTACT = 7;

    // keyboard event flags
    public static final int PROTOCOL_INP_KEYBOARD_FLAG_DOWN             = 0x0001;
    public static final int PROTOCOL_INP_KEYBOARD_FLAG_UP               = 0x0002;
    /**
     * The input connection sends every typed character other than newline and space with UNICODE
     * alone, with the character value in place of the scan code.
     */
    public static final int PROTOCOL_INP_KEYBOARD_FLAG_UNICODE          = 0x0004;
    public static final int PROTOCOL_INP_KEYBOARD_FLAG_DOWN_AND_UP      = 0x8000;

    /**
     * 0x00010000 is bit 16, above the 16-bit range the other keyboard flags use, so the flag field
     * must hold a full int; the input connection sends Enter, Space and Delete with this flag.
     */
    public static final int PROTOCOL_INP_KEYBOARD_FLAG_FORCE_SEND_INPUT = 0x00010000;

    public static final int PROTOCOL_ROTATION = 9;

    public static final int KEYEVENTF_EXTENDEDKEY = 0x0001;
    /**
     * Key-down is zero in both naming sets, so it is the absence of the up bit and not a bit of
     * its own.
     */
    public static final int KEYEVENTF_KEYDOWN     = 0x0000;

    public static final int KEY_EVENT_KEYDOWN     = 0x0000;
    /**
     * KEY_EVENT_KEYUP has the same value, 0x0002, as KEY_EVENTF_KEYUP.
     */
    public static final int KEY_EVENT_KEYUP       = 0x0002;

    /**
     * Menu display states: 0 for minimized and 1 for maximized.
     */
    public static final int GUI_MENU_DISPLAY_STATE_MINIMIZED = 0;
    public static final int GUI_MENU_DISPLAY_STATE_MAXIMIZED = 1;
}
