/*
 * Pairs one host record from discovery with an auto-connect flag that defaults to false; the
 * record stays null until Initialize sets it.
 */
package com.lenovo.spacedeskmodule;

class SANetHostInfo
{

    private PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 m_DiscoveryProtocolHostInfo;
    public boolean bDoAutoConnect = false;

    public void Initialize( PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 discoveryProtocolHostInfo )
    {
        m_DiscoveryProtocolHostInfo = discoveryProtocolHostInfo;
    }

    public PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 getDiscoveryProtocolHostInfo()
    {
        return m_DiscoveryProtocolHostInfo;
    }

}
