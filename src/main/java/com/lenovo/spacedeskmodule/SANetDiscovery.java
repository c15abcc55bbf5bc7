/*
 * Collects the results of network host discovery in two thread-safe lists. Hosts found so far are
 * taken out in insertion order by ListHostsDiscoveredEntryRemove. Hosts still to be probed are
 * read by index and removed by IP address. Inserting a discovered host and calling NotifyProgress
 * both hand a message to the handler given at construction through dispatchMessage, which runs it
 * on the calling thread instead of posting it.
 */
package com.lenovo.spacedeskmodule;

import android.os.Handler;
import android.os.Message;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class SANetDiscovery
{

    private Handler m_MessageHandler;
    private final CopyOnWriteArrayList<PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2> m_ListHostsDiscovered;
    private final CopyOnWriteArrayList<PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2> m_ListHostsToDiscover;

    public SANetDiscovery( Handler messageHandler )
    {
        m_MessageHandler = messageHandler;
        m_ListHostsDiscovered = new CopyOnWriteArrayList<>();
        m_ListHostsToDiscover = new CopyOnWriteArrayList<>();
    }

    public synchronized void ListHostDiscoveredEntryInsert( PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 infoHost )
    {
        m_ListHostsDiscovered.add( infoHost );
        Message msg = new Message();
        msg.what = SAActivityConnect.APP_DISCOVERY_THREAD_SERVER_AVAILABLE;
        m_MessageHandler.dispatchMessage( msg );
    }

    public PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 ListHostsDiscoveredEntryRemove()
    {
        PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 infoHost;
        // The emptiness check and the removal share this object's monitor with the other list
        // methods, so two callers cannot take the same first entry.
        synchronized( this )
        {
            Iterator<PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2> iter = m_ListHostsDiscovered.iterator();
            // An empty list returns null; otherwise the head is read and removed, so entries come
            // out in the order they were inserted.
            if( !m_ListHostsDiscovered.isEmpty() )
            {
                infoHost = iter.next();
                m_ListHostsDiscovered.remove( infoHost );
            }
            else
                infoHost = null;
        }

        return infoHost;
    }

    public synchronized void ListHostsToDiscoverEntryInsert( PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 infoHost_ )
    {
        m_ListHostsToDiscover.add( infoHost_ );
    }

    public PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 ListHostsToDiscoverEntryGet( int index )
    {
        PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 infoHost_;
        synchronized( this )
        {
            // An index at or past the end gives null instead of an exception.
            if( index >= m_ListHostsToDiscover.size() )
                infoHost_ = null;
            else
                infoHost_ = m_ListHostsToDiscover.get( index );
        }

        return infoHost_;
    }

    public synchronized boolean ListHostsToDiscoverEntryRemove( InetAddress ipAddress_ )
    {
        boolean bResult = false;
        if( ipAddress_ == null )
            return bResult;

        // Only the first host whose address equals ipAddress_ is removed. Entries without an
        // address are skipped, and a null argument returns false at once.
        for( PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 host : m_ListHostsToDiscover )
        {
            if( host == null || host.getIpAddress() == null )
                continue;

            if( host.getIpAddress().equals( ipAddress_ ) )
            {
                m_ListHostsToDiscover.remove( host );
                bResult = true;
                break;
            }
        }

        return bResult;
    }

    public void NotifyProgress()
    {
        Message msg = new Message();
        msg.what = SAActivityConnect.APP_DISCOVERY_THREAD_PROGRESS;
        m_MessageHandler.dispatchMessage( msg );
    }

}
