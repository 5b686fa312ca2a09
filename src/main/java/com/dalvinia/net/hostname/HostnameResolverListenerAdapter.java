/*
 * Gives empty implementations of both listener callbacks, so a subclass overrides only the one it
 * needs.
 */
package com.dalvinia.net.hostname;

import java.util.concurrent.TimeUnit;

public abstract class HostnameResolverListenerAdapter implements HostnameResolverListener
{
	@Override
	public void networkResolutionCompleted(String name, RecordType type,
			int results, long time, TimeUnit unit)
	{}
	
	@Override
	public void cacheRefreshFailureWarning(String hostname, Exception exception)
	{}
}
