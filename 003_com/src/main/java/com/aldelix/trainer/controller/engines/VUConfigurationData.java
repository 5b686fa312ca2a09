/*
 * Serializable settings for one test's virtual users: the load profile and description, the HTTP
 * timeout, the raw content and strict SSL flags, and a hostname resolver factory. The public
 * constructors differ only in how the description is built and which resolver they pass; the
 * private one reads the remaining settings.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.hostname.LoadBalancedResolverFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.io.Serializable;

public class VUConfigurationData implements Serializable {

    private VUConfigurationData(TestConfigurationDescription description, LoadtestResult test, HostnameResolverFactory hostname_resolver) {
        _description = description;
        _profile = test.getLoadProfile();
        SystemProperties sp = SystemProperties.getInstance();
        // The values are read from SystemProperties here and stored as primitives, so later
        // property changes do not affect a configuration already built.
        _network_timeout_ms = sp.getVuHttpTimeout().toMilliSeconds();
        _preserve_raw_content = sp.isPlaybackCaptureRawContent();
        _strict_ssl_security_checks = sp.willUseStrictSslSecurityChecks();
        HostnameResolverFactory set_hostname_resolver = hostname_resolver;
        // A load-balanced resolver factory is replaced by the result of its split(); any other
        // factory is stored as given.
        if (set_hostname_resolver instanceof LoadBalancedResolverFactory) {
            set_hostname_resolver = ((LoadBalancedResolverFactory) hostname_resolver).split();
        }
        _hostname_factory = set_hostname_resolver;
    }

    public VUConfigurationData(LoadtestResult test) {
        // Without an engine definition, the local hostname resolver is used.
        this(new TestConfigurationDescription(test), test, LocalHostnameResolverFactory.INSTANCE);
    }

    public VUConfigurationData(LoadtestResult test, EngineMetricSetDefinition engine_definition, HostnameResolverFactory customized_hostname_resolver) {
        // The description is tied to the given engine definition, and the caller's resolver still
        // goes through the load-balanced split.
        this(new TestConfigurationDescription(test, engine_definition), test, customized_hostname_resolver);
    }

    public String getName() {
            return _description.getName();
    }

    public LoadProfile getLoadProfile() {
        return _profile;
    }

    public TestConfigurationDescription getTestDescription() {
        return _description;
    }

    public long getVuHttpTimeout() {
        return _network_timeout_ms;
    }

    public boolean getVuPreserveRawContent() {
        return _preserve_raw_content;
    }

    public boolean getUseStrictSslSecurityChecks() {
        return _strict_ssl_security_checks;
    }

    public HostnameResolverFactory getHostnameResolver() {
        return _hostname_factory;
    }

    // NOTE - this is immutable after Java deserialization, so don't need to synchronize

    private final LoadProfile _profile;
    private final TestConfigurationDescription _description;
    private final long _network_timeout_ms;
    private final boolean _preserve_raw_content;
    private final boolean _strict_ssl_security_checks;
    private final HostnameResolverFactory _hostname_factory;

    private static final long serialVersionUID = 2960623085124458588L;

}
