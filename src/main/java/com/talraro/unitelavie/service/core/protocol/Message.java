/*
 * Contract every protocol message meets: a settable id and message type, plus conversion of the
 * body to bytes.
 */
package com.talraro.unitelavie.service.core.protocol;

public interface Message {

    String getId();

    MessageType getMsgType();

    void setId(String id);

    void setMsgType(MessageType msgType);

    /**
     * 将消息体对象转换为字节流
     *
     * @return 消息体字节流
     */
    byte[] toBytes();
}
