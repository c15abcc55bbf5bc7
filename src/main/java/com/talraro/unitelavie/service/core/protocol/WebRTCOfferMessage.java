/*
 * Carries an SDP offer string as a WebRTCOffer message under the "sdp" key. It can be built empty
 * for deserialisation, or built directly with the SDP text.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;

public class WebRTCOfferMessage extends AbstractMessage {

    /**
     * sdp
     */
    @JSONField(name = "sdp")
    private String SDP;

    public WebRTCOfferMessage() {
        super(MessageType.WebRTCOffer);
    }

    public WebRTCOfferMessage(String sdp) {
        super(MessageType.WebRTCOffer);
        this.SDP = sdp;
    }

    public String getSDP() {
        return SDP;
    }

    public void setSDP(String SDP) {
        this.SDP = SDP;
    }
}
