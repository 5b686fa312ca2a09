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
 * Adapter for converting an iProxyAddressFactory to Sun's ProxySelector API.
 */
public class ProxyAddressFactoryToSunProxySelectorAdapter extends ProxySelector
{
	/**
	 * This is optional and may be NULL.  If it's NULL, then at the point not IP address
	 * can be specifically chosen as the proxy gateway, then we'll mark that as DIRECT.
	 * If it's actually not NULL, then we'll fallback to that instance.
	 *
	 * @param parentselector
	 */
	public ProxyAddressFactoryToSunProxySelectorAdapter(ProxySelector parentselector)
	{
		_parent_selector = parentselector;
	}

	/**
	 * The factory is fetched on every call, so whatever the cache currently holds applies to each
	 * request. Schemes other than http and https never reach the factory and go to the parent or
	 * DIRECT.
	 */
	public List<Proxy> select(URI uri)
	{
		// grab the current mapping to use for this new URL
		iProxyAddressFactory factory = _proxy_cache.getCurrentFactory();

		// only http:// and https:// addresses are queried from the factory
		String scheme = uri.getScheme();
		if ("http".equalsIgnoreCase(scheme) ||
			"https".equalsIgnoreCase(scheme))
		{
			try
			{
				// Expects "host:port" text, for example "proxy:8080", which HostPort.parse() turns
				// into a socket address below.
				String hostport = factory.getProxyAddressAndPort(uri.getHost(), uri.toString());

				// no proxy address means a direct connection
				Proxy proxy;
				if (hostport == null)
				{
					proxy = Proxy.NO_PROXY;
				}
				else// we may have a value
				{
					InetSocketAddress addy = HostPort.parse(hostport).toSocketAddress(LocalHostnameResolverFactory.INSTANCE.createResolver(), true);
					proxy = new Proxy(Proxy.Type.HTTP, addy);
				}

				// Exactly one choice is returned, so the connection does not try any alternative
				// proxy.
				return Collections.singletonList(proxy);
			}
			catch (Exception ex)
			{
				// Errors from the factory, parsing or resolution are all handled the same way: the
				// URI falls through to the parent or DIRECT.
				Debug.log.out("ProxyAddressFactoryToSunProxySelectorAdapter.select() - error resolving proxies, will use default. URI=" + uri, ex);
			}
		}

		// if there was a nested parent, then go to it, otherwise assume
		// proxies aren't possible (aka DIRECT)
		if (_parent_selector == null)
		{
			return Collections.singletonList(Proxy.NO_PROXY);
		}

		// asl for the parent advise...
		return _parent_selector.select(uri);
	}// end: select()


	/**
	 * Only logs and forwards the failure. The factory and its cache are left unchanged.
	 */
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
	{
		// print the debug info
		Debug.log.out("ProxyAddressFactoryToSunProxySelectorAdapter.connectFailed() URL=" + uri + " with address=" + sa, ioe);

		// if there was a nested parent, then pass the failure on to it
		if (_parent_selector != null)
		{
			_parent_selector.connectFailed(uri, sa, ioe);
		}
	}// end: connectFailed()

	@Override
	protected void finalize() throws Throwable
	{
		// Runs only when the garbage collector finalizes the adapter, so when the cache gets
		// disposed is unpredictable.
		_proxy_cache.dispose();
		super.finalize();
	}// end: finalize()

	//////////////////////////////
	// member variables
	private final ProxySelector _parent_selector;
	/**
	 * Each adapter owns its own cache and disposes it in finalize().
	 */
	private final ProxyAddressFactoryCache _proxy_cache = new ProxyAddressFactoryCache();
}// end: class ProxyAddressFactoryToSunProxySelectorAdapter
