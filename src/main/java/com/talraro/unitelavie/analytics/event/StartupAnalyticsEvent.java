/*
 * Startup event carrying only the common fields.
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;

public class StartupAnalyticsEvent extends AbstractAnalyticsEvent {
    public StartupAnalyticsEvent(String uuid) {
        super(uuid, UniteLAVIEAnalytics.Event.START_UP);
    }
}
