/*
 * Error reported when a refresh for a host is refused. Its short and long texts are looked up by
 * key and filled with the host name, and it keeps the exception that caused it.
 */
package com.dalvinia.net.hostname;

public class RefreshDeniedError extends com.aldelix.util.Error
{
	public RefreshDeniedError(String host, RefreshDeniedException rde)
	{
		super(com.aldelix.util.TextFactory.getText("RefreshDeniedError.message", new Object[] {host}));
		setException(rde);
		setLongDescription(com.aldelix.util.TextFactory.getText("RefreshDeniedError.message.long", new Object[] {host}));
		_host = host;
	}
	
	public String getHost()
	{
		return _host;
	}
	
	private final String _host;
	
	private static final long serialVersionUID = 1L;
}
