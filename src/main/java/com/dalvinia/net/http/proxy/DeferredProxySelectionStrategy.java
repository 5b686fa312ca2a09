package com.dalvinia.net.http.proxy;

/**
 * A strategy that picks the actual strategy only when it is used.
 */
public abstract class DeferredProxySelectionStrategy implements ProxySelectionStrategy {

	/** @return the strategy to use now. */
	public abstract ProxySelectionStrategy selectStrategy();

	public iProxyAddressFactory getProxyCalculator() {
		return selectStrategy().getProxyCalculator();
	}

	/**
	 * @return the strategy that the given one stands for now: deferred strategies are replaced
	 *         by their selection until a strategy that is not deferred results.
	 */
	public static ProxySelectionStrategy simplify(ProxySelectionStrategy strategy) {
		while (strategy instanceof DeferredProxySelectionStrategy) {
			strategy = ((DeferredProxySelectionStrategy) strategy).selectStrategy();
		}
		return strategy;
	}

	private static final long serialVersionUID = 1L;
}
