package com.dalvinia.net.http.proxy;

import java.io.IOException;

/**
 * Holds the proxy selection strategy of a load test and whether its testcases are rewritten
 * for the proxy.
 */
public interface ProxyStrategyConfiguration {

	ProxySelectionStrategy getStrategy();

	/** @return true when the testcases are rewritten for the proxy ("proxified"). */
	boolean willProxifyTestcase();

	void setStrategy(ProxySelectionStrategy strategy, boolean proxifytestcase) throws IOException;

	/** Return to the default strategy. */
	void resetDefault();
}
