/*
 * Sends and receives discovery datagrams on one network adapter. Initialize binds a UDP socket to
 * the adapter's address, and SendBroadcast and SendUnicast then send packets from that socket.
 * ReceiverThreadStart hands this object to a receiver thread. ReceiveFrom parses a reply, and
 * OnHostDiscovered passes the host on to SANetDiscovery.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SANetInterface
{

    private InetAddress m_IpAddressAdapter = null;
    private InetAddress m_BroadcastAddress = null;

    private DatagramSocket m_SocketUdp;

    private SAThreadNetDiscoveryReceiver m_ThreadReceiver = null;
    private SANetDiscovery m_NetDiscovery;

    public SANetInterface( SANetDiscovery netDiscovery )
    {
        m_NetDiscovery = netDiscovery;
    }

    public boolean Initialize( InetAddress ipAddressAdapter, InetAddress broadcastAddress )
    {
        m_BroadcastAddress = broadcastAddress;
        m_IpAddressAdapter = ipAddressAdapter;
        try
        {
            // Port 0 lets the system pick a free port, so only the local address is fixed. On
            // failure the method returns false and leaves the socket null.
            m_SocketUdp = new DatagramSocket( 0, m_IpAddressAdapter );
        }
        catch( Exception e )
        {
            Log.e( "SA_NETWORK_DISCOVERY", "SANetInterface Initialize Exception: "+ e);
            if( m_SocketUdp != null )
                m_SocketUdp.close();
            m_SocketUdp = null;
            return false;
        }

        return true;
    }

    public InetAddress getIpAddressAdapter()
    {
        return m_IpAddressAdapter;
    }

    public void ReceiverThreadStart()
    {
        m_ThreadReceiver = new SAThreadNetDiscoveryReceiver();
        m_ThreadReceiver.Start( this );
    }

    public void ReceiverThreadRequestExitAndWait()
    {
        // Closing the socket first makes a receive blocked in another thread fail with a
        // SocketException, which ReceiveFrom turns into null. Wait then blocks until the thread
        // ends.
        m_SocketUdp.close();
        m_ThreadReceiver.Wait();
    }

    public PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 ReceiveFrom( int byteCount )
    {
        PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 infoHost_ = null;
        try
        {
            // Datagrams longer than byteCount are cut to that length.
            byte[] bytes = new byte[byteCount];
            DatagramPacket dpPacket = new DatagramPacket( bytes, byteCount );
            m_SocketUdp.receive( dpPacket );
            // getData returns the whole buffer, so a shorter datagram is parsed with zeros after
            // its bytes.
            bytes = dpPacket.getData();
            infoHost_ = new PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2( bytes );
            // The sender's address from the packet overwrites whatever address the parsed record
            // holds.
            String ipAddress_ = dpPacket.getAddress().getHostAddress();
            infoHost_.setIpAddress( ipAddress_ );
        }
        catch( Exception exception )
        {
            Log.e( "SA_NETWORK_DISCOVERY", "ReceiveFrom failed!" );
            return null;
        }

        return infoHost_;
    }

    public void SendBroadcast( byte[] data, int byteCount, int port )
    {
        try
        {
            DatagramPacket dpPacket = new DatagramPacket( data, byteCount, m_BroadcastAddress, port );
            m_SocketUdp.send( dpPacket );
        }
        catch( Exception e )
        {
            Log.e( "SA_NETWORK_DISCOVERY", "SendBroadcast failed! IP address already present!" );
        }
    }

    public void SendUnicast( byte[] data, int byteCount, int port, InetAddress recipient )
    {
        try
        {
            DatagramPacket dpPacket = new DatagramPacket( data, byteCount, recipient, port );
            m_SocketUdp.send( dpPacket );
        }
        catch( Exception e )
        {
            Log.e( "SA_NETWORK_DISCOVERY", "SendUnicast failed! IP address already present!" );
        }
    }

    public void OnHostDiscovered( PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 infoHost_ )
    {
        m_NetDiscovery.ListHostDiscoveredEntryInsert( infoHost_ );
    }

}
