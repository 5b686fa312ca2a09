package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Version;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Abstract description for how to perform playback on a particular system.  This class
 * is extended to handle different implementation systems.
 * 
 */
public abstract class EngineConfiguration
{
    protected synchronized void setConfigurationManager(EngineConfigurationManager manager)
    {
        // Before the new manager is taken on, the old manager is asked to destroy this
        // configuration.
        if (this._manager != null)
        {
            this._manager.destroyConfiguration(this);
        }

        this._manager = manager;
    }

    protected EngineConfigurationManager getConfigurationManager()
    {
        return _manager;
    }

    public Version getVersion()
    {
        return _version;
    }

    void setVersion(Version version)
    {
        this._version = version;
    }

    public abstract IAgentApplication getApplicationControl() throws RemoteException, NotBoundException;

    /**
     * Tests whether this engine is enabled/connected.  It doesn't have to be displayed
     * as playing back, though, since it might be an idle engine.  It also does not get
     * tested against actual server communications.
     *
     * @return <code>true</code> if a monitor exists for this description
     */
    public boolean isEnabled()
    {
        // Enabled only means a monitor exists; the engine is not contacted.
        if (this._monitor != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Asks the playback manager to activate this engine, unless it is already
     * enabled.
     *
     * @throws Exception
     *         an error produced while activating the engine
     *
     */
    public synchronized void enable() throws Exception
    {
        /* naive protection of this action */
        if (isEnabled())
        {
            /* already connected! */
            return;
        }

        // A manager must already be set.
        _manager.getPlaybackManager().activate(this);
    }

    public synchronized void disable()
    {
        /* naive protection of this action */
        if (!isEnabled())
        {
            /* already disconnected! */
            return;
        }

        _manager.getPlaybackManager().deactivate(this);
    }

    /**
     * Factory method to create a monitor instance for this description.
     *
     * @return a monitor instance on this
     */
    protected EngineMonitor createMonitor()
    {
        return new EngineMonitor(this);
    }
    
    /**
     * Creates and stores a monitor if the monitor can be successfully validated.
     * The monitor is destroyed and not stored if validation fails.
     * 
     * @return
     *         the new monitor in the case that it was successfully created.
     * 
     * @throws Exception
     *         a validation/instantiation exception prevented this instance from
     *         being created
     */
    EngineMonitor createAndSetMonitor() throws Exception
    {
        final EngineMonitor monitor = createMonitor();
        
        try
        {
            // The monitor is validated before it is published, so isEnabled never sees a monitor
            // that failed validation. A failed monitor is destroyed before the error is rethrown.
            monitor.validateForPlayback();
        }
        catch (Exception e)
        {
            monitor.destroy();
            throw e;
        }

        _monitor = monitor;
        // Set only after a successful validation, and never cleared.
        _has_enabled_at_least_once = true;
        return monitor;  
    }
    
    

    /**
     * This method contains code for the actual connection to the server.
     * This method can fail for a variety of reasons (for example,
     * it may be that the server was not contactable).
     *
     * @return  the connected engine
     *
     * @throws  RemoteException
     *          if there was a communication error while attempting to connect
     *          to the engine
     *
     * @throws  NotBoundException
     *          if the engine is not hosting the iPlaybackEngine interface
     */
    protected abstract iPlaybackEngine connectToEngine() throws RemoteException, NotBoundException;

    protected void destroyProvider()
    {
        if (_monitor != null)
        {
            // Clearing the monitor after destroying it makes isEnabled return false.
            _monitor.destroy();
            _monitor = null;
        }
    }

    public boolean shouldAutomaticallyEnable()
    {
        return _auto_enable;
    }

    public void setAutoEnable(boolean b)
    {
        _auto_enable = b;
    }

    /**
     * Returns the monitor for this configuration's engine.
     *
     * @return The monitor for this configuration, or <code>null</code> if
     *         none exists
     */
    public EngineMonitor getMonitor()
    {
        return _monitor;
    }

    /**
     * Returns a name which should uniquely identify this engine for equality
     * testing across JVM instances.
     *
     * @return A name which uniquely identifies this engine instance.
     */
    public abstract String getEngineName();

    /**
     * Returns the name of this instance as it should be displayed to the end
     * user.  By default, the engine name is presented for this.
     *
     * @return A name by which this engine should be described to the end user.
     */
    public String getDisplayName()
    {
        return getEngineName();
    }

    protected void initiateShutdown()
    {
        //force disable to stop all current playback
        disable();
    }

    public String getStatusDescription()
    {
        if (isEnabled())
        {
            return TextFactory.getText("active");
        }
        else
        {
            return TextFactory.getText("inactive");
        }
    }

    /**
     * Gets the most optimal type for an engine with this descriptor.  This may
     * be <code>null</code> if the correct type can not be determined.
     *
     * @return the optimal testcase type, or <code>null</code> by default
     */
    public TestcaseType getOptimalTestcaseExecutionType()
    {
        return null;
    }

    public boolean hasEnabledAtLeastOnce()
    {
        return _has_enabled_at_least_once;
    }

    private EngineConfigurationManager _manager = null;
    private volatile boolean _auto_enable = false;
    private volatile Version _version = null;

    /**
     * The monitor for the engine while this configuration is enabled.
     */
    protected volatile EngineMonitor _monitor = null;
    /**
     * Volatile because isEnabled and getMonitor read these fields without locking.
     */
    private volatile boolean _has_enabled_at_least_once = false;
}
