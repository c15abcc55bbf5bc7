/*
 * Has no fields; its only content is the WebRTCReady type.
 */
package com.talraro.unitelavie.service.core.protocol;

/**
 * 准备好了
 */
public class WebRTCReadyMessage extends AbstractMessage {
    public WebRTCReadyMessage() {
        super(MessageType.WebRTCReady);
    }
}
