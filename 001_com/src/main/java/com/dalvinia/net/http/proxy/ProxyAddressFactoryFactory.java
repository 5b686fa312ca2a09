package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.net.URL;
import java.util.ArrayList;

/**
 * This contains the logic to convert aldelix settings into a
 * dalvinia proxy factory.
 * 
 */
public class ProxyAddressFactoryFactory {

    /**
     * Convert browser proxy settings into a ProxyAddressFactory listener. If
     * the settings are null then it will return no proxy calculator.
     */
    public static iProxyAddressFactory create(BrowserProxySettings settings) {
        // Null settings give a calculator that always connects directly.
        if (settings == null) {
            return new NoProxyCalculator();
        }
        // If we are autodetecting
        if (settings.useAutoProxy()) {
            // Autoproxy is emulating a normal proxy - we fall back to the direct settings if we can't get the
            // autoproxy
            try {
                URL autoproxy_url = settings.getAutoProxyUrl();
                // A null autoproxy URL, or any exception while building the autoproxy, falls
                // through to the explicit settings below.
                if (autoproxy_url != null) {
                    AutoProxyCalculator calc = new AutoProxyCalculator(autoproxy_url, settings.getProxyCredentials());
                    if (_debug_configure) {
                        Debug.log.out("ProxyAddressFactory: Using autoproxy: " + autoproxy_url);
                    }
                    return calc;
                }
            } catch (Exception ex) {
                Debug.log.out("BrowserProxySettings - Failed retrieving proxy configuration from server ", ex);
                Debug.log.out("BrowserProxySettings - Using existing configuration: " + settings);
            }
        }
        return createDirectRepresentation(settings);
    }

    public static iProxyAddressFactory createDefault() {
        return create(ProxyConfigurationManager.getInstance().getNetworkProxySettings());
    }

    /**
     * The aldelix browser proxy settings does not directly map to a
     * Dalvinia ProxyAddressFactory. This strategy turns settings
     * that work with Aldelix into a usable "engine"-speak factory.
     */
    public static iProxyAddressFactory createDirectRepresentation(BrowserProxySettings settings) {
        //check aldelix proxy settings null or not.
        if (settings == null || !settings.hasExplicitProxy()) {
            return new NoProxyCalculator();
        }

        //we have a configured proxy and we want to use it
        String proxy_address = settings.getHttpProxyHost();
        int port = settings.getHttpProxyPort();
        int ssl_port = settings.getHttpsProxyPort();
        // Needs a host and at least one port. For example, port -1 with HTTPS port 8443 still
        // builds a proxy, while both at -1 means none.
        if (proxy_address == null || (port == -1 && ssl_port == -1)) {
            if (_debug_configure) {
                Debug.log.out("ProxyAddressFactory: not using browser's proxy settings: " + proxy_address + ":" + port);
            }

            //no explicit proxy - use none
            return new NoProxyCalculator();
        }

        if (_debug_configure) {
            Debug.log.out("ProxyAddressFactory: using browser's proxy settings: " + proxy_address + ":" + port);
        }

        // Filters are layered over this calculator so that ignored hosts never reach it.
        BasicProxyCalculator proxy = new BasicProxyCalculator();
        proxy.setProxySettings(settings);

        iProxyAddressFactory proxy_factory = proxy;

        ProxyIgnoreList ignore_filters = new ProxyIgnoreList();

        //add the exception list if any
        ArrayList exceptions = settings.getProxyExceptions();
        // An empty exception list adds no filter, so hosts go to the proxy unless another filter
        // ignores them.
        if (exceptions != null && !exceptions.isEmpty()) {
            ignore_filters.addFilter(new IgnoreListProxyCalculator(exceptions, settings.useExactMatchExceptions()));
        }

        ignore_filters.include(settings.getExceptionCalculator());

        //setup the ignore filter
        return ignore_filters.filter(proxy_factory);
    }

    /**
     * this is "true" if we are detailed information about what the
     * configuration looks like, for debugging the algorithm
     */
    public static boolean _debug_configure = DebugProperties.getDebugState("ProxyAddressFactoryFactory.show_config");
}
