/*
 * Channel lifecycle: IDLE until started, BUSY while running, CLOSE once closed.
 */
package com.talraro.unitelavie.service.core.net.channel;

public enum ChannelState
{
    IDLE,
    BUSY,
    CLOSE
}
