/*
 * Records the notification switch as "on" or "off".
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;

public class NotificationAnalyticsEvent extends AbstractAnalyticsEvent {
    public NotificationAnalyticsEvent(String uuid, boolean isOn) {
        super(uuid, UniteLAVIEAnalytics.Event.NOTIFICATION);
        addParams(isOn);
    }

    private void addParams(boolean isOn) {
        this.putString(UniteLAVIEAnalytics.Param.NOTIFICATION, isOn ? "on" : "off");
    }
}
