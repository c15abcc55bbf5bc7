/*
 * Records leaving a group, with the screens string, success or fail under EXIT_GROUP, and an error
 * text.
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;

public class LeaveGroupAnalyticsEvent extends AbstractAnalyticsEvent {

    public LeaveGroupAnalyticsEvent(String uuid, String screens, boolean isSuccess, String error) {
        super(uuid, UniteLAVIEAnalytics.Event.LEAVE_GROUP);
        addParams(screens, isSuccess, error);
    }

    private void addParams(String screens, boolean isSuccess, String error) {
        this.putString(UniteLAVIEAnalytics.Param.SCREENS, screens);
        this.putString(UniteLAVIEAnalytics.Param.EXIT_GROUP, isSuccess ? "success" : "fail");
        // Unlike the join event, the error is stored exactly as given, even on success.
        this.putString(UniteLAVIEAnalytics.Param.ERROR, error);
    }

}
