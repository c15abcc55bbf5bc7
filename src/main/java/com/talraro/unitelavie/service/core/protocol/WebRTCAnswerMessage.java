/*
 * Carries an SDP answer string as a WebRTCAnswer message under the "sdp" key. There is no
 * constructor that takes the SDP, so it is set with setSDP.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.annotation.JSONField;

public class WebRTCAnswerMessage extends AbstractMessage {

    /**
     * sdp
     */
    @JSONField(name = "sdp")
    private String SDP;

    public WebRTCAnswerMessage() {
        super(MessageType.WebRTCAnswer);
    }

    public String getSDP() {
        return SDP;
    }

    public void setSDP(String SDP) {
        this.SDP = SDP;
    }

}
