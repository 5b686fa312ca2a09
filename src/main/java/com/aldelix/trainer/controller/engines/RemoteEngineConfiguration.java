package com.aldelix.trainer.controller.engines;

import com.dalvinia.net.hostname.HostPort;

/**
 * User-configurable Engine configuration for remote machines.
 *
 */
public class RemoteEngineConfiguration extends BaseRemoteEngineConfiguration{
    public final HostPort _address;
    /**
     * Indicates that the configuration has been automatically detected.
     */
    private final boolean _auto_create;

    /**
     *@param address the connection information for the remote engine
     *@param auto_detected if _true_, automatically enable this engine.
     */
    public RemoteEngineConfiguration(HostPort address, boolean auto_detected) {
        _address = address;
        _auto_create = auto_detected;
        setAutoEnable(true);
    }
    @Override
    public HostPort getAddress() {
        return _address;
    }
    @Override
    public String getEngineName() {
        // The engine is named by its host name.
        return _address.getHostName().toString();
    }
    public boolean wasAutomaticallyDetected() {
        return _auto_create; // indicates this was system generated
    }

    /**
     * Auto-enable only takes effect for automatically detected engines.
     */
    @Override
    public void setAutoEnable(boolean auto_enable) {
        // The result is false whenever the engine was configured by hand. The constructor
        // therefore leaves auto-enable equal to auto_detected.
        super.setAutoEnable(auto_enable & _auto_create);
    }
}
