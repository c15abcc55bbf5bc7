/*
 * A message with no fields, whose only content is its StopProjection type.
 */
package com.talraro.unitelavie.service.core.protocol;

public class StopProjectionMessage extends AbstractMessage {
    public StopProjectionMessage() {
        super(MessageType.StopProjection);
    }
}
