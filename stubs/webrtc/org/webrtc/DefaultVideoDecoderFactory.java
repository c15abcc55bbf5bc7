// Plain stand-in for the WebRTC library (its native engine can't run on the JVM).
package org.webrtc;

public class DefaultVideoDecoderFactory {

    private final EglBase.Context eglContext;

    /** eglContext may be null (decoding to byte buffers instead of textures). */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        // This only stores the context; no decoders exist here.
        this.eglContext = eglContext;
    }
}
