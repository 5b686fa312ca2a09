package com.dalvinia.net.http.proxy;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.net.URL;
import java.util.ArrayList;

/** Utilities for building proxy calculator objects.
 * <p>
 * This class serves as a singular hub for placing policies for determining the
 * appropriate calculator object from a particular situation.
 * <p>
 * Use of that pattern allows the use of any particular proxy configuration in
 * any situation deemed necessary.
 *
 */
public class ProxyAddressFactoryFactory
{
	
    /** Builds a calculator from the explicit proxy settings of the configuration,
     * ignoring any auto proxy setup.
     * 
     * @param config            proxy settings, may be null
     * @return calculator; a no-proxy calculator if no explicit proxy is usable
     */
    public static iProxyAddressFactory createDirectRepresentation(BrowserProxySettings config)
    {
        // A null configuration, or one without an explicit proxy, means direct connections.
        if ((config == null) || (! config.hasExplicitProxy()))
            return new NoProxyCalculator();
      
        String address = config.getHttpProxyHost();
        int hprtport = config.getHttpProxyPort();
        int hsprtport = config.getHttpsProxyPort();
        // A port of -1 means unset. A host plus at least one of the HTTP or HTTPS ports is
        // required; for example host set with ports -1 and 8443 still uses the proxy.
        if ((address == null) || ((hprtport == -1) && (hsprtport == -1)))
        {
            if (_debug_configure)
                Debug.log.out("ProxyAddressFactory: not using browser's proxy settings: " + address + ":" + hprtport);

            return new NoProxyCalculator();
        }
        
        if (_debug_configure)
            Debug.log.out("ProxyAddressFactory: using browser's proxy settings: " + address + ":" + hprtport);
        
        BasicProxyCalculator bpc = new BasicProxyCalculator();
        bpc.setProxySettings(config);
        iProxyAddressFactory result = bpc;
        
        // Both exception sources are merged into one list. If neither adds anything, filter()
        // returns the basic calculator unwrapped.
        ProxyIgnoreList ignore_list = new ProxyIgnoreList();
        ArrayList addrs = config.getProxyExceptions();
        if ((addrs != null) && (! addrs.isEmpty()))
            ignore_list.addFilter(new IgnoreListProxyCalculator(addrs, config.useExactMatchExceptions()));
        // A null exception calculator is a no-op; a ProxyIgnoreList is flattened into this one.
        ignore_list.include(config.getExceptionCalculator());
        
        return ignore_list.filter(result);
    }
    
    /** Creates a new proxy calculator for the given proxy configuration.
     * <p>
     * A null configuration yields a calculator that uses no proxy.  If the configuration
     * uses an auto proxy URL, an auto proxy calculator is returned; otherwise, or if the
     * auto proxy setup fails, the explicit settings are used.
     * 
     * @param config                     configuration to be used, may be null
     * @return new calculator
     * 
     * @see #createDirectRepresentation(BrowserProxySettings)
     * @see ProxyConfigurationManager#getDefaultConfiguration
     */
    public static iProxyAddressFactory create(BrowserProxySettings config)
    {
        if (config == null)
            return new NoProxyCalculator();
        
        // Auto proxy wins when configured. A null URL or any exception during setup drops through
        // to the explicit settings below.
        if (config.useAutoProxy())
        {
            try
            {
                URL autoproxy = config.getAutoProxyUrl();
                if (autoproxy != null)
                {
                    iProxyAddressFactory result =  new AutoProxyCalculator(autoproxy, config.getProxyCredentials());
                    if (_debug_configure)
                        Debug.log.out("ProxyAddressFactory: Using autoproxy: " + autoproxy);
                    return result;
                }
            } catch (Exception e) {
                Debug.log.out("BrowserProxySettings - Failed retrieving proxy configuration from server ", e);
                Debug.log.out("BrowserProxySettings - Using existing configuration: " + config);
            }
        }
        
        return createDirectRepresentation(config);
    }
    
    
    /** Factory constructor
     * 
     * @return new calculator object based on the global defaults
     * 
     * @see #create(BrowserProxySettings)
     */
    public static iProxyAddressFactory createDefault()
    {
        return create(ProxyConfigurationManager.getInstance().getDefaultConfiguration());
    }

    /**
     * Read once at class load; changing the debug property later has no effect unless this field
     * is set directly.
     */
    public static boolean _debug_configure = DebugProperties.getDebugState("ProxyAddressFactoryFactory.show_config");
    
}
