/*
 * Gives each createResolver call a new LoadBalancedHostnameResolver over one shared cache table.
 * Each of those resolvers keeps private cursors split from the shared entries.
 */
package com.dalvinia.net.hostname;

public class LoadBalancedResolverFactory extends BasicResolverFactory
	{
	public LoadBalancedResolverFactory (final SharedCacheHostnameResolver resolver) { super (resolver) ; }

	/**
	 * The cast holds because the only constructor accepts a SharedCacheHostnameResolver.
	 */
	public HostnameResolver createResolver()
		{ return new LoadBalancedHostnameResolver ((SharedCacheHostnameResolver) _resolver) ; }

	/**
	 * The new factory works on a copied table whose multi-address entries start at the current
	 * shared cursors, and each shared cursor then advances one step.
	 */
	public LoadBalancedResolverFactory split()
		{ return new LoadBalancedResolverFactory (((SharedCacheHostnameResolver) _resolver).splitAll()) ; }

	private static final long serialVersionUID = -892153341998999211L ;
	}
