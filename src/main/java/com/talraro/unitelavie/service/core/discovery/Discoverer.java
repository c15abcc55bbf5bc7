/*
 * Contract for discoverers that start, send search messages, report found results through
 * OnFoundListener, and close.
 */
package com.talraro.unitelavie.service.core.discovery;

import com.talraro.unitelavie.service.core.protocol.Message;

import java.net.SocketException;

public interface Discoverer {

    public interface OnFoundListener {
        void onFound(Object sender, Object data);
    }

    void start() throws SocketException;
    void close();
    void search(Message message);
}
