/*
 * Records a share between this Android device and a peer: it derives the peer's OS family from its
 * machine type and uses the share role to decide which side is sender or receiver. It also stores
 * the share type as text, the result and the error. The machineType, shareRole and shareType
 * arguments are dereferenced, so none may be null.
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;
import com.talraro.unitelavie.service.common.MachineType;
import com.talraro.unitelavie.service.common.ShareRole;
import com.talraro.unitelavie.service.common.ShareType;

public class ShareAnalyticsEvent extends AbstractAnalyticsEvent {
    public ShareAnalyticsEvent(String uuid, MachineType machineType, ShareRole shareRole, ShareType shareType, boolean isSuccess, String error) {
        super(uuid, UniteLAVIEAnalytics.Event.SHARE);
        addParams(machineType, shareRole, shareType, isSuccess, error);
    }

    private void addParams(MachineType machineType, ShareRole shareRole, ShareType shareType, boolean isSuccess, String error) {
        String deviceOS;
        // Android and iOS devices are matched by type; every other type is counted as Windows.
        if (machineType.equals(MachineType.AndroidPad) || machineType.equals(MachineType.AndroidPhone)) {
            deviceOS = "Android";
        } else if (machineType.equals(MachineType.IPad) || machineType.equals(MachineType.IPhone)) {
            deviceOS = "IOS";
        } else {
            deviceOS = "Windows";
        }
        // This device is always logged as Android; for example receiving from an IPhone stores
        // receiver "Android" and sender "IOS".
        if (shareRole.equals(ShareRole.RECEIVER)) {
            this.putString(UniteLAVIEAnalytics.Param.RECEIVER, "Android");
            this.putString(UniteLAVIEAnalytics.Param.SENDER, deviceOS);
        } else {
            this.putString(UniteLAVIEAnalytics.Param.RECEIVER, deviceOS);
            this.putString(UniteLAVIEAnalytics.Param.SENDER, "Android");
        }
        // Text maps to "text" and Url to "url"; any other share type is logged as "file".
        this.putString(UniteLAVIEAnalytics.Param.SHARE_TYPE, shareType.equals(ShareType.Text) ? "text" : (shareType.equals(ShareType.Url) ? "url" : "file"));
        this.putString(UniteLAVIEAnalytics.Param.SHARE, isSuccess ? "success" : "fail");
        this.putString(UniteLAVIEAnalytics.Param.ERROR, error);
    }
}
