package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;

/**
 * Asynchronously terminates a configuration that is still running a test.
 * 
 * This class sets itself up as a ServerMonitorListener on the manager for the specified 
 * configuration so that it receives an activeServiceChanged() notification when a test stops.
 * When that occurs it immediately brings the passed configuration down to a disabled state and
 * removes itself as a listener.
 */
class FailedConfigurationTerminator implements Runnable, ServerMonitorListener
{

    protected FailedConfigurationTerminator(ServerMonitorConfiguration config)
    {
        // Rejecting null here keeps toString and run from failing later on another thread.
        if (config == null) throw new NullPointerException();
        _config = config;
    }

    public void run()
    {
        try 
        {
            // Only runtime exceptions are caught. They are logged so the terminating thread ends
            // quietly.
            _config.forceDisabled();
        }
        catch (RuntimeException re) 
        {
            Debug.log.out("Unable to disable server monitor configuration for " + _config.getHost(), re);
        }
    }

    /**
     * Called on every active-service change. It acts only once a ConfigurableLiveService becomes
     * active, then disables on the notifying thread and unregisters so it runs just once.
     */
    public void activeServiceChanged(ServerMonitorManager manager)
    {
        if (!(manager.getActiveService() instanceof ConfigurableLiveService)) return;
        run();
        manager.removeListener(this);
    }
    
    public void sampleDefinitionChangeReceived(ServerMonitor monitor)
    {
    }
    
    public String toString()
    {
        return getClass().getSimpleName() + ": " + _config.getHost();
    }
    
    /**
     * Externally accessible static method to create and run a single terminator when
     * immediate termination of a configuration is required.
     * 
     * @param group  Thread group in which the termination is run.
     * @param config The server monitor configuration to be terminated.
     */
    public static void asyncTerminate(ThreadGroup group, ServerMonitorConfiguration config)
    {
        FailedConfigurationTerminator t = new FailedConfigurationTerminator(config);
        Thread th = new Thread(group, t, t.toString());
        // Daemon, so a pending termination does not keep the JVM alive.
        th.setDaemon(true);
        th.start();
    }
    
    /**
     * Externally accessible static method to create and register a single listener that will
     * terminate the passed configuration after any current test has completed.
     * 
     * @param config The server monitor configuration in question.
     */
    public static void terminateWhenTestComplete(ServerMonitorConfiguration config)
    {
        ServerMonitor monitor = config.getMonitor();
        // Without a monitor, the configuration is neither disabled nor watched.
        if (monitor == null) return;
        ServerMonitorConfigurationManager configman = config.getManager();
        // The check and the choice between terminating and registering happen under one model
        // lock, as a single step.
        synchronized(monitor.getModelModificationLock())
        {
            // A ConfigurableLiveService is already active, so there is no test to wait for and
            // termination starts at once.
            if (monitor._manager.getActiveService() instanceof ConfigurableLiveService)
            {
                asyncTerminate(configman.getThreadGroup(), config);
            }
            else
            {
                monitor._manager.addListener(new FailedConfigurationTerminator(config));
            }
        }
    }
    
    private final ServerMonitorConfiguration _config;
}
