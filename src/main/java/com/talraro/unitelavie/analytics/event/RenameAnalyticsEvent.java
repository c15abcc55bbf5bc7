/*
 * Rename event carrying only the common fields.
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;

public class RenameAnalyticsEvent extends AbstractAnalyticsEvent {
    public RenameAnalyticsEvent(String uuid) {
        super(uuid, UniteLAVIEAnalytics.Event.RENAME);
    }
}
