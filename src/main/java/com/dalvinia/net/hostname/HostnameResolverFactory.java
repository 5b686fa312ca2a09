/*
 * Supplies a HostnameResolver. Implementations here either return one shared instance or build a
 * new one per call.
 */
package com.dalvinia.net.hostname;

public interface HostnameResolverFactory
	{
	HostnameResolver createResolver() ;
	}
