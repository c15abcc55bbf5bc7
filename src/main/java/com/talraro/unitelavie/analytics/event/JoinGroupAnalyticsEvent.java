/*
 * Records a group-join attempt: success or fail, an error text and the screens string, under the
 * JOIN_GROUP event.
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;
import com.talraro.unitelavie.service.common.ConnectRejectReason;

public class JoinGroupAnalyticsEvent extends AbstractAnalyticsEvent {
    public JoinGroupAnalyticsEvent(String uuid, String screens, boolean isSuccess, ConnectRejectReason reason) {
        super(uuid, UniteLAVIEAnalytics.Event.JOIN_GROUP);
        addParams(screens, isSuccess, reason);
    }

    /**
     * Maps the three known reject reasons to fixed English text; null or any other reason gives
     * "unknown".
     */
    private String getFailReason(ConnectRejectReason reason) {
        if (reason != null) {
            switch (reason) {
                case UINotReady: {
                    return "the remote device is not ready";
                }
                case UserRejected: {
                    return "the remote device refuses to join";
                }
                case IncorrectGroupPwd: {
                    return "incorrect group password";
                }
            }
        }
        return "unknown";
    }

    private void addParams(String screens, boolean isSuccess, ConnectRejectReason reason) {
        // On success the reason is ignored and the error is "no_error"; for example a failed join
        // with IncorrectGroupPwd stores "fail" and "incorrect group password".
        String error = isSuccess ? "no_error" : getFailReason(reason);
        this.putString(UniteLAVIEAnalytics.Param.JOIN_GROUP, isSuccess ? "success" : "fail");
        this.putString(UniteLAVIEAnalytics.Param.ERROR, error);
        this.putString(UniteLAVIEAnalytics.Param.SCREENS, screens);
    }
}
