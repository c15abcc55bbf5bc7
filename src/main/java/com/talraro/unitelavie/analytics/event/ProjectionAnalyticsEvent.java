/*
 * Records a projection attempt: the machine model, success or fail, and the error text as given.
 */
package com.talraro.unitelavie.analytics.event;

import com.talraro.unitelavie.analytics.UniteLAVIEAnalytics;

public class ProjectionAnalyticsEvent extends AbstractAnalyticsEvent {
    public ProjectionAnalyticsEvent(String uuid, String machineModel, boolean isSuccess, String error) {
        super(uuid, UniteLAVIEAnalytics.Event.PROJECTION);
        addParams(machineModel, isSuccess, error);
    }

    /**
     * The model is written under Param.MODEL, not DEVICE_MODEL.
     */
    private void addParams(String machineModel, boolean isSuccess, String error) {
        this.putString(UniteLAVIEAnalytics.Param.MODEL, machineModel);
        this.putString(UniteLAVIEAnalytics.Param.PROJECTION, isSuccess ? "success" : "fail");
        this.putString(UniteLAVIEAnalytics.Param.ERROR, error);
    }
}
