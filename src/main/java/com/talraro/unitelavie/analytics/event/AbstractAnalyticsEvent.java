/*
 * Base for every concrete analytics event: the constructor fills a Bundle with the user id, the
 * Android version and a timestamp, and the event name is kept apart. Subclasses add their own
 * fields through the protected put helpers, all from their constructors. toBundle returns the same
 * Bundle it writes into.
 */
package com.talraro.unitelavie.analytics.event;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;
import com.talraro.unitelavie.utils.DeviceUtils;

import java.util.Date;

public class AbstractAnalyticsEvent implements AnalyticsEvent {
    private final Bundle bundle = new Bundle();
    private final String eventType;

    public AbstractAnalyticsEvent(String uuid, String eventType) {
        this.bundle.putString(UniteLAVIEAnalytics.Param.UUID, uuid);
        this.bundle.putString(UniteLAVIEAnalytics.Param.ANDROID_VERSION, DeviceUtils.getAndroidVersion());
        // Date.toString gives readable text in the device's default time zone, not epoch
        // milliseconds.
        this.bundle.putString(UniteLAVIEAnalytics.Param.TIMESTAMP, new Date().toString());
        this.eventType = eventType;
    }

    @NonNull
    @Override
    public Bundle toBundle() {
        // The live Bundle is returned, so puts made after this call still show up in it.
        return this.bundle;
    }

    @NonNull
    @Override
    public String getEventType() {
        return this.eventType;
    }

    /**
     * A repeated key replaces the earlier value, as Bundle does.
     */
    protected void putString(String key, String value) {
        this.bundle.putString(key, value);
    }

    protected void putLong(String key, long value) {
        this.bundle.putLong(key, value);
    }

    protected void putInt(String key, int value) {
        this.bundle.putInt(key, value);
    }
}
