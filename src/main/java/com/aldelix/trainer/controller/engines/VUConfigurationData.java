package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.hostname.TransferableResolverFactory;

import java.io.Serializable;

/**
 *  Contains configuration settings that describe a test running on an
 * engine.
 *  
 */
public class VUConfigurationData implements Serializable {
    
    
    /**
     * Every public constructor goes through here. System property values are copied at
     * construction, so later property changes do not affect this object.
     */
    private VUConfigurationData(TestConfigurationDescription tcd, LoadtestResult result, HostnameResolverFactory hostnameresolver){
        _description = tcd;
        // The load profile comes from the result, not from the description.
        _profile = result.getLoadProfile();
        
        SystemProperties sysprops = SystemProperties.getInstance();
        

        // Stored in milliseconds, the unit getVuHttpTimeout() returns.
        _network_timeout_ms = sysprops.getVuHttpTimeout().toMilliSeconds();
        _preserve_raw_content = sysprops.isPlaybackCaptureRawContent();
        _strict_ssl_security_checks = sysprops.willUseStrictSslSecurityChecks();
        _hostname_factory = hostnameresolver;
        _max_ip_connection_attempts = sysprops.getMaxIpConnectionAttemptsPerHostname();
        _dynamic_redirect_support = sysprops.getDynamicRedirectSupport();
    }
    
        
    /**
     * Stores preferences from the currently running load test. This method uses
     * the hostname resolver from this VM. 
     */
    public VUConfigurationData(LoadtestResult result) {
        // No engine definitions are set, and this VM's local resolver is used.
        this(new TestConfigurationDescription(result), result, LocalHostnameResolverFactory.INSTANCE);
    }

    
    /**
     * Stores preferences from the currently running load test for the given engine,
     * using a hostname resolver prepared for the load engine.
     */
    public VUConfigurationData(LoadtestResult result, EngineMetricSetDefinition engine, TransferableResolverFactory hostnameresolver) {
        // The resolver is adapted through prepareForLoadEngine(). The description takes its test
        // definitions from the engine.
        this(new TestConfigurationDescription(result, engine), result, hostnameresolver.prepareForLoadEngine());
    }
    
    
    public String getName(){ return _description.getName(); }
    public LoadProfile getLoadProfile(){ return _profile; }
    
    /**
     *  Provides more detailed information about this test than just a name.
     */
    public TestConfigurationDescription getTestDescription(){ return _description; }
    
    /**
     *  Returns the HTTP transaction timeout.
     * @see SystemProperties#getVuHttpTimeout()
     */
    public long getVuHttpTimeout(){ return _network_timeout_ms; }
    
    
    /**
     * @see SystemProperties#isPlaybackCaptureRawContent()
     */
    public boolean getVuPreserveRawContent(){ return _preserve_raw_content; }
    
    
    /**
     * @see SystemProperties#willUseStrictSslSecurityChecks()
     */
    public boolean getUseStrictSslSecurityChecks(){ return _strict_ssl_security_checks; }

    
    /**
     * @see SystemProperties#getMaxIpConnectionAttemptsPerHostname() 
     */
    public int getMaxIPConnectionAttemptsPerHostname(){ return _max_ip_connection_attempts; }
    
    
    /**
     * Returns the hostname resolver factory for this test. 
     */
    public HostnameResolverFactory getHostnameResolver(){ return _hostname_factory; }
    
    
    public boolean getDynamicRedirectSupport(){ return _dynamic_redirect_support; }
    
    
    private final LoadProfile _profile;
    private final TestConfigurationDescription _description;
    private final long _network_timeout_ms;
    private final boolean _preserve_raw_content;
    private final boolean _strict_ssl_security_checks;
    private final HostnameResolverFactory _hostname_factory;
    private final int _max_ip_connection_attempts;
    private final boolean _dynamic_redirect_support;
    
    /**
     * Changing this value makes instances serialized with the old value unreadable.
     */
    private static final long serialVersionUID = 2960623085124458589L;
}
