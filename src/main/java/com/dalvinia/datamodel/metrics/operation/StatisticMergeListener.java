package com.dalvinia.datamodel.metrics.operation;

/**
 * Notified by the {@link MetricStorageService} after it has run a batch of events, with the
 * latest priority among the events that completed.
 */
public interface StatisticMergeListener
{
    void statisticsMerged(SaveSchedulingPriority priority);
}
