package com.talraro.unitelavie.service.core.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IPv4 address and a port.
 */
public class IPEndPoint {

    private final Inet4Address address;

    private final int port;

    /**
     * Unlike parse, this constructor takes the address and port exactly as given.
     */
    public IPEndPoint(Inet4Address address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * Throws UnknownHostException when ip is not an IPv4 literal or host name resolving to one,
     * and IllegalArgumentException for a port outside 0..65535.
     */
    public static IPEndPoint parse(String ip, int port) throws UnknownHostException {
        // The port is checked first, so an out-of-range port fails before any name lookup happens.
        if (port < 0 || port > 0xFFFF) {
            throw new IllegalArgumentException("port out of range: " + port);
        }
        // A literal address is parsed without a lookup, while a host name may trigger DNS
        // resolution and block.
        InetAddress inetAddress = InetAddress.getByName(ip);
        // An IPv6 literal such as ::1 resolves to an Inet6Address and is rejected here.
        if (!(inetAddress instanceof Inet4Address)) {
            throw new UnknownHostException("not an IPv4 address: " + ip);
        }
        return new IPEndPoint((Inet4Address) inetAddress, port);
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return (address == null ? "null" : address.getHostAddress()) + ":" + port;
    }
}
