/*
 * Contract for an analytics event: the parameter Bundle and the event name to log it under.
 */
package com.talraro.unitelavie.analytics.event;

import android.os.Bundle;

import androidx.annotation.NonNull;

public interface AnalyticsEvent {
    @NonNull
    Bundle toBundle();

    @NonNull
    String getEventType();
}
