/*
 * Immutable record of one discovered server: IP string, host name, network interface type and
 * discovery host info, set once by the constructor and only read back through the getters.
 */
package com.lenovo.spacedeskmodule;

///////////////////////////////////////////////////////////////////////////////
// Class: SAServerItem                                                       //
///////////////////////////////////////////////////////////////////////////////

class SAServerItem
{
	private String						m_IpAddress;
	private String						m_HostName;
	private CONST.NetworkInterfaceType	m_Type;
	private PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2			m_HostInfo;
	
	/**
	 * Values are stored as passed, nulls included, with no checks, and are returned unchanged by
	 * the getters.
	 */
	public SAServerItem(String ip, String hostname, CONST.NetworkInterfaceType type, PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 hostInfo)
	{
		this.m_IpAddress = ip;
		this.m_HostName = hostname;
		this.m_Type = type;
		this.m_HostInfo = hostInfo;	
	}
	
	public String getIP(){ return this.m_IpAddress; }
	
	public String getName(){ return this.m_HostName; }
	
	public CONST.NetworkInterfaceType getType(){ return this.m_Type; }
	
	public PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 getHostInfo()
	{
		return this.m_HostInfo;
	}	
}
