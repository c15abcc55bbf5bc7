/*
 * JSON message of type ExitGroup with no fields beyond the random id and type.
 */
package com.talraro.unitelavie.service.core.protocol;

public class ExitGroupMessage extends AbstractMessage {

    public ExitGroupMessage() {
        super(MessageType.ExitGroup);
    }
}
