/*
 * Accept reply that reuses every ConnectMessage field.
 */
package com.talraro.unitelavie.service.core.protocol;

/**
 * Positive answer to a ConnectMessage, describing the accepting machine and its group with the
 * same fields. groupPwd carries the AES-encrypted group password as text.
 */
public class AcceptMessage extends ConnectMessage {

    public AcceptMessage() {
        // Overwrites the Connect type set by the super constructor.
        setMsgType(MessageType.Accept);
    }
}
