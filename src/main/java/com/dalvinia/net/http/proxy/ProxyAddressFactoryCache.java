/*
 * Holds an iProxyAddressFactory built lazily from the default network settings and clears it
 * whenever ProxyConfigurationManager reports a change, so the next getCurrentFactory call rebuilds
 * it; dispose unregisters that listener.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;

/**
 * Cache that knows how to invalidate
 *
 */
public class ProxyAddressFactoryCache {

    public ProxyAddressFactoryCache() {
        ProxyConfigurationManager.getInstance().addProxyConfigurationChangeListener(_listener);
    }

    public iProxyAddressFactory getCurrentFactory() {
        // The volatile field is read once into a local, so a concurrent reset cannot make this
        // call return null; two racing callers may each build a factory.
        iProxyAddressFactory factory = _active_factory;
        if (factory == null) {
            factory = ProxyAddressFactoryFactory.createDefault();
            _active_factory = factory;
        }
        return factory;
    }

    public void dispose() {
        ProxyConfigurationManager.getInstance().removeProxyConfigurationChangeListener(_listener);
    }

    volatile iProxyAddressFactory _active_factory = null;
    private final ProxyConfigurationChangeListener _listener = new ProxyConfigurationChangeListener() {
        @Override
        public void proxyConfigurationChanged(BrowserProxySettings newSettings) throws InvalidProxyConfigurationException {
            //clear current factory for reinitialize
            _active_factory = null;
        }
    };
}
