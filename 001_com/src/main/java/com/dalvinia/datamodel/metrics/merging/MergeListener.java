package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.operation.LockedMetricEvent;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps track of updates to a list of metric sets, and schedules a merge operation
 * with the saving thread when new samples are added.
 *
 */
public class MergeListener extends LockedMetricEvent implements MetricSetListener
{
    /**
     * Create a new MergeListener.
     * @param priority the SaveSchedulingPriority for new save operations initiated by this MergeListener.
     * @param msm the MetricSetMerger keeping track of groups of MetricSets.
     * @throws IllegalArgumentException if msm is null.
     */
    public MergeListener(SaveSchedulingPriority priority, MetricSetMerger msm)
    {
        // The super call must come first, so the null check can only run after it.
        super(priority);
        if (msm == null)
        {
            throw new IllegalArgumentException();
        }
        _merger = msm;
    }

    /**
     * Activates listening for data in source MetricSets.
     */
    public void activateListeners()
    {
        // compareAndSet makes repeated calls do nothing, so this method never adds the listener to
        // a set twice. It can run again only after destroyListeners().
        if (_activated.compareAndSet(false, true))
        {
            for (IMetricSet set:_merger.getSourceSets())
            {
                set.addMetricSetListener(this);
            }
        }
    }

    /**
     * Deactivates listening for data in source MetricSets.
     */
    void destroyListeners()
    {
        // Only the first call after activation removes the listeners; further calls do nothing.
        if (_activated.compareAndSet(true, false))
        {
            for (IMetricSet set:_merger.getSourceSets())
            {
                set.removeMetricSetListener(this);
            }
        }
    }

    /**
     * Returns the MetricSetMerger keeping track of groups of MetricSets.
     * @return the MetricSetMerger.
     */
    public MetricSetMerger getMerger()
    {
        return _merger;
    }

    /** Implementation of the MetricSetListener interface. */
    @Override
    public void sampleAdded(IMetricSet metrics, ISample sample)
    {
        // Merges are coalesced: while one is already scheduled and not yet started, further
        // samples schedule nothing more.
        if (_merge_scheduled.compareAndSet(false, true))
        {
            MetricStorageService.schedule(this);
        }
    }

    /**
     * Exists to reset the _merge_scheduled flag.
     */
    @Override
    public void run()
    {
        // The flag is cleared before merging, so a sample that arrives during the merge schedules
        // another run instead of being missed.
        _merge_scheduled.set(false);
        super.run();
    }

    @Override
    protected void runLocked()
    {
        // The base class's locked work runs first, then the merge.
        super.runLocked();
        _merger.mergeSamples();
    }

    /**
     * Removes a source MetricSet from this MergeListener.
     * @param def the MetricSetDefinition to remove.
     * @return the IMetricSet that was removed, or null if none was found.
     */
    IMetricSet removeSourceSet(MetricSetDefinition def)
    {
        IMetricSet removed = _merger.removeSourceSet(def);
        if (removed != null)
        {
            // Only the removed set stops notifying this listener; the other source sets keep it.
            removed.removeMetricSetListener(this);
        }
        return removed;
    }

    /**
     * Creates a MergerHandler for a list of MetricSetMergers.
     * @param priority the SaveSchedulingPriority to use for the MergerHandler.
     * @param mergers the list of MetricSetMerger used to initialize the MergerHandler.
     * @return the MergerHandler that was created.
     */
    public static MergerHandler registerListeners(SaveSchedulingPriority priority, List<MetricSetMerger> mergers)
    {
        MergerHandler handler = new MergerHandler(priority, mergers);
        // The handler's listeners are activated before it is returned.
        handler.activateListeners();
        return handler;
    }

    private final AtomicBoolean _merge_scheduled = new AtomicBoolean(false);
    private final AtomicBoolean _activated = new AtomicBoolean(false);
    private final MetricSetMerger _merger;
}
