package com.dalvinia.datamodel.metrics.operation;

/**
 * Order in which the {@link MetricStorageService} runs queued {@link MetricEvent}s. Events of an
 * earlier constant run first; among equal priorities, in the order they were queued. Live data is
 * saved and merged ahead of the deep (whole test) data, and a {@link #FLUSH} runs after everything
 * queued before it.
 */
public enum SaveSchedulingPriority
{
    LIVE_SAVE,
    LIVE_MERGE,
    NOTIFY_LISTENERS,
    DEEP_SAVE,
    DEEP_MERGE,
    UI_CHART_UPDATE,
    FLUSH
}
