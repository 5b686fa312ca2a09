package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.net.URL;
import java.util.ArrayList;

/**
 * Static helpers that build proxy calculator chains from browser settings.
 */
public class ProxyAddressFactoryFactory
{
	/**
	 * Checks the passed in settings.  And only create the calculator if there
	 * is more than just *pass to next level*.  eg, if we have a proxy and/or an
	 * ignore filter, then return it.  Otherwise a calculator that uses no proxy
	 * is returned.
	 */
	public static iProxyAddressFactory createDirectRepresentation(BrowserProxySettings settings)
	{
		// Missing settings, or settings without an explicit proxy, never build a chain.
		if (settings == null || settings.hasExplicitProxy() == false)
		{
			return new NoProxyCalculator();
		}

		// examine the browser's config
		String proxy_address = settings.getHttpProxyHost();
		// -1 marks an unset port. One set port is enough, so HTTP -1 with HTTPS 8443 still builds
		// a proxy, although the log below shows only the HTTP port.
		int port = settings.getHttpProxyPort();
		int ssl_port = settings.getHttpsProxyPort();

		// we have to have proxy + port...
		if (proxy_address == null || (port == -1 && ssl_port == -1))
		{
			if (_debug_configure)
			{
				Debug.log.out("ProxyAddressFactory: not using browser's proxy settings: " + proxy_address + ":" + port);
			}
			return new NoProxyCalculator();
		}

		if (_debug_configure)
		{
			Debug.log.out("ProxyAddressFactory: using browser's proxy settings: " + proxy_address + ":" + port);
		}

		// the bottom of the chain is the BasicProxyCalculator
		BasicProxyCalculator proxy = new BasicProxyCalculator();
		// The bottom of the chain reads host and ports from the same settings object.
		proxy.setProxySettings(settings);
		iProxyAddressFactory proxy_factory = proxy;

		// wrap up with the ignore filter(s)
		ProxyIgnoreList ignore_filters = new ProxyIgnoreList();

		// we may have some specific that we need to honor...
		ArrayList exceptions = settings.getProxyExceptions();
		// A null or empty exception list adds no list filter, which keeps the chain shorter.
		if (exceptions != null && exceptions.isEmpty() == false)
		{
			// The settings decide between exact and suffix matching of exception entries.
			ignore_filters.addFilter(new IgnoreListProxyCalculator(exceptions,
									settings.useExactMatchExceptions()));
		}

		// finally include any fancy filters encoded into the browser specific calculator
		ignore_filters.include(settings.getExceptionCalculator());

		// lastly check the ignores first, if that thinks we should display a proxy address
		// then we return what the above gave us
		return ignore_filters.filter(proxy_factory);
	}

	/**
	 * Creates a proxy address factory from the given settings.  If we definitely
	 * know it goes through the proxy based on the settings, then we'll return
	 * a factory returning the proxy url, or maybe an ignore list thing.  If we
	 * are using an auto-proxy configuration, then an auto-proxy calculator is
	 * returned.  Missing settings give a calculator that uses no proxy.
	 *
	 * @param settings - THIS MUST BE A FULLY FORMED SETTINGS OBJECT, or things won't work
	 * @return - Address factory
	 */
	public static iProxyAddressFactory create(BrowserProxySettings settings)
	{
		// we may be missing the settings altogether.  in this case no proxy is used
		if (settings == null)
			return new NoProxyCalculator();

		// autoproxy uses the configuration script at the configured URL.  if that
		// fails, the rest of the settings are used
		if (settings.useAutoProxy())
		{
			// Any exception while reading the URL or building the calculator is logged, and the
			// explicit settings are used instead. A null URL falls through silently.
			try
			{
				URL autoproxy_url = settings.getAutoProxyUrl();
				if (autoproxy_url != null)
				{
					AutoProxyCalculator calc = new AutoProxyCalculator(autoproxy_url, settings.getProxyCredentials());
					if (_debug_configure)
					{
						Debug.log.out("ProxyAddressFactory: Using autoproxy: " + autoproxy_url);
					}

					return calc;
				}
			} catch (Exception ex)
			{
				Debug.log.out("BrowserProxySettings - Failed retrieving proxy configuration from server ", ex);
				Debug.log.out("BrowserProxySettings - Using existing configuration: " + settings);
			}
		}

		// so now lets deal with the simple configuration of things
		return createDirectRepresentation(settings);
	}

	/**
	 * Helper, returns the calculator for the *system's* default browser configuration
	 *
	 * @return factory based on browser settings
	 */
	public static iProxyAddressFactory createDefault()
	{
		// Uses the network proxy settings held by the ProxyConfigurationManager singleton.
		return create(ProxyConfigurationManager.getInstance().getNetworkProxySettings());
	}


	/////////////////////////////
	// member vars
	public static boolean _debug_configure = DebugProperties.getDebugState("ProxyAddressFactoryFactory.show_config");
}
