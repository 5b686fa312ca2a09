package com.dalvinia.servers;

import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

/**
 * ServerMonitor for CloudWatch configurations. The lifecycle hooks do
 * nothing and the monitor always reports that it is ready to start a test.
 */
class CloudWatchServerMonitor extends ServerMonitor
{
    /**
     * This monitor collects nothing itself; all hooks below are empty.
     */
    CloudWatchServerMonitor(CloudWatchServerMonitorConfiguration config)
    {
        super(config);
    }

    @Override protected void updateMetricDefinitions(LiveMetricService service) { }
    @Override protected void pauseSampleCollection(MonitorPauseController pauser) { }
    @Override protected void resumeSampleCollection() { }
    @Override protected void startTest() { }
    @Override protected void stopTest() { }
    @Override protected void saveLastSample(Long adjusted_elapsed_time) { }

    @Override
    public boolean isReadyToStartTest()
    {
        // Never holds back the start of a test.
        return true;
    }
}
