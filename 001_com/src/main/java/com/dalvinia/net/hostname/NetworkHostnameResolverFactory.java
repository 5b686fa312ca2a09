/*
 * Builds network resolvers that carry a configurable default TTL. When debugging is on, it also
 * attaches a listener that logs each lookup's result count and its time in microseconds. Being
 * serializable, it hands itself over unchanged for the load engine.
 */
package com.dalvinia.net.hostname;

import com.dalvinia.util.Duration;

import java.util.concurrent.TimeUnit;

public class NetworkHostnameResolverFactory extends AbstractHostnameResolverFactory implements TransferableResolverFactory, java.io.Serializable
{
	@Override
	protected HostnameResolver constructResolver()
	{
		return new NetworkHostnameResolver(_default_ttl);
	}
	
	@Override
	protected void finishInitialization(HostnameResolver resolver)
	{
		super.finishInitialization(resolver);
		// The flag is read on every initialization, so changing it affects only resolvers built
		// afterwards.
		if (DEBUG_RESOLUTION)
			resolver.addListener(new HostnameResolverListenerAdapter() {
				
				@Override
				public void networkResolutionCompleted(String name,
						RecordType type, int results, long time, TimeUnit unit)
				{
					com.aldelix.util.Debug.log.out("NetworkHostnameResolverFactory - resolved \"" + name + "\" to "+
									results + " results in " + unit.toMicros(time) + "\u03BCs");
				}
			});
	}
	
	@Override
	public TransferableResolverFactory prepareForLoadEngine()
	{
		return this;
	}
	
	public void setDefaultTTL(Duration ttl)
	{
		_default_ttl = ttl;
	}
	
	/**
	 * When null, records from the created resolvers never expire.
	 */
	private Duration _default_ttl;
	
	private static final long serialVersionUID = 6167385620594069513L;
	public static boolean DEBUG_RESOLUTION = com.aldelix.util.DebugProperties.getDebugState("NetworkHostnameResolver.debug_lookup");
}
