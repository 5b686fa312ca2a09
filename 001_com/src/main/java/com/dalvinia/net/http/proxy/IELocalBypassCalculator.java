package com.dalvinia.net.http.proxy;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Proxy Ignore implementation that only bypasses a proxy if the host is unqualified.
 * This is sometimes refered to as the "(attempt to) bypass proxy for local addresses" setting 
 * in Internet Explorer.
 */
public class IELocalBypassCalculator implements iProxyIgnoreCalculator, Serializable
{
	/**
	 * The only instance. The constructor is private, and readResolve maps deserialized copies back
	 * to it.
	 */
	public static final IELocalBypassCalculator INSTANCE = new IELocalBypassCalculator();

	private IELocalBypassCalculator() {}
	
	//*********************************************************
	// iProxyIgnoreCalculator
	//*********************************************************
	public boolean ignore(String hostname)
	{
		boolean has_dot = hostname.lastIndexOf('.') >= 0;
		return ! has_dot;
	}


	//****************************************************
	//java.io.Serializable
	//****************************************************
	static final long serialVersionUID = -4237954291611275751L;
	
	/**
	 * Keeps INSTANCE unique across serialization.
	 */
	private java.lang.Object readResolve()
		throws ObjectStreamException
	{
		return INSTANCE;
	}
}
