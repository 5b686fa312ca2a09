package com.dalvinia.net.http.proxy;

import com.aldelix.trainer.controller.engines.BaseRemoteEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.Debug;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Chooses the proxy strategy only when asked, from the active playback engines. A single remote
 * engine whose address is neither site-local nor loopback switches to AUTO_SELECT; otherwise the controller default
 * is used.
 */
public class EngineDeferredProxySelectionStrategy extends DeferredProxySelectionStrategy {

	private static final long serialVersionUID = -2626048136467080200L;

	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.proxy.DeferredProxySelectionStrategy#selectStrategy()
	 */
	@Override
	public ProxySelectionStrategy selectStrategy()
	{
		for (EngineConfiguration cfg : EngineConfigurationManager.INSTANCE.getPlaybackManager().getActiveConfigurations()) {
			if (cfg instanceof BaseRemoteEngineConfiguration)
				try {
					BaseRemoteEngineConfiguration remote = (BaseRemoteEngineConfiguration) cfg;
					InetSocketAddress addr = (remote.getAddress());
					InetAddress ai = null;
					if (addr != null)
						ai = addr.getAddress();
					// An engine without a usable address is logged and skipped, so it can never
					// force AUTO_SELECT on its own.
					if (ai == null) {
						Debug.log.out("EngineDeferredProxySelectionStrategy: missing address for engine configuration " + cfg.getEngineName());
						continue;
					}
					//	any engine outside the local network needs the proxy to be selected automatically
					if (! ai.isSiteLocalAddress() && ! ai.isLoopbackAddress())
						return ProxySelectionStrategies.AUTO_SELECT;
				} catch (UnknownHostException unhe) {
					Debug.log.out("EngineDeferredProxySelectionStrategy: Unable to resolve address for engine configuration " + cfg.getEngineName(), unhe);
				}
		}
		
		// Reached when there are no remote engines, or every resolved one is on a site-local range
		// such as 10.x or 192.168.x, or is a loopback address.
		return ProxySelectionStrategies.USE_CONTROLLER_DEFAULT;
	}
	
    public boolean equals(Object obj) 
    {
    		// The class has no state, so any two instances are interchangeable; hashCode is
    		// constant per class to match.
    		return (obj instanceof EngineDeferredProxySelectionStrategy);
    }

    public int hashCode() 
    {
    		return getClass().hashCode() + 17;			//	any arbitrary value is good
    }

}
