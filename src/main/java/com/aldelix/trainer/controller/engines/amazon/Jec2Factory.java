/*
 * Hands out one cached EC2 client per AmazonConfiguration and keeps each client's proxy settings
 * in step with the application's proxy configuration. getConnection creates and caches a client on
 * first use and sets its proxy. The static initializer registers a ProxyChangeListener whose
 * callback runs updateConnectionProxies, which reapplies the proxy to every cached client. All
 * access to the shared cache is synchronized on the map itself.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.xerox.amazonws.ec2.Jec2;

import java.net.URL;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import java.util.WeakHashMap;

public class Jec2Factory
{
    static
    {
        ProxyConfigurationManager.getInstance().addProxyConfigurationChangeListener(new ProxyChangeListener());
        // In a WeakHashMap an entry is dropped once its AmazonConfiguration key is no longer
        // strongly referenced elsewhere, and keys are matched by equals and hashCode.
        CONNECTIONS = new WeakHashMap<AmazonConfiguration,Jec2>();
    }

    public static Jec2 getConnection(AmazonConfiguration amazon_config)
    {
        synchronized (CONNECTIONS)
        {
            Jec2 result = CONNECTIONS.get(amazon_config);
            if (result == null)
            {
                // The client is built from the configuration's access key, secret key and region
                // host name, and is cached before its proxy is set.
                result = new Jec2(amazon_config.getAccessKeyId(), amazon_config.getSecretKey(), true, amazon_config.getRegion().getHostname())
                {
                    // typica names the virtual host as text; the HTTP client of the build reads an HttpHost
                    @Override
                    protected HttpClient getHttpClient()
                    {
                        HttpClient client = super.getHttpClient();
                        client.getParams().setParameter(ClientPNames.VIRTUAL_HOST, new HttpHost(getServer()));
                        return client;
                    }
                };
                CONNECTIONS.put(amazon_config, result);
                configureProxy(result);
            }
            return result;
        }
    }

    public static void configureProxy(Jec2 ec2)
    {
        URL url = ec2.getUrl();
        String hostname = url.getHost();
        String url_string = url.toExternalForm();

        iProxyAddressFactory factory = ProxyAddressFactoryFactory.createDefault();
        try
        {
            String proxy = factory.getProxyAddress(hostname, url_string);
            int port = factory.getProxyPort(hostname, url_string);

            String proxy_username = null;
            String proxy_password = null;
            String proxy_domain = null;
            // Credentials are passed only when a proxy host and a positive port were found;
            // otherwise all three stay null.
            FixedIdentity identity = factory.getProxyCredentials();
            if (identity != null && proxy != null && port > 0)
            {
                proxy_username = identity.getUsername();
                proxy_password = identity.getPassword();
                proxy_domain = identity.getDomain();
            }
            ec2.setProxyValues(proxy, port, proxy_username, proxy_password, proxy_domain);
        }
        catch (Exception e)
        {
            // Any failure is logged and not rethrown, so getConnection and proxy updates still
            // complete.
            Debug.log.out("Jec2Factory.configureProxy()", e);
        }
    }

    static void updateConnectionProxies()
    {
        synchronized (CONNECTIONS)
        {
            // Holding the lock while iterating keeps getConnection from adding entries during the
            // loop.
            for (Jec2 ec2 : CONNECTIONS.values())
                configureProxy(ec2);
        }
    }

    private static final WeakHashMap<AmazonConfiguration,Jec2> CONNECTIONS;
}
