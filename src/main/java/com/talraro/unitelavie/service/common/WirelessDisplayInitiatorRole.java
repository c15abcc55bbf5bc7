/*
 * Which side, server or client, initiates the wireless display.
 */
package com.talraro.unitelavie.service.common;

public enum WirelessDisplayInitiatorRole {
    /** 服务器端
     */
    Server,

    /** 客户端
     */
    Client
}
