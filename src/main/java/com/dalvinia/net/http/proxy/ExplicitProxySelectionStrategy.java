package com.dalvinia.net.http.proxy;

/**
 * Uses a given proxy calculator.
 */
public class ExplicitProxySelectionStrategy implements ProxySelectionStrategy {

	public ExplicitProxySelectionStrategy(iProxyAddressFactory calculator) {
		if (calculator == null)
			throw new NullPointerException("calculator");
		_calculator = calculator;
	}

	public iProxyAddressFactory getProxyCalculator() {
		return _calculator;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ExplicitProxySelectionStrategy
				&& _calculator.equals(((ExplicitProxySelectionStrategy) obj)._calculator);
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() ^ _calculator.hashCode();
	}

	private final iProxyAddressFactory _calculator;

	private static final long serialVersionUID = 1L;
}
