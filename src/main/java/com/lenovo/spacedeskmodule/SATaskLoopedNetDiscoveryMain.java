/*
 * Finds servers by repeatedly sending hello datagrams on every local network interface, on a
 * looped thread. Each OnExecute rescans the interfaces and adds adapters for new addresses,
 * starting each adapter's receiver thread. It then sends five broadcast hellos per adapter and
 * five unicast hellos to each host in the discovery list, reports progress and sleeps 300 ms.
 * Initialize must come first; OnExit stops all receiver threads.
 */
package com.lenovo.spacedeskmodule;

import android.os.Handler;
import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SATaskLoopedNetDiscoveryMain implements PSTaskAsyncLooped
{
    private boolean m_bIsExitRequested;
    private SANetDiscovery m_NetDiscovery;
    /**
     * Keyed by adapter address; every stored adapter has a started receiver thread.
     */
    private Map<InetAddress /* ipAddress */, SANetInterface /* netInterface */> m_CollectionInterfaces;

    public SATaskLoopedNetDiscoveryMain() {
	this.m_CollectionInterfaces = new HashMap<InetAddress, SANetInterface>();
    }

    public SANetDiscovery getNetDiscovery() {
	return this.m_NetDiscovery;
    }

    /**
     * Must run before the task starts, since OnExecute uses the discovery object created here.
     */
    void Initialize(Handler handler){
	this.m_bIsExitRequested = false;
	this.m_NetDiscovery = new SANetDiscovery(handler);	
    }

	@Override
	public boolean OnEntry(){return true;}
	

	@Override
	public void OnExit()
	{ 
		// Stops every receiver thread and waits for each; the map keeps its entries.
		PrivateCollectionNetInterfaceClear(this.m_CollectionInterfaces); 
	}

	@Override
	public void RequestExit()
	{
		this.m_bIsExitRequested = true;
	}

	@Override
	public boolean OnExecute()
	{		
		if(true == this.m_bIsExitRequested){ return false; }
		
		// collect the adapters of all network interfaces
		SANetInterfaceEnumerator netInterfaceEnumerator = new SANetInterfaceEnumerator();
		while(netInterfaceEnumerator.hasMoreElements())
		{
			for(InterfaceAddress interfaceAddress: netInterfaceEnumerator.getNextInterface())
			{
				// an address already collected keeps its socket: a new adapter's socket would leak
				if(this.m_CollectionInterfaces.containsKey(interfaceAddress.getAddress())){continue;}
				SANetInterface adapter = netInterfaceEnumerator.AdapterGet(this.m_NetDiscovery, interfaceAddress);
				// An interface that yields no adapter is skipped and tried again on the next
				// cycle's rescan.
				if(null == adapter){continue;}
			
				this.PrivateCollectionNetInterfaceAdd(this.m_CollectionInterfaces, adapter);
			}
		} 
		
		// send discovery requests
		// send broadcast hello (if there are adapters available)
		Iterator<Entry<InetAddress, SANetInterface>> it = this.m_CollectionInterfaces.entrySet().iterator();
		while (it.hasNext()) 
		{
			Entry<InetAddress, SANetInterface> entry = it.next();
			SANetInterface adapter = entry.getValue();
			
			if (null == adapter){ continue; }
			else
			{
				// Five broadcasts per adapter on every cycle, one datagram each.
				for(int nPackets=0;nPackets < 5;nPackets++)
				{
					byte udpMessage[] = "SPACEDESK-NET-CLIENT\0".getBytes(Charset.forName("UTF-8"));
					adapter.SendBroadcast(udpMessage, udpMessage.length, 28262);
				}
					
				// send unicast hello (if there are adapters available and hosts available to discover)
				for(int nIndexEntry = 0;
					null != this.m_NetDiscovery.ListHostsToDiscoverEntryGet(nIndexEntry); // check if there are entries to discover
					nIndexEntry++) 
				{
					// The list is read again by index on every step, and the loop stops at the
					// first null entry, so an empty list sends no unicasts.
					PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 hostInfo = this.m_NetDiscovery.ListHostsToDiscoverEntryGet(nIndexEntry);
					for(int nPackets = 0; nPackets < 5; nPackets++)
					{
						byte udpMessage[] = "SPACEDESK-NET-CLIENT\0".getBytes(Charset.forName("UTF-8"));
						// Each listed host gets five unicast hellos through every adapter.
						if (null != hostInfo){adapter.SendUnicast(udpMessage, udpMessage.length, 28262, hostInfo.getIpAddress());}
					}
				}
			}
		}	

		// Progress is reported once per cycle, after all hellos have been sent.
		this.m_NetDiscovery.NotifyProgress();		
		// sleep
		try{ Thread.sleep(300); }
		catch(Exception e){Log.d("SA_THREAD_SYNC", "SAThreadNetDiscovery could not wait!");}

		// The 300 ms sleep sets the cycle rate; an interrupted sleep is only logged, and the loop
		// continues.
		return true;
	}


	///////////////////////////////////////////////////////////////////////////////
	// PrivateCollectionNetInterfaceAdd()                                        //
	///////////////////////////////////////////////////////////////////////////////
	private boolean PrivateCollectionNetInterfaceAdd(Map<InetAddress /* ipAddress */, SANetInterface /* netInterface */> collectionInterfaces, SANetInterface adapter)
	{
		// Returns false for an address already present and leaves that adapter's receiver thread
		// unstarted; otherwise starts the thread, then stores the adapter.
		SANetInterface adapterLibrary = collectionInterfaces.get(adapter.getIpAddressAdapter());															

		if(null != adapterLibrary)
		{	

			return false; 
	    }
	    else 
	    {
	    	
			adapter.ReceiverThreadStart();
	    	collectionInterfaces.put(adapter.getIpAddressAdapter(), adapter);
	    	return true;
	    }	
	}

	
	///////////////////////////////////////////////////////////////////////////////
	// PrivateCollectionNetInterfaceClear()                                      //
	///////////////////////////////////////////////////////////////////////////////
	private void PrivateCollectionNetInterfaceClear(Map<InetAddress /* ipAddress */, SANetInterface /* netInterface */> collectionInterfaces)
	{
		Iterator<Entry<InetAddress, SANetInterface>> it = collectionInterfaces.entrySet().iterator();
		while(it.hasNext())
		{
		    Entry<InetAddress, SANetInterface> entry = it.next();
		    entry.getValue().ReceiverThreadRequestExitAndWait();
		}
	}
}
