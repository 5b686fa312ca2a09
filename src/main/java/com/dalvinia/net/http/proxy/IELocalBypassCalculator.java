package com.dalvinia.net.http.proxy;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * A stateless singleton that bypasses the proxy for dotless host names.
 */
public class IELocalBypassCalculator implements iProxyIgnoreCalculator, Serializable
{ static final long serialVersionUID = -4237954291611275751L;
	private IELocalBypassCalculator()
	{
	}// end: IELocalBypassCalculator()

	public static final IELocalBypassCalculator INSTANCE = new IELocalBypassCalculator();

	public boolean ignore(String host)
	{
		// a host name without any periods is treated as local and bypasses the proxy
		if (host.lastIndexOf('.') < 0)
			return true;
		else return false;
	}

	/**
	 * Deserializing returns the shared INSTANCE, so only one instance exists in a running JVM.
	 */
	private Object readResolve()
	throws ObjectStreamException
	{
		return(INSTANCE);
	}
}// end: class IELocalBypassCalculator
