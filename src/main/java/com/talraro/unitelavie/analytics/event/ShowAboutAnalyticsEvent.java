/*
 * About-page event carrying only the common fields.
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;

public class ShowAboutAnalyticsEvent extends AbstractAnalyticsEvent {
    public ShowAboutAnalyticsEvent(String uuid) {
        super(uuid, UniteLAVIEAnalytics.Event.SHOW_ABOUT);
    }
}
