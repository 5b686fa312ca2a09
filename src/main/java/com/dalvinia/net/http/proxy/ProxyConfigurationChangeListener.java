package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

/**
 * Told when the default proxy configuration changes.
 */
public interface ProxyConfigurationChangeListener {

	void proxyConfigurationChanged(BrowserProxySettings settings) throws InvalidProxyConfigurationException;
}
