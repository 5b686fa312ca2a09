/*
 * Wraps a required controller-side ProxySelectionStrategy. For the remote side, it builds an
 * ExplicitProxySelectionStrategy from that strategy's proxy calculator. Equality and hash code
 * depend only on the wrapped strategy.
 */
package com.dalvinia.net.http.proxy;

public class UseControllerDefinedProxyStrategy implements RemoteProxySelectionStrategy
{
	public UseControllerDefinedProxyStrategy(ProxySelectionStrategy strategy)
	{
		if (strategy == null)
		{
			throw new NullPointerException("strategy");
		}
		
		_proxy_strategy = strategy;
	}
	
	public iProxyAddressFactory getProxyCalculator()
	{
		return _proxy_strategy.getProxyCalculator();
	}
	
	public ProxySelectionStrategy getControllerStrategy()
	{
		return _proxy_strategy;
	}
	
	public ProxySelectionStrategy getRemoteStrategy()
	{
		// Each call builds a new ExplicitProxySelectionStrategy around whatever calculator the
		// wrapped strategy returns at that moment.
		return new ExplicitProxySelectionStrategy(getProxyCalculator());
	}

    @Override
	public boolean equals(Object obj)
    {
		return obj instanceof UseControllerDefinedProxyStrategy && _proxy_strategy.equals(
				((UseControllerDefinedProxyStrategy) obj)._proxy_strategy);
    }

    @Override
	public int hashCode()
    {
		return getClass().hashCode() ^ _proxy_strategy.hashCode();
	}
	
	private final ProxySelectionStrategy 	_proxy_strategy;
    private static final long serialVersionUID = -3329263544519673074L;
}
