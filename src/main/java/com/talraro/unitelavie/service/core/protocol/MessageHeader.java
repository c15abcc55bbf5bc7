package com.talraro.unitelavie.service.core.protocol;

/**
 * 消息头部
 */
public class MessageHeader extends AbstractMessage {

}
