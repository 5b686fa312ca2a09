package com.dalvinia.net.http.proxy;

/**
 * Uses the default proxy configuration of the machine the requests are made on.
 */
public class SelectDefaultProxyStrategy implements ProxySelectionStrategy {

	public iProxyAddressFactory getProxyCalculator() {
		return ProxyAddressFactoryFactory.createDefault();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	private static final long serialVersionUID = 1L;
}
