/*
 * Address families a record can hold; HostnameRecord sizes and indexes its arrays by these
 * ordinals.
 */
package com.dalvinia.net.hostname;

public enum RecordType
{
	IPv4,
	IPv6,
	IP_ANY,
	;
	
	public static RecordType selectDefaultType()
	{
		Boolean userpref = com.aldelix.trainer.model.SystemProperties.getInstance().getFilterIp6Addresses();
		
		boolean forceip4;

		// A null preference means it is unset, so IPv6 support is probed; otherwise true forces
		// IPv4 only.
		if (userpref == null)
			forceip4 = !testIp6();
		else
			forceip4 = userpref.booleanValue();
		
		if (forceip4)
			return RecordType.IPv4;

		return RecordType.IP_ANY;
	}

	private static synchronized boolean testIp6()
	{
		if (SYSTEM_SUPPORTS_IP6)
			return true;

		try
		{
			java.nio.channels.SocketChannel channel = java.nio.channels.SocketChannel.open();
			try
			{
				// Port 0 lets the system pick a free port, and any failure counts as no IPv6. Only
				// success is cached, so a failed probe runs again on later calls.
				channel.socket().bind(new java.net.InetSocketAddress("::1", 0));
			}
			finally
			{
				channel.close();
			}
		}
		catch (Exception ex)
		{
			return false;
		}

		SYSTEM_SUPPORTS_IP6 = true;
		return true;
	}

	private static boolean SYSTEM_SUPPORTS_IP6 = false;
}
