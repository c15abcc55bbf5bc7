// Plain stand-in for the WebRTC library (its native engine can't run on the JVM).
package org.webrtc;

/** Only the shared-context handle that renderers and decoder factories accept (callers pass null). */
public interface EglBase {

    interface Context {
    }
}
