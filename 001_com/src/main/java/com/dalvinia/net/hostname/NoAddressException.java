/*
 * Thrown when a host has no addresses of the requested type; the message reads, for example, "No
 * IPv6 records for host name".
 */
package com.dalvinia.net.hostname;

import java.io.IOException;

public class NoAddressException extends IOException
{
	public NoAddressException(String host, RecordType type)
	{
		super("No " + type + " records for host " + host);
		_hostname = host;
		_record_type = type;
	}

	private final RecordType _record_type;
	private final String _hostname;
}
