/*
 * Holds one engine's settings and lifecycle state: its manager, version, auto-enable flag and the
 * EngineMonitor that exists only while enabled. isEnabled simply tests whether a monitor is set.
 * enable and disable hand the work to the manager's playback manager. createAndSetMonitor
 * validates a new monitor before publishing it, and destroyProvider destroys it and clears it.
 * Subclasses supply the engine connection, the engine name and the application control.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Version;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public abstract class EngineConfiguration
{
    protected synchronized void setConfigurationManager(final EngineConfigurationManager manager)
    {
        // Any current manager is asked to destroy this configuration first, even when the same
        // manager is being set again.
        if (_manager != null)
            _manager.destroyConfiguration(this);
        _manager = manager;
    }

    protected EngineConfigurationManager getConfigurationManager()
    {
        return _manager;
    }

    public Version getVersion()
    {
        return _version;
    }

    void setVersion(final Version version)
    {
        _version = version;
    }

    public abstract IAgentApplication getApplicationControl() throws RemoteException, NotBoundException;

    public boolean isEnabled()
    {
        return _monitor != null;
    }

    public synchronized void enable() throws Exception
    {
        // Already enabled is a no-op; otherwise a manager must be set, since _manager is
        // dereferenced.
        if (isEnabled())
            return;
        _manager.getPlaybackManager().activate(this);
    }

    public synchronized void disable()
    {
        if (!isEnabled())
            return;
        _manager.getPlaybackManager().deactivate(this);
    }

    protected EngineMonitor createMonitor()
    {
        return new EngineMonitor(this);
    }

    EngineMonitor createAndSetMonitor() throws Exception
    {
        final EngineMonitor monitor = createMonitor();
        try
        {
            // A monitor that fails validation is destroyed and the exception rethrown, leaving
            // _monitor and the enabled state unchanged.
            monitor.validateForPlayback();
        }
        catch (final Exception e)
        {
            monitor.destroy();
            throw e;
        }
        // The monitor is published only after validation succeeds, so isEnabled never reports an
        // unvalidated monitor.
        _monitor = monitor;
        _has_enabled_at_least_once = true;
        return monitor;
    }

    protected abstract iPlaybackEngine connectToEngine() throws RemoteException, NotBoundException;

    protected void destroyProvider()
    {
        if (_monitor != null)
        {
            _monitor.destroy();
            // Clearing the field after destroy makes isEnabled() return false.
            _monitor = null;
        }
    }

    public boolean shouldAutomaticallyEnable()
    {
        return _auto_enable;
    }

    public void setAutoEnable(final boolean b)
    {
        _auto_enable = b;
    }

    public EngineMonitor getMonitor()
    {
        return _monitor;
    }

    public abstract String getEngineName();

    public String getDisplayName()
    {
        return getEngineName();
    }

    protected void initiateShutdown()
    {
        disable();
    }

    public String getStatusDescription()
    {
        if (isEnabled())
            return TextFactory.getText("active");
        return TextFactory.getText("inactive");
    }

    public TestcaseType getOptimalTestcaseExecutionType()
    {
        // Null means no preferred testcase type by default.
        return null;
    }

    public boolean hasEnabledAtLeastOnce()
    {
        return _has_enabled_at_least_once;
    }

    private EngineConfigurationManager _manager = null;
    private volatile boolean _auto_enable = false; // By default, engines are not enabled automatically
    private volatile Version _version = null;
    /**
     * Null whenever the engine is disabled; volatile because isEnabled reads it without locking.
     */
    protected volatile EngineMonitor _monitor = null;
    /**
     * Stays true once set, even after the engine is disabled again.
     */
    private volatile boolean _has_enabled_at_least_once = false;
}
