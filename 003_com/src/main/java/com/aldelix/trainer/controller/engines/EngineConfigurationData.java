package com.aldelix.trainer.controller.engines;

import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.DomainOwnershipConfiguration;
import com.dalvinia.net.hostname.BasicResolverFactory;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.hostname.NetworkHostnameResolver;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.proxy.ProxySelectionStrategies;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.vm.VmProperties;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Contains a serializable description of all critical data that should affect test and live data collection during
 * a test execution at the time of initialization.  For use in the remote setup of an engine.
 */
public class EngineConfigurationData implements Serializable
{
	/**
	 * @param definitions all metric definitions associated with active parameters that will be captured and used
	 *                    to play the test.
	 */
	public EngineConfigurationData( final LoadtestResult test,
									final EngineMetricSetDefinition definitions,
									final ParameterSetProvider parameter_provider,
									final int[] max_repeats,
									final Map<String, String> system_props,
									final ProxySelectionStrategy proxy_strategy, 
									final boolean reproxify_profile, 
									final HostnameResolverFactory resolver_factory,
									final DomainOwnershipConfiguration domain_config_data )
	{
		// The virtual user data is built from the test, the definitions and the resolver factory,
		// all at construction.
		this._vu_config = new VUConfigurationData( test, definitions, resolver_factory );
		// The start time is copied once here. Later changes to the test are not reflected.
		this._test_start_time = test.getStartTime();
		this._parameter_provider = parameter_provider;
		// The array is kept and later returned by getMaxRepeats() without copying, and it may be
		// null, as in idle configurations.
		this._max_repeats = max_repeats;
		
		// Insert controller property map, if it isn't a serializable type, change it
		this._system_props = system_props instanceof Serializable ? system_props : new HashMap<String,String>( system_props );
		// The controller's default zone at construction time is captured and carried to the
		// engine.
		this._timezone = TimeZone.getDefault();
		this._proxy_strategy = proxy_strategy;
		this._reproxify_profile = reproxify_profile;
		
		// save a copy of all custom properties (snapshot)
		this._vm_properties = VmProperties.getInstance().peekCustomProperties();
		
		// This may be null; createIdleTestConfigurationData passes null.
		this._domain_config = domain_config_data;
	}

	/**
	 * Adjust any static system properties (note that loadtest namespaces have thread-specific scoping for loadtest-defined variables only)
	 */
	public void applySystemProperties()
	{
		final SystemProperties adjusted_properties = SystemProperties.getInstance();
		// Each entry is applied in turn. A null value removes the key instead of setting it.
		for ( final Map.Entry<String, String> stored_property : this._system_props.entrySet() )
		{
			final String key = stored_property.getKey();
			final String value = stored_property.getValue();
			if ( null != value )
				adjusted_properties.put( key, value );
			else
				adjusted_properties.remove( key );
		}
		
		// Make a special call to inject security-restricted properties into the engine environment
		VmProperties.getInstance().setProperties( this._vm_properties );
	}
	
	/**
	 * Don't store all system properties but rather focus on supplied names for less overhead on each iteration (done so that changes in system properties 
	 * during a test won't change playout behavior of each iteration, assuming that appropriate system properties were chosen).
	 * @param properties_of_interest properties that should be stored and re-applied for each virtual user
	 * @return a map that can be stored and used to re-apply system properties when an engine restarts in the middle of a test
	 */
	public static Map<String,String> mapSystemProperties( final String... properties_of_interest )
	{
		// The initial capacity is length*4/3 with integer division, so 3 names give 4 and 0 names
		// give 0.
		final Map<String,String> property_map = new HashMap<>( properties_of_interest.length * 4/3 );
		final SystemProperties live_map = SystemProperties.getInstance();
		for ( final String property : properties_of_interest )
			property_map.put( property, live_map.getProperty( property ) );
		
		return property_map;
	}
	
	/**
	 * @return descriptive name of the test relative to other tests on the same engine
	 */
	public String getName()
	{
		return this._vu_config.getName();
	}

	/**
	 * Active parameter sets must be contained / deployed for use in remote engine replay
	 * @return a serializable and potentially massive parameter provider containing the complete
	 *         range of values tested by the virtual user
	 */
	public ParameterSetProvider getParameterProvider()
	{
		return this._parameter_provider;
	}

	/**
	 * Copy converted global repeat counts.
	 *
	 * @return maximum repeats per state, indexed by global state number
	 */
	public int[] getMaxRepeats()
	{
		// The same array instance is returned, so a caller's changes affect this object.
		return this._max_repeats;
	}

	/**
	 * Representation of the VU
	 * @return simplified configuration data model object containing vu descriptions
	 */
	public VUConfigurationData getVuConfigurationData()
	{
		return this._vu_config;
	}
	
	/**
	 * @return a copy of the controller's configured default time zone
	 */
	public TimeZone getControllerTimeZone()
	{
		return this._timezone;
	}
	
	/**
	 * @return the start time of the test associated with this configuration package
	 */
	public long getTestStartTime()
	{
		return this._test_start_time;
	}
	
	/**
	 * Make any changes to a virtual user's load profile that are necessary before playing, configuring proxy usage
	 * from the controller's proxy strategy and the parameter provider.
	 */
	public void initializeLoadProfile()
	{
		final LoadProfile profile = this._vu_config.getLoadProfile();
		if ( null != profile )
		{
			// Nothing happens when the virtual user has no load profile.
			profile.configureProxies( this._proxy_strategy, this._reproxify_profile, this._parameter_provider );
		}
	}

	/**
	 * @return if supplied, the validator used to detect if a published domain or SSL-domain is the suffix of an active domain or of the owning domain of the test scheduler
	 */
	public DomainOwnershipConfiguration getDomainOwnershipConfiguration()
	{
		return this._domain_config;
	}
	
	/**
	 * @return a network context that can be used to validate domains (easiest to obtain on-controller and marshall
	 *         as an execution package for use on a remote engine
	 */
	public NetworkContext getDomainValidationContext()
	{
		// _proxy_strategy must not be null here. The idle configuration supplies NO_PROXY.
		return new NetworkContext( this._proxy_strategy.getProxyCalculator(),
								   null,
								   this._vu_config.getHostnameResolver() );
	}
	
	/** Virtual user configuration data for the test */
	final private VUConfigurationData _vu_config;

	/**
	 * Active parameter sets must be contained / deployed for use in remote engine replay
	 */
	final private ParameterSetProvider _parameter_provider;
	/**
	 * Maximum repeats per state, indexed by global state number. May be null.
	 */
	final private int[] _max_repeats;

	/**
	 * Look-up map of system property names to target values for application onto the
	 * engine system as a part of test configuration.
	 */
	final private Map<String,String> _system_props;

	/** Start time of the test associated with this configuration */
	final private long _test_start_time;
	
	/** Copy of controller time zone */
	final private TimeZone _timezone;

	/** Proxy selection applied to the load profile and domain validation. */
	final private ProxySelectionStrategy _proxy_strategy;
	/**
	 * Passed to LoadProfile.configureProxies together with the proxy strategy.
	 */
	final private boolean _reproxify_profile;

	/** Snapshot of custom properties taken at configuration time, re-applied by applySystemProperties() */
	final private Properties _vm_properties;
	
	/** Optional identification configuration used to restrict the use of tests to controlled domains. */
	final private DomainOwnershipConfiguration _domain_config;
	
	
	/**
	 * Instances are serialized for remote engine setup, so changing this value breaks
	 * deserialization between sides built with different values.
	 */
	private static final long serialVersionUID = -4179166291603408497L;

	/**
	 * Populate with identity data for a test validation only virtual user connection with an idle engine
	 * @param active_test features a valid test runnable by the engines
	 * @param test_metric_set_definitions metric selections that determine which sets to display / send to engines (generally all set definitions for an idle test)
	 * @return configuration data sufficient only for the purpose of executing a validation test, or verifying engine connectivity
	 */
	public static EngineConfigurationData createIdleTestConfigurationData( final LoadtestResult active_test, final EngineMetricSetDefinition test_metric_set_definitions )
	{
		// An idle configuration has no parameter provider, no repeat limits, no domain
		// configuration and no proxy. Its empty property map means applySystemProperties() changes
		// only the VM properties.
		return new EngineConfigurationData( active_test, test_metric_set_definitions, null, null, Collections.<String,String>emptyMap(), ProxySelectionStrategies.NO_PROXY, false, 
										    new BasicResolverFactory( new NetworkHostnameResolver() ), null );
	}


}
