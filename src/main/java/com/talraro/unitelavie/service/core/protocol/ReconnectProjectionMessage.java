/*
 * JSON message of type ReconnectProjection with no fields beyond the random id and type.
 */
package com.talraro.unitelavie.service.core.protocol;

public class ReconnectProjectionMessage extends AbstractMessage {
    public ReconnectProjectionMessage() {
        super(MessageType.ReconnectProjection);
    }
}
