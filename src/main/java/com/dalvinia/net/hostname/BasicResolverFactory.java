/*
 * Factory that returns the same resolver on every call. The constructor rejects null, so
 * createResolver never returns null.
 */
package com.dalvinia.net.hostname;

import java.io.Serializable;

public class BasicResolverFactory implements HostnameResolverFactory, Serializable
	{
	public BasicResolverFactory (HostnameResolver resolver)
		{
		if (resolver == null) throw new NullPointerException ("resolver") ;
		_resolver = resolver ;
		}


	public HostnameResolver createResolver()
		{
		return _resolver ;
		}

	protected final HostnameResolver _resolver ;

	private static final long serialVersionUID = -1506951686835642131L ;
	}
