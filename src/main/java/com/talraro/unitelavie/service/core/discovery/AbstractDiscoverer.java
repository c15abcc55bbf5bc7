/*
 * Base discoverer that holds one found-listener and a datagram size constant for subclasses.
 */
package com.talraro.unitelavie.service.core.discovery;

public abstract class AbstractDiscoverer implements Discoverer {
    public final int DEFAULT_DATAGRAM_SIZE = 65536;

    protected OnFoundListener foundListener = null;

    public void setOnFoundListener(OnFoundListener foundListener){
        this.foundListener = foundListener;
    }


}
