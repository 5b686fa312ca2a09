/*
 * Holds a browser proxy configuration by name only and looks it up in the
 * ProxyConfigurationManager each time a calculator is requested, so later changes to that named
 * configuration take effect. Equality and hash use just the name.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.TextFactory;

import java.util.NoSuchElementException;

/**
 * This is similar to the DefaultProxySelectionStrategy, except it
 * looks up the browser's default proxy configuration by name and
 * will use that.
 */
public class NamedProxySelectionStrategy implements ProxySelectionStrategy
{
	private static final long serialVersionUID = 3532877581722344867L;

	/**
	 * Keeps only the settings' name, not the settings object itself.
	 */
	public NamedProxySelectionStrategy(BrowserProxySettings settings)
	{
		this(settings.getName());
	}

	public NamedProxySelectionStrategy(String name)
	{
		_configuration_name = name;
	}

	public iProxyAddressFactory getProxyCalculator()
	{
		ProxyConfigurationManager manager = ProxyConfigurationManager.getInstance();
		BrowserProxySettings settings = manager.getConfigByName(_configuration_name);
		// An unknown name fails with NoSuchElementException carrying a localized message, rather
		// than reaching create with null and getting a calculator that uses no proxy.
		if (settings == null)
		{
			throw new NoSuchElementException(TextFactory.getText("NamedProxySelectionStrategy.missing_config", new Object[]{_configuration_name}));
		}

		return ProxyAddressFactoryFactory.create(settings);
	}

	public String getConfigName()
	{
		return _configuration_name;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof NamedProxySelectionStrategy)
		{
			NamedProxySelectionStrategy other = (NamedProxySelectionStrategy) obj;
			if (_configuration_name.equals(other._configuration_name))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Uses the same field as equals, so equal strategies hash alike.
		return getClass().hashCode() ^
				_configuration_name.hashCode();
	}


	private final String _configuration_name;
}
