/*
 * Describes a remote engine at a fixed socket address, records whether it was created
 * automatically, and names it either by its IP text or by its host name.
 */
package com.aldelix.trainer.controller.engines;

import java.net.InetSocketAddress;

public class RemoteEngineConfiguration extends BaseRemoteEngineConfiguration {

    public RemoteEngineConfiguration(InetSocketAddress address, boolean auto_create) {
        _address = address;
        _auto_create = auto_create;
        // Both fields must be assigned first, because the overridden setAutoEnable and
        // setUseIpName read them.
        setAutoEnable(true);
        setUseIpName(true);
    }

    @Override
    public InetSocketAddress getAddress() {
        return _address;
    }

    @Override
    public String getEngineName() {
        boolean use_ip_name = _use_ip_name;
        return use_ip_name ? _address.getAddress().getHostAddress() : _address.getHostName();
    }

    public boolean wasAutomaticallyDetected() {
        return _auto_create;
    }
    @Override
    public void setAutoEnable(boolean new_value) {
        // Auto-enable is possible only for automatically created engines; for the others false is
        // passed whatever the argument.
        super.setAutoEnable(new_value & _auto_create);
    }

    public void setUseIpName(boolean new_value) {
        boolean use_ip_name = new_value;
        if (use_ip_name) {
            // An unresolved address has no IP to print, so the host name is used instead.
            use_ip_name = !_address.isUnresolved();
        }
        _use_ip_name = use_ip_name;
    }

    public final InetSocketAddress _address;
    private final boolean _auto_create;
    private volatile boolean _use_ip_name;
}
