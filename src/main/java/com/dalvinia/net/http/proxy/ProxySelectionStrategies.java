package com.dalvinia.net.http.proxy;

/**
 * The predefined proxy selection strategies.
 */
public final class ProxySelectionStrategies {

	private ProxySelectionStrategies() {
	}

	/** Use the default proxy configuration of the machine that makes the requests. */
	public static final ProxySelectionStrategy AUTO_SELECT = new SelectDefaultProxyStrategy();

	/** Connect directly. */
	public static final ProxySelectionStrategy NO_PROXY = new ExplicitProxySelectionStrategy(new NoProxyCalculator());

	/** The engines use the default proxy configuration of the controller. */
	public static final ProxySelectionStrategy USE_CONTROLLER_DEFAULT = new UseControllerDefinedProxyStrategy(AUTO_SELECT);

	/** Decide from the addresses of the active engines (see {@link EngineDeferredProxySelectionStrategy}). */
	public static final ProxySelectionStrategy DETERMINE_FROM_ENGINES = new EngineDeferredProxySelectionStrategy();

	/** The strategy used when none is configured. */
	public static final ProxySelectionStrategy DEFAULT_STRATEGY = DETERMINE_FROM_ENGINES;

	/**
	 * @return the strategy that the remote engines use when the controller uses the given one.
	 */
	public static ProxySelectionStrategy simplifyDeferredRemoteStrategy(ProxySelectionStrategy strategy) {
		strategy = DeferredProxySelectionStrategy.simplify(strategy);
		if (strategy instanceof RemoteProxySelectionStrategy)
			return DeferredProxySelectionStrategy.simplify(((RemoteProxySelectionStrategy) strategy).getRemoteStrategy());
		return strategy;
	}
}
