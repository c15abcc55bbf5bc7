/*
 * Holds process-wide settings: timeouts and intervals, port numbers, permission name lists,
 * preference and file-name keys, and small int codes, plus four static mutable collections shared
 * by any code that references this class. Every field is static and set when the class loads, and
 * the private constructor keeps the class from being instantiated.
 */
package com.talraro.unitelavie;

import android.annotation.SuppressLint;
import android.util.ArrayMap;

import com.talraro.unitelavie.service.common.ShareType;
import com.talraro.unitelavie.service.common.models.DataItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Constants {

    /**
     * A boxed Long equal to 10000, so reading it as a primitive unboxes it.
     */
    public static final Long DISCOVERY_GROUP_TIMEOUT = 1000 * 10L;

    /**
     * Points to the same Long object, so changing the value above changes both.
     */
    public static final Long MACHINE_CONNECT_TIMEOUT = DISCOVERY_GROUP_TIMEOUT;

    @SuppressLint("SdCardPath")
    public static final String DEFAULT_SAVE_PATH = "/storage/emulated/0/Download/UniteLavie";

    public static final int DISCOVERY_MACHINE_INTERVAL = 1000;
    /**
     * 3000, three times the base interval above.
     */
    public static final int DISCOVERY_MACHINE_INTERVAL_EX = 3 * 1000;

    public static final int MACHINE_MANAGER_TCP_PORT = 19680;
    public static final int MACHINE_DISCOVERY_UDP_PORT = 19685;
    public static final int MACHINE_MANAGER_UDP_PORT = 19686;

    public static final long MACHINE_TCP_HEARTBEAT_INTERVAL = 1000 * 10;
    /**
     * 30000, which is three heartbeat intervals of 10000.
     */
    public static final long MACHINE_TCP_HEARTBEAT_TIMEOUT = 1000 * 30;

    public static final int TIME_OUT_SHARE_CONFIRM = 1000 * 30;

    /**
     * Only the array reference is final; any caller can still overwrite its elements.
     */
    public static final String[] PERMISSION_LIST = new String[]{
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    public static final String[] PERMISSION_LIST_MEDIA = new String[]{
            "android.permission.READ_MEDIA_AUDIO",
            "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO"
    };

    public static final String SAVE_PATH_KEY = "savePath";

    public static final String REQUEST_PERMISSION_COUNT = "requestPermissionCount";

    /**
     * These collections are final only as references, so their contents can change at run time;
     * neither ArrayList nor ArrayMap synchronizes, so callers on several threads must coordinate
     * access.
     */
    public static final List<String> ACTION_SEND_CONTENT_LIST = new ArrayList<>();
    public static final List<String> ACTION_SEND_FILENAME_LIST = new ArrayList<>();
    public static final List<DataItem> ACTION_SEND_DATA_ITEM_LIST = new ArrayList<>();
    public static final Map<String, ShareType> ACTION_SEND_SHARE_TYPE = new ArrayMap<>();

    public static final String RELATIVE_PATH_CONFIG = "config";
    public static final String NAME_LOCAL_MACHINE_INFO = "local_machine_info.data";
    public static final String NAME_GROUP_INFO = "group_info.data";

    public static final String PROJECTION_FLOATING_BTN_POS_X = "projection_floating_btn_pos_x";
    public static final String PROJECTION_FLOATING_BTN_POS_Y = "projection_floating_btn_pos_y";
    public static final String PROJECTION_FLOATING_BTN_STATE = "projection_floating_btn_state";

    /**
     * Two distinct codes, 0 and 1, for the floating button's state.
     */
    public static final int PROJECTION_FLOATING_BTN_MAX = 0;
    public static final int PROJECTION_FLOATING_BTN_MIN = 1;

    public static final String CODE_KEY                = "code";
    public static final String CODE_PROJECTION_PARAM   = "codeProjectionParam";
    public static final String CODE_PROJECTION_MACHINE_ID_LIST   = "projectionMachineIdList";
    public static final String CODE_PROJECTION_MACHINE_ID_DIALOG_LIST   = "projectionMachineIdDialogList";
    public static final String CODE_IS_AGREE           = "isAgree";
    public static final String CODE_POLICY_VERSION_CODE= "CODE_POLICY_VERSION_CODE";

    /**
     * Ordered 0 to 2, so comparing by value keeps low below medium below high.
     */
    public static final int PROJECTION_QUALITY_LOW    = 0;
    public static final int PROJECTION_QUALITY_MEDIUM = 1;
    public static final int PROJECTION_QUALITY_HIGH   = 2;

    public static final String AUDIO_SWITCH="AUDIO_SWITCH";

    private Constants() {}


}
