package com.dalvinia.net.http.proxy;

/**
 * This proxy selection strategy is a special strategy.  Typically used by
 * the playback engine itself.  The logical view is that the browser may
 * want to bind to the very local (localhost) proxy interface.
 * <p/>
 * However that gets tricky in a distributed fashion.  If the browser is ON the
 * same machine as the engine, then the browser picks one strategy.  But if the browser
 * runs on machine-A and the engine (and the localhost proxy interface) runs on
 * machine-B, then the browser needs to pick a *different* strategy.
 * <p/>
 * This class solves this by combining the default strategy with a separate
 * remote strategy, used when the engine is located on another machine.
 */
public class LocalEngineOverrideProxyStrategy extends SelectDefaultProxyStrategy
		implements RemoteProxySelectionStrategy
{
	private static final long serialVersionUID = -7513937689631584577L;

	/**
	 * Rejecting null here lets equals() and hashCode() dereference the remote strategy without
	 * checks.
	 */
	public LocalEngineOverrideProxyStrategy(ProxySelectionStrategy strategy)
	{
		if (strategy == null)
		{
			throw new NullPointerException("strategy");
		}

		_remote_strategy = strategy;
	}

	/**
	 * The strategy to use when the engine runs on a different machine from the browser.
	 */
	public ProxySelectionStrategy getRemoteStrategy()
	{
		return _remote_strategy;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (super.equals(obj))
		{
			// The cast requires that super.equals() is true only for instances of this class.
			LocalEngineOverrideProxyStrategy other = (LocalEngineOverrideProxyStrategy) obj;
			if (_remote_strategy.equals(other._remote_strategy))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Combines the default hash with the remote strategy's hash.
	 *
	 * @return hashcode() ^ remote_hashcode()
	 */
	@Override
	public int hashCode()
	{
		return super.hashCode() ^
				_remote_strategy.hashCode();
	}


	private final ProxySelectionStrategy _remote_strategy;
}
