package com.dalvinia.net.http.proxy;

/**
 * A configuration that uses the one of its parent until a strategy is set on it.
 */
public interface InheritableProxyStrategyConfiguration extends ProxyStrategyConfiguration {

	/** @return the configuration used while none is set here. */
	ProxyStrategyConfiguration getParent();

	/** @return true while no strategy is set here. */
	boolean isUsingDefault();

	void setStrategy(ProxySelectionStrategy strategy, boolean proxifytestcase);
}
