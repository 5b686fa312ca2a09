/*
 * Error type for proxy failures; each constructor hands its time and message to the shared Error
 * superclass.
 */
package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.TextFactory;

/**
 * Proxy-specific error type.
 */
public class ProxyError extends com.aldelix.util.Error
{
	/**
	 * Constructor.
	 */
	public ProxyError(long time, String strError)
	{
		super(time, strError);
	}

	/**
	 * Constructor.
	 */
	public ProxyError(String strError)
	{
		super(strError);
	}

	/**
	 * Constructor.
	 */
	public ProxyError()
	{
		// WebProxyServer uses this form to close a connection that points back to this computer.
		this(TextFactory.getText("ProxyError.recursive_message"));
	}
}
