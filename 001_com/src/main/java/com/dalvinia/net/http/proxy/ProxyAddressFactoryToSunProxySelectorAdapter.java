package com.dalvinia.net.http.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Converts requests for connections through a proxy into a configuration that
 * uses our internal proxy calculation objects.
 * 
 * @see ProxyAddressFactoryFactory
 * 
 */
public class ProxyAddressFactoryToSunProxySelectorAdapter extends ProxySelector {
    /**
     * Delegates to the given ProxySelector for non-HTTP schemes and whenever
     * the proxy cannot be resolved.
     */
    public ProxyAddressFactoryToSunProxySelectorAdapter(ProxySelector parentselector) {
        _parent_selector = parentselector;
    }

    private final ProxySelector _parent_selector;

    @Override
    public List<Proxy> select(URI uri) {
        //the cache will guarantee an instance is never null
        iProxyAddressFactory factory = _proxy_cache.getCurrentFactory();
        // Only http and https go through our factories. Every other scheme, such as ftp or socket,
        // is handled by the parent selector.
        String scheme = uri.getScheme();
        //we should only be picking between http and https
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            try {
                // Null means a direct connection for this host.
                String hostport = factory.getProxyAddressAndPort(uri.getHost(), uri.toString());

                Proxy proxy;
                if (hostport == null) {
                    proxy = Proxy.NO_PROXY;
                } else {
                    //now convert to a proxy semantic, assume all proxies are in http
                    HostPort addy = HostPort.parse(hostport);
                    InetSocketAddress socketaddy = addy.toSocketAddress(LocalHostnameResolverFactory.INSTANCE.createResolver(), true);
                    // The proxy is typed HTTP even for https URIs.
                    proxy = new Proxy(Proxy.Type.HTTP, socketaddy);
                }
                // ProxySelector callers expect a non-empty list, so one entry is returned in both
                // cases.
                return Collections.singletonList(proxy);

            } catch (Exception ex) {
                // Any failure, including a parse or resolve error, falls through to the parent
                // instead of failing the connection.
                Debug.log.out("ProxyAddressFactoryToSunProxySelectorAdapter.select() - error resolving proxies, will use default. URI=" + uri, ex);
            }
        }

        //delegate to parent whenever there is an issues
        if (_parent_selector == null) {
            // Without a parent, failures and other schemes connect directly.
            return Collections.singletonList(Proxy.NO_PROXY);
        }
        return _parent_selector.select(uri);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        Debug.log.out("ProxyAddressFactoryToSunProxySelectorAdapter.connectFailed() URL=" + uri + " with address=" + sa, ioe);
        if (_parent_selector != null) {
            _parent_selector.connectFailed(uri, sa, ioe);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Unregisters the cache's configuration listener; without this the manager holds the cache
        // indefinitely.
        _proxy_cache.dispose();
        super.finalize();
    }

    private final ProxyAddressFactoryCache _proxy_cache = new ProxyAddressFactoryCache();
}
