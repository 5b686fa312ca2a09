package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.TextFactory;

import java.util.NoSuchElementException;

/** The Named Proxy Selection Strategy allows use of a particular proxy ignore list
 * regardless of the controller's default.
 * <p>
 * Specifying a proxy ignore list state is done by creating an instance of this class that
 * includes a reverence to the cached proxy configuration and invoking getProxyCalculator();
 * <p>
 * This strategy is useful for internal applications needing to resolve local resources.
 * These should specify this strategy in place of the controller default to ensure that
 * the user is able to browse to these assets.
 */
public class NamedProxySelectionStrategy implements ProxySelectionStrategy
{

	/** Create a new instance referencing the ignore list configuration named
	 * by the name of the config parameter.
	 * 
	 * @param config				builds auto selection strategy for the configuration
	 * 								with this configuration's name.
	 */
	public NamedProxySelectionStrategy(BrowserProxySettings config)
	{
		this(config.getName());
	}
		
	/**
	 * configName must not be null; equals and hashCode dereference it.
	 */
	public NamedProxySelectionStrategy(String configName)
	{
		_configuration_name = configName;
	}

	/** Calculates the ProxyAddressFactory to be used with this strategy
	 * 
	 * @return iProxyAddressCalculator			will NOT explicitly return null
	 */
	public iProxyAddressFactory getProxyCalculator()
	{
		// The name is resolved on every call, so a configuration renamed or deleted after
		// construction is noticed here rather than at construction.
		ProxyConfigurationManager pcm = ProxyConfigurationManager.getInstance();
		
		BrowserProxySettings cfg = pcm.getConfigByName(_configuration_name);
		// An unknown name fails loudly instead of falling back to the default configuration.
		if (cfg == null)
			throw new NoSuchElementException(TextFactory.getText("NamedProxySelectionStrategy.missing_config", _configuration_name));
		
		return ProxyAddressFactoryFactory.create(cfg);
	}
    
    /** Get the name of the configuration used to resolve locations.
     * 
     * @return configuration name
     */
    public String getConfigName() { return _configuration_name; }
	
	public boolean equals(Object obj)
	{
		// Equality is by name only, so two strategies stay equal even if the named configuration's
		// settings change in between.
		return ((obj instanceof NamedProxySelectionStrategy) && _configuration_name.equals(((NamedProxySelectionStrategy) obj)._configuration_name));
	}
	
	public int hashCode()
	{
		return getClass().hashCode() ^ _configuration_name.hashCode();
	}
	
	private final String _configuration_name;
    private static final long serialVersionUID = 3532877581722344867L;
}
