/*
 * JSON reply of type InitProjectionResult that carries an error value under the key error. It also
 * holds device and custom resolutions under the same device_resolution and custom_resolution keys
 * that InitProjectionMessage uses.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.InitProjectionError;
import com.talraro.unitelavie.service.common.models.ScreenResolution;

public class InitProjectionResultMessage extends AbstractMessage {

    @JSONField(name = "error")
    private InitProjectionError error;

    @JSONField(name = "device_resolution")
    private ScreenResolution deviceResolution;

    @JSONField(name = "custom_resolution")
    private ScreenResolution customResolution;

    public InitProjectionResultMessage() {
        super(MessageType.InitProjectionResult);
    }

    /**
     * Sets only the error. Both resolutions stay null unless their setters are called afterwards,
     * and a null error is stored as given.
     */
    public InitProjectionResultMessage(InitProjectionError error) {
        super(MessageType.InitProjectionResult);
        this.error = error;
    }

    public InitProjectionError getError() {
        return error;
    }

    public void setError(InitProjectionError error) {
        this.error = error;
    }

    public ScreenResolution getDeviceResolution() {
        return deviceResolution;
    }

    public void setDeviceResolution(ScreenResolution deviceResolution) {
        this.deviceResolution = deviceResolution;
    }

    public ScreenResolution getCustomResolution() {
        return customResolution;
    }

    public void setCustomResolution(ScreenResolution customResolution) {
        this.customResolution = customResolution;
    }
}
