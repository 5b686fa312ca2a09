package com.dalvinia.monitoring;

/**
 * Receives the outcome of each data collection of a performance monitor.
 */
public interface DataCollectionListener
{
    /** The monitor's counters hold a fresh sample. */
    void performanceDataCollected(ISystemPerformanceMonitor monitor);

    /** The monitor failed to collect a sample. */
    void performanceDataCollectionFailed(ISystemPerformanceMonitor monitor, PerformanceMonitorException reason);
}
