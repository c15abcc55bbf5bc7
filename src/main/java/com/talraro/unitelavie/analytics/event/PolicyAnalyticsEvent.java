/*
 * Records the user's policy choice as "allow" or "reject".
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;

public class PolicyAnalyticsEvent extends AbstractAnalyticsEvent {
    public PolicyAnalyticsEvent(String uuid, boolean allow) {
        super(uuid, UniteLAVIEAnalytics.Event.POLICY);
        addParams(allow);
    }

    private void addParams(boolean allow) {
        this.putString(UniteLAVIEAnalytics.Param.POLICY, allow ? "allow" : "reject");
    }
}
