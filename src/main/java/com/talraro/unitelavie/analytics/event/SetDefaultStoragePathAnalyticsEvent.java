/*
 * Records the chosen default storage path as given.
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;

public class SetDefaultStoragePathAnalyticsEvent extends AbstractAnalyticsEvent {
    public SetDefaultStoragePathAnalyticsEvent(String uuid, String path) {
        super(uuid, UniteLAVIEAnalytics.Event.SET_DEFAULT_PATH);
        addParams(path);
    }

    private void addParams(String path) {
        this.putString(UniteLAVIEAnalytics.Param.DEFAULT_STORAGE_PATH, path);
    }
}
