/*
 * A message of type CalculateDataResult that carries no fields of its own.
 */
package com.talraro.unitelavie.service.core.protocol;

/**
 * Answer to CalculateData; decoded but read by no handler, so only the common keys are kept.
 */
public class CalculateDataResultMessage extends AbstractMessage {

    public CalculateDataResultMessage() {
        super(MessageType.CalculateDataResult);
    }
}
