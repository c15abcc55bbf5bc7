/*
 * A message with no fields, whose only content is the WebRTCClosed type.
 */
package com.talraro.unitelavie.service.core.protocol;

public class WebRTCClosedMessage extends AbstractMessage {
    public WebRTCClosedMessage() {
        super(MessageType.WebRTCClosed);
    }
}
