package com.dalvinia.net.http.proxy;

import com.aldelix.trainer.controller.engines.BaseRemoteEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.EnginePlaybackManager;
import com.aldelix.util.Debug;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Iterator;

/**
 * A proxy selection strategy where the playback engine is analyzed.  Where if it's not locally hosted, the
 * a non-local network proxy should be employed.
 */

public class EngineDeferredProxySelectionStrategy extends DeferredProxySelectionStrategy
{ private static final long serialVersionUID = -2626048136467080200L;

	/**
	 * Returns AUTO_SELECT as soon as any active remote engine resolves to an address that is neither
	 * site-local nor loopback. Otherwise it returns USE_CONTROLLER_DEFAULT, including when no
	 * engines are active or none is remote.
	 */
	@Override
	public ProxySelectionStrategy selectStrategy()
	{
		EnginePlaybackManager playback_manager = EngineConfigurationManager.INSTANCE.getPlaybackManager();
		HostnameResolver resolver = LocalHostnameResolverFactory.INSTANCE.createResolver();

		/////////////////////////////
		// check the engines, if any has a public address, then we will return AUTO_SELECT
		for (EngineConfiguration config: playback_manager.getActiveConfigurations())
		{
			if (config instanceof BaseRemoteEngineConfiguration)
			{
				BaseRemoteEngineConfiguration remote_config = (BaseRemoteEngineConfiguration) config;
				HostPort hostport = remote_config.getAddress();
				if (hostport == null)
				{
					Debug.log.out("EngineDeferredProxySelectionStrategy: missing address for engine configuration " + config.getEngineName());
					// An engine without an address is only logged, so it can never force
					// AUTO_SELECT.
					continue;
				}

				// convert to our IP addy(es) and look for public address
				for (Iterator iterator = hostport.toAllSocketAddresses(resolver).iterator(); iterator.hasNext();)
				{
					InetSocketAddress addy = (InetSocketAddress) iterator.next();
					InetAddress ipaddy = addy.getAddress();
					// Unresolved socket addresses have no InetAddress and are skipped. Loopback
					// addresses are local, like site-local ones.
					if (ipaddy != null)
						if (ipaddy.isSiteLocalAddress() == false && ipaddy.isLoopbackAddress() == false)
							return ProxySelectionStrategies.AUTO_SELECT;
				}
			}
		}// next engine

		return ProxySelectionStrategies.USE_CONTROLLER_DEFAULT;
	}

	/**
	 * The class holds no state, so every instance is equal, and the hash is constant to match.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof EngineDeferredProxySelectionStrategy;
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode() + 17;
	}
}
