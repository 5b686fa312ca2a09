package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.InvalidHostnameException;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

public abstract class CloudEngineConfiguration extends BaseRemoteEngineConfiguration
{
    protected CloudEngineConfiguration(final TestcaseType type)
    {
        // Cloud engines start with auto-enable turned on.
        this._testcase_type = type;
        setAutoEnable(true);
    }
    
    // NETWORK CONNECTION
    
    /**
     * Builds the host and port of the remote engine from the configured host,
     * reusing the last address while the host is unchanged.
     */
    @Override
    public HostPort getAddress()
    {
        // Without a host there is no address, and connectToEngine then throws RemoteException.
        String host = getHost();
        if (host == null)  return null;

        HostPort address = this._last_hostport;
        // The cached HostPort is rebuilt only when the host string changes; the port is always
        // 1099.
        if (address == null || !host.equals(address.getHostName().toString()))
        {
            try
            {
                address = new HostPort(host, 1099);
                this._last_hostport = address;
            }
            catch (InvalidHostnameException ihe)
            {
                // An invalid host is logged and gives null instead of an exception.
                Debug.log.out("CloudEngineConfiguration.getAddress() - invalid hostname: "
                    + host, ihe);
                return null;
            }
        }

        return address;
    }
    
    /**
     * Extracts the hostname of the remote engine
     * from the configuration.
     */
    protected abstract String getHost();

    /**
     * Returns a human-readable string describing the configuration.
     * @return A human readable description of engine's configuration.
     */
    public abstract String getTooltip();
    
    /**
     * Tells whether this cloud instance is ready to accept and process testcases.
     */
    public abstract boolean isRunning();

    /**
     * Tells whether this cloud instance has terminated and is now unable to accept or process testcases.
     */
    public abstract boolean isFinishedRunning();
    
    /**
     * Checks whether this cloud instance has already issued a
     * controlled shutdown request leading to its termination.
     */
    public abstract boolean hasTerminationInitiated();

    public abstract CloudAccountConfiguration getAccount();
    
    /**
     * Schedules termination with the cloud engine manager and signals
     * asynchronous shutdown by throwing {@link AsychronousShutdownException}.
     */
    @Override
    protected void initiateShutdown()
    {
        // Only the first call schedules termination and throws. Once termination has begun, the
        // call returns normally.
        if (!hasTerminationInitiated()) {
            // Termination is scheduled before the throw, so the cloud engine manager owns the
            // shutdown.
            getConfigurationManager().getCloudEngineManager().scheduleEngineTermination(this);
            throw new AsychronousShutdownException();
        }
    }

    @Override
    protected synchronized void setConfigurationManager(EngineConfigurationManager manager)
    {
        // Registration happens inside the synchronized block after the parent has stored the
        // manager; a null manager only clears it.
        super.setConfigurationManager(manager);
        
        if (manager != null)
            manager.getCloudEngineManager().register(this);
    }

    @Override
    public TestcaseType getOptimalTestcaseExecutionType()
    {
        return this._testcase_type;
    }
    
    // REMOTE ENGINE COMMUNICATION METHODS
    
    void setPendingEnableTask(Future<?> task)
    {
        this._pending_connection_task.set(task);
    }
    
    boolean cancelPendingEnableTask()
    {
        // getAndSet(null) lets only one caller take the task, so it is cancelled at most once.
        final Future<?> task = this._pending_connection_task.getAndSet(null);
        if (task == null) return false;

        // cancel(true) interrupts a running task; false means none was pending or it had already
        // completed.
        return task.cancel(true);
    }
    
    /**
     * Marks whether an automatic connection attempt is pending for this engine.
     */
    void setAutomaticConnectionPending(boolean pending)
    {
        this._auto_connection_pending = pending;
    }
    
    public boolean isAutomaticConnectionPending()
    {
        return this._auto_connection_pending;
    }
    
    // MEMBERS

    private final AtomicReference<Future<?>> _pending_connection_task = new AtomicReference<>();
    /**
     * Volatile fields are read and written from different threads without locking.
     */
    private final TestcaseType _testcase_type;
    private volatile HostPort _last_hostport;
    private volatile boolean _auto_connection_pending;
}
