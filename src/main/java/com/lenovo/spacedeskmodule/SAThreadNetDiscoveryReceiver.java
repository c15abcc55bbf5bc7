/*
 * Thread that receives discovery datagrams until the network interface returns null, passing each
 * host info to OnHostDiscovered on the same interface. Start stores the interface before the
 * thread starts, because run reads it from the first pass.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import com.talraro.unitelavie.performshare.Const;

class SAThreadNetDiscoveryReceiver extends PSThreadBase {

    private SANetInterface m_NetworkInterface = null;

    // public methods

    public void Start(SANetInterface netInterface) {

        m_NetworkInterface = netInterface;
        super.Start();
    }

    @Override
    public void run()
    {
        Log.d("SA_THREAD_SYNC", "SAThreadNetDiscoveryReceiver is Running!");

        while (true) {

            final PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 hostInfo = m_NetworkInterface.ReceiveFrom(Const.PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2_PACKET_SIZE);

            // A null result is the only way out of the loop, and it ends the thread.
            if (hostInfo == null) {
                break;
            }

            Log.d("SA_NETWORK_DISCOVERY", "SAThreadNetDiscoveryReceiver.Run datagram received!");

            m_NetworkInterface.OnHostDiscovered(hostInfo);
        }

        Log.d("SA_THREAD_SYNC", "SAThreadNetDiscoveryReceiver is exiting!");
    }
}
