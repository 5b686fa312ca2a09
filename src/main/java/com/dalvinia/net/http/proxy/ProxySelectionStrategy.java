package com.dalvinia.net.http.proxy;

import java.io.Serializable;

/**
 * Chooses the proxy configuration that replayed requests go through. Strategies are stored with
 * load profiles and sent to the engines, hence serializable.
 */
public interface ProxySelectionStrategy extends Serializable {

	/** @return the proxy calculator the strategy selects. */
	iProxyAddressFactory getProxyCalculator();
}
