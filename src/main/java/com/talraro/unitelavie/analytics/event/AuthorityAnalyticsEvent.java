/*
 * Records whether authority was enabled, as the text "enable" or "disable".
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;

public class AuthorityAnalyticsEvent extends AbstractAnalyticsEvent {
    public AuthorityAnalyticsEvent(String uuid, boolean enable) {
        super(uuid, UniteLAVIEAnalytics.Event.AUTHORITY);
        addParams(enable);
    }

    private void addParams(boolean enable) {
        this.putString(UniteLAVIEAnalytics.Param.AUTHORITY, enable ? "enable" : "disable");
    }
}
