/*
 * JSON message of type InitProjection carrying an initiator role and two screen resolutions under
 * the keys initiator_role, device_resolution and custom_resolution. The only constructor takes no
 * arguments, so senders fill all three through the setters.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;
import com.talraro.unitelavie.service.common.WirelessDisplayInitiatorRole;
import com.talraro.unitelavie.service.common.models.ScreenResolution;

public class InitProjectionMessage extends AbstractMessage {

    @JSONField(name = "initiator_role")
    private WirelessDisplayInitiatorRole initiatorRole;

    @JSONField(name = "device_resolution")
    private ScreenResolution deviceResolution;

    @JSONField(name = "custom_resolution")
    private ScreenResolution customResolution;

    /**
     * Assigns a fresh random UUID as id. The role and both resolutions start as null until their
     * setters run.
     */
    public InitProjectionMessage() {
        super(MessageType.InitProjection);
    }

    public WirelessDisplayInitiatorRole getInitiatorRole() {
        return initiatorRole;
    }

    public void setInitiatorRole(WirelessDisplayInitiatorRole initiatorRole) {
        this.initiatorRole = initiatorRole;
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
