/*
 * Triggers a merger whenever one of its source sets gains a sample. Each listener registers on
 * every source set of its MetricSetMerger. sampleAdded schedules the listener with
 * MetricStorageService at most once until it runs. run clears that flag before calling super.run,
 * and runLocked calls mergeSamples after super.runLocked. The static helpers create and tear down
 * listeners in bulk.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.operation.LockedMetricEvent;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MergeListener extends LockedMetricEvent implements MetricSetListener
{
    public MergeListener(SaveSchedulingPriority savePriority, MetricSetMerger merger)
    {
        super(savePriority);
        if (merger == null)
            throw new IllegalArgumentException();
        _merger = merger;
    }
    
    public void activateListeners()
    {
        // The compare-and-set makes repeated activation a no-op, so a listener is never added
        // twice to the same set; destroyListeners uses the reverse transition.
        if (_activated.compareAndSet(false, true))
        {
            for(MetricSet ms : _merger.getSourceSets())
            {
                ms.addMetricSetListener(this);
            }
        }
    }
    
    private void destroyListeners()
    {
        if (_activated.compareAndSet(true, false))
        {
            for(MetricSet ms : _merger.getSourceSets())
            {
                ms.removeMetricSetListener(this);
            }
        }
    }
    
    public MetricSetMerger getMerger()
    {
        return _merger;
    }
    
    @Override
    public void sampleAdded(MetricSet metricSet, Sample sample)
    {
        // Many samples arriving before the scheduled run collapse into one merge.
        if (_merge_scheduled.compareAndSet(false, true))
        {
            MetricStorageService.schedule(this);
        }
    }

    @Override
    public void run()
    {
        // The flag is cleared before merging, so a sample added while the merge runs schedules
        // another run instead of being missed.
        _merge_scheduled.set(false);
        super.run();
    }
    
    @Override
    protected void runLocked()
    {
        super.runLocked();
        _merger.mergeSamples();
    }

    /**
     * Each returned listener is already active; pass the list to destroyListeners to detach them.
     */
    public static List<MergeListener> registerListeners(SaveSchedulingPriority savePriority, List<MetricSetMerger> mergers)
    {
        List<MergeListener> listeners = new ArrayList<MergeListener>(mergers.size());
        
        for(MetricSetMerger merger : mergers)
        {
            MergeListener l = new MergeListener(savePriority, merger);
            l.activateListeners();
            listeners.add(l);
        }
        
        return listeners;
    }
    
    public static void destroyListeners(List<MergeListener> listeners)
    {
        for(Iterator<MergeListener> iter = listeners.iterator(); iter.hasNext();)
        {
            MergeListener l = iter.next();
            l.destroyListeners();
            // Each listener is removed from the caller's list as it goes, so the list must support
            // Iterator.remove and ends empty.
            iter.remove();
        }
    }
    
    private final AtomicBoolean _merge_scheduled = new AtomicBoolean(false);
    private final AtomicBoolean _activated = new AtomicBoolean(false);
    private final MetricSetMerger _merger;
}
