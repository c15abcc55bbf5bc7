/*
 * Base for protocol messages sent as UTF-8 JSON. It holds the id and message type, written under
 * the keys id and msg_type, and subclasses add their own annotated fields. toString, toBytes and
 * length each serialize the whole object again with fastjson2.
 */
package com.talraro.unitelavie.service.core.protocol;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.annotation.JSONField;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public abstract class AbstractMessage implements Message{

    @JSONField(name = "id")
    private String id;
    @JSONField(name = "msg_type")
    private MessageType msgType;

    public AbstractMessage() {
    }

    public AbstractMessage(MessageType msgType) {
        // Each message built with a type gets a fresh random UUID as its id. Subclass constructors
        // that take an id replace it right after this.
        this.id = UUID.randomUUID().toString();
        this.msgType = msgType;
    }

    public AbstractMessage(String id, MessageType msgType) {
        this.id = id;
        this.msgType = msgType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    /**
     * Counts UTF-8 bytes, so it equals toBytes().length. It can exceed toString().length() when
     * the JSON holds multibyte characters.
     */
    public int length() {
        return JSON.toJSONString(this).getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public byte[] toBytes() {
        return JSON.toJSONString(this).getBytes(StandardCharsets.UTF_8);
    }
}
