/*
 * A deprecated exception that carries a host name and a localised message from TextFactory.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.ConnectionEndPoint;

@Deprecated
public class ServerAccessDeniedException extends Exception
{ 
	private static final long serialVersionUID = 1L;
	private final String _host;
	public ServerAccessDeniedException(String host)
	{
		super(TextFactory.getText("ServerAccessDeniedException.message",new Object[] { host }));
		_host = host;
	}
	
	public ServerAccessDeniedException(ConnectionEndPoint endpoint)
	{
		super(TextFactory.getText("ServerAccessDeniedException.message",new Object[] { endpoint }));
		// The message formats the whole endpoint, while getHostName returns only its host name.
		_host = endpoint.getHostname();
	}
	
	public String getHostName() { return _host; }
}
