/*
 * Stores only a configuration name and looks the settings up by that name in the shared
 * ProxyConfigurationManager each time a calculator is requested, so the next calculator reflects
 * later changes to the named settings; equality and hashing rest on the name alone.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.TextFactory;

import java.util.NoSuchElementException;

/**
 * Pass in a specific proxy configuration name and the strategy will return a proxy calculator for that named configuration.
 *
 */
public class NamedProxySelectionStrategy implements ProxySelectionStrategy {
    
    public NamedProxySelectionStrategy(BrowserProxySettings settings) {
        // Only the name is kept; the settings object passed in is not retained.
        this(settings.getName());
    }
    
    public NamedProxySelectionStrategy(String name) {
        _configuration_name = name;
    }

    @Override
    public iProxyAddressFactory getProxyCalculator() {
        BrowserProxySettings settings = ProxyConfigurationManager.getInstance().getConfigByName(_configuration_name);
        if (settings == null) {
            // A name with no matching configuration fails at lookup time with
            // NoSuchElementException instead of falling back to no proxy.
            throw new NoSuchElementException(TextFactory.getText("NamedProxySelectionStrategy.missing_config", new Object[]{_configuration_name}));
        }
        return ProxyAddressFactoryFactory.create(settings);
    }
    
    public String getConfigName() {
        return _configuration_name;
    }
    
    private final String _configuration_name;
    private static final long serialVersionUID = 3532877581722344867L;

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NamedProxySelectionStrategy && _configuration_name.equals(((NamedProxySelectionStrategy)obj)._configuration_name);
    }

    @Override
    public int hashCode() {
        return getClass().hashCode() ^ _configuration_name.hashCode();
    }
}
