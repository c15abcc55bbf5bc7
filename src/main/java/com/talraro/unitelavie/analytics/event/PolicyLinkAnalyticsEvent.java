/*
 * Records which policy link was opened, storing the URL under the hyperlink key.
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;

public class PolicyLinkAnalyticsEvent extends AbstractAnalyticsEvent {
    public PolicyLinkAnalyticsEvent(String uuid, String url) {
        super(uuid, UniteLAVIEAnalytics.Event.POLICY_LINK);
        addParams(url);
    }

    private void addParams(String url) {
        this.putString(UniteLAVIEAnalytics.Param.HYPERLINK, url);
    }
}
