package com.dalvinia.process;

/**
 * Told by a {@link ProcessMonitor} when the processes it watched have all ended.
 */
public interface ProcessMonitorListener
{
    void processesClosed();
}
