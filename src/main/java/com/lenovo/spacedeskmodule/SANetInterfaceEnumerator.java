/*
 * Walks the device's network interfaces one at a time and turns an interface address into an
 * SANetInterface ready for discovery. The enumeration is taken once in the constructor, so callers
 * loop on hasMoreElements and getNextInterface and cannot restart it. If the enumeration could not
 * be obtained, hasMoreElements is false from the start. AdapterGet returns null for addresses
 * without a broadcast address, such as IPv6 ones, and when the socket cannot be bound.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

class SANetInterfaceEnumerator
{

    private Enumeration< NetworkInterface > m_NetworkInterfaces;

    public SANetInterfaceEnumerator()
    {
        m_NetworkInterfaces = null;
        try
        {
            m_NetworkInterfaces = NetworkInterface.getNetworkInterfaces();
        }
        catch( IOException e )
        {
            Log.e( "SA_NETWORK_DISCOVERY", "SANetInterfaceEnumerator NetworkInterface.getNetworkInterfaces Exception: "+ e);
        }
    }

    public synchronized List<InterfaceAddress> getNextInterface() {
        // Returns every address of the next interface; callers check hasMoreElements first.
        return m_NetworkInterfaces.nextElement().getInterfaceAddresses();
    }

    public synchronized boolean hasMoreElements() {
        if( m_NetworkInterfaces == null )
            return false;
        return m_NetworkInterfaces.hasMoreElements();
    }

    public SANetInterface AdapterGet( SANetDiscovery netDiscovery, InterfaceAddress InterfaceAddress )
    {
        SANetInterface adapter;
        synchronized( this )
        {
            InetAddress tempOriginalAddress = InterfaceAddress.getAddress();
            InetAddress tempBroadcastAddress = InterfaceAddress.getBroadcast();
            if( tempOriginalAddress == null || tempBroadcastAddress == null )
                adapter = null;
            else
                adapter = PrivateInstanceAllocateAndInitialize( tempOriginalAddress, tempBroadcastAddress, netDiscovery );
        }

        return adapter;
    }

    private SANetInterface PrivateInstanceAllocateAndInitialize( InetAddress ipAddressAdapter, InetAddress broadcastAddress, SANetDiscovery netDiscovery )
    {
        // The socket is bound here; if Initialize fails, the instance is discarded and null is
        // returned.
        SANetInterface instance = new SANetInterface( netDiscovery );
        boolean bOk;
        bOk = instance.Initialize( ipAddressAdapter, broadcastAddress );
        if( bOk )
            return instance;
        else
            return null;
    }

}
