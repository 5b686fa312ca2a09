/*
 * Gathers on the controller everything an engine needs before playback and carries it across as
 * one serializable object. The constructor snapshots the test's start time, the controller's
 * default time zone and the current custom VM and security properties, alongside the values the
 * caller passes. On the engine side, applySystemProperties installs the carried property maps
 * locally, and initializeLoadProfile configures proxies on the VU's load profile.
 * mapSystemProperties builds the property map the constructor expects.
 * createIdleTestConfigurationData fills in neutral values for a test that has no VU profile.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.DomainOwnershipConfiguration;
import com.dalvinia.net.hostname.NetworkHostnameResolverFactory;
import com.dalvinia.net.hostname.TransferableResolverFactory;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.proxy.ProxySelectionStrategies;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.util.Duration;
import com.dalvinia.vm.SecurityProperties;
import com.dalvinia.vm.VmProperties;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/*  This class captures all data required by the engine including system
 *  properties and settings, VU definition, etc. This information is
 *  used to prepare the engine for playback.
 */
public class EngineConfigurationData
	implements Serializable
{
	/**
	 * Every construction path ends here. It leaves the domain ownership configuration null, so
	 * only the second constructor supplies one.
	 */
	public EngineConfigurationData
	(	LoadtestResult result,
		EngineMetricSetDefinition edef,
		ParameterSetProvider param,
		int[] maxrepeats,
		Map<String,String> sysprops,
		ProxySelectionStrategy proxy_strategy,
		boolean reproxify,
		TransferableResolverFactory resolver,
		final Duration connection_diagnostic
	)
	{
		// The VU settings come from the result, the engine's metric set definition and the
		// resolver. getName, the load profile and the hostname resolver used later are all read
		// from this object.
		_vu_config = new VUConfigurationData(result,edef,resolver);
		_test_start_time = result.getStartTime();
		
		_parameter_provider = param;
		_max_repeats = maxrepeats;

		// The map travels with this object when it is serialized, so a non-serializable map is
		// first copied into a HashMap. A map that is already serializable, such as the empty map
		// of the idle configuration, is kept as passed and stays shared with the caller.
		if (!(sysprops instanceof Serializable))
			sysprops = new HashMap<String,String>(sysprops);
		_system_props = sysprops;
		// The default zone is captured at construction, so later changes to the controller's
		// default zone are not reflected here.
		_timezone = TimeZone.getDefault();
		
		_proxy_strategy = proxy_strategy;
		_reproxify_profile = reproxify;

		/* Pass current VM and security properties to the engine */
		_vm_properties = VmProperties.getInstance().peekCustomProperties();
		// Both property sets are snapshots taken at construction. applySystemProperties installs
		// them wholesale on the receiving side.
		_security_properties = SecurityProperties.getInstance().peekCustomProperties();
		
		// This may be null, as it is in the idle configuration and in the domain-configuration
		// constructor.
		_connection_metric_diagnostic_period = connection_diagnostic;
	}
	/**
	 * Builds the configuration of a load test whose engines validate published domains with
	 * domain_config; no connection diagnostic period is set.
	 */
	public EngineConfigurationData
	(	LoadtestResult result,
		EngineMetricSetDefinition edef,
		ParameterSetProvider param,
		int[] maxrepeats,
		Map<String,String> sysprops,
		ProxySelectionStrategy proxy_strategy,
		boolean reproxify,
		TransferableResolverFactory resolver,
		DomainOwnershipConfiguration domain_config
	)
	{
		this(result, edef, param, maxrepeats, sysprops, proxy_strategy, reproxify, resolver, (Duration) null);
		// This is assigned after delegation because the primary constructor has no domain
		// parameter, which is why the field is not final.
		_domain_config = domain_config;
	}

	/**
	 * @return the validator of published domains, or null when none was supplied
	 */
	public DomainOwnershipConfiguration getDomainOwnershipConfiguration()
	{
		return _domain_config;
	}

	
	/*---------------------------------------------------------------------*
	 |	public void applySystemProperties ()
	 |	
	 |---------------------------------------------------------------------*/
	public void applySystemProperties () {
		// Each non-null value overwrites the local entry, and a null value deletes the key, so a
		// property unset on the controller is also unset here. For example, {a=1, b=null} puts a
		// and removes b.
		SystemProperties local_props = SystemProperties.getInstance();
		for (Map.Entry<String,String> me : _system_props.entrySet()) {
			String key = me.getKey();
			String val = me.getValue();
			if (val != null)
				local_props.put(key,val);
			else
				local_props.remove(key);
		}
		// The VM and security properties are replaced as a whole by the snapshots taken in the
		// constructor, not merged.
		VmProperties.getInstance().setCustomProperties(_vm_properties);
		SecurityProperties.getInstance().setCustomProperties(_security_properties);
	}
	/*---------------------------------------------------------------------*
	 |	public static Map<String,String> mapSystemProperties (String... props)
	 |	
	 |---------------------------------------------------------------------*/
	public static Map<String,String> mapSystemProperties (String... props) {
		// The capacity is about 4/3 of the name count, so the default 0.75 load factor holds every
		// entry without a resize: 3 names give 4, 6 give 8, and none gives an empty map. An unset
		// property is still stored, with whatever getProperty returns, and applySystemProperties
		// treats a null value as removal.
		Map<String,String> map = new HashMap<String,String>(props.length*4/3);
		
		SystemProperties sysprops = SystemProperties.getInstance();
		for (String prop : props)
			map.put(prop,sysprops.getProperty(prop));
		return map;
	}

	/*---------------------------------------------------------------------*
	 |	public String getName ()
	 |	
	 |---------------------------------------------------------------------*/
	public String getName ()
		{ return _vu_config.getName(); }

	/*---------------------------------------------------------------------*
	 |	public ParameterSetProvider getParameterProvider ()
	 |	
	 |---------------------------------------------------------------------*/
	public ParameterSetProvider getParameterProvider ()
		{ return _parameter_provider; }

	/*---------------------------------------------------------------------*
	 |	public int[] getMaxRepeats()
	 |	
	 |---------------------------------------------------------------------*/
	public int[] getMaxRepeats()
		{ return _max_repeats; }

	/*---------------------------------------------------------------------*
	 |	public VUConfigurationData getVuConfigurationData ()
	 |	
	 |---------------------------------------------------------------------*/
	public VUConfigurationData getVuConfigurationData ()
		{ return _vu_config; }

	/*---------------------------------------------------------------------*
	 |	public TimeZone getControllerTimeZone ()
	 |	
	 |---------------------------------------------------------------------*/
	public TimeZone getControllerTimeZone ()
		{ return _timezone; }

	/*---------------------------------------------------------------------*
	 |	public long getTestStartTime ()
	 |	
	 |---------------------------------------------------------------------*/
	public long getTestStartTime ()
		{ return _test_start_time; }

	/*---------------------------------------------------------------------*
	 |	public void initializeLoadProfile()
	 |	
	 |---------------------------------------------------------------------*/
	public void initializeLoadProfile() {
		// Idle configurations carry no VU profile, so proxies are configured only when a profile
		// exists. The stored strategy, reproxify flag and parameter provider are handed to it
		// unchanged.
		LoadProfile profile = _vu_config.getLoadProfile();
		if (profile != null)
			profile.configureProxies(_proxy_strategy,_reproxify_profile,_parameter_provider);
	}
	
	/*---------------------------------------------------------------------*
	 |	public NetworkContext getDomainValidationContext()
	 |	
	 |---------------------------------------------------------------------*/
	@Deprecated public NetworkContext getDomainValidationContext()
		{ return new NetworkContext(_proxy_strategy.getProxyCalculator(),null,_vu_config.getHostnameResolver()); }
	
	/*---------------------------------------------------------------------*
	 |	public Duration getConnectionDiagnosticPeriod()
	 |	
	 |---------------------------------------------------------------------*/
	public Duration getConnectionDiagnosticPeriod()
		{ return _connection_metric_diagnostic_period; }

	/*---------------------------------------------------------------------*
	 |	public static EngineConfigurationData createIdleTestConfigurationData ()
	 |	
	 |---------------------------------------------------------------------*/
	public static EngineConfigurationData createIdleTestConfigurationData (LoadtestResult result, EngineMetricSetDefinition edef) {
		// The parameter provider and max repeats are null, so their getters return null. Proxying
		// is off with no re-proxify, and hostnames resolve through a fresh
		// NetworkHostnameResolverFactory. No diagnostic period or domain configuration is set.
		return new EngineConfigurationData(
			result,edef,
			null,null,
			Collections.<String,String>emptyMap(),			// No system props.
			ProxySelectionStrategies.NO_PROXY,false,        // Do not re-proxify profile since there is none
			new NetworkHostnameResolverFactory(),			// Default behavior per JRE
			(Duration) null
		);
	}
	
	/* Internal Data: */
	private final VUConfigurationData _vu_config;
	private final ParameterSetProvider _parameter_provider;
	/**
	 * The array is stored and returned as the same object, so changes made through either the
	 * caller's reference or the getter are seen by both.
	 */
	private final int[] _max_repeats;
	private final Map<String,String> _system_props;
	/**
	 * This is copied from the result at construction and is not refreshed from it afterwards.
	 */
	private final long _test_start_time;
	private final TimeZone _timezone;
	private final ProxySelectionStrategy _proxy_strategy;
	private final boolean _reproxify_profile;
	private final Properties _vm_properties;
	private final Properties _security_properties;
	private final Duration _connection_metric_diagnostic_period;
	/** The validator of published domains; null when none is supplied, as in idle configurations. */
	private DomainOwnershipConfiguration _domain_config;

	private static final long serialVersionUID = -4179166291603408500L;
}
