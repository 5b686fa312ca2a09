package com.dalvinia.net.http.proxy;

/**
 * A strategy whose remote engines use another strategy than the controller.
 */
public interface RemoteProxySelectionStrategy extends ProxySelectionStrategy {

	/** @return the strategy that the remote engines use. */
	ProxySelectionStrategy getRemoteStrategy();
}
