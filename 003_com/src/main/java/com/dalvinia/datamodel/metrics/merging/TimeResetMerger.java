/*
 * Keeps only the latest sample of the source set: it clears the source, restamps that sample's
 * elapsed time as the time from the results start to now, and adds it to the target. All earlier
 * source samples are discarded rather than moved, so at most one sample is merged per call.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.Sample;

public class TimeResetMerger extends SingleSetMerger
{
    protected final long _results_start_timestamp;
    protected final int _elapsed_time_id;
    
    public TimeResetMerger(MetricSet target_set, MetricSet source_set,
                           long results_start_time, int elapsed_time_id)
    {
        super(target_set, source_set);
        _results_start_timestamp = results_start_time;
        _elapsed_time_id = elapsed_time_id;
    }
    
    
    public int mergeSamples()
    {
        int count = 0;
        // The last sample is read before the source is cleared; null means an empty source, and
        // the call returns 0 without touching either set.
        Sample sample = _source_set.getLastSample();
        if (sample != null)
        {
            _source_set.removeAllSamples();
            // Example: a start timestamp of 1,000 and a current time of 61,000 ms store 60,000 ms,
            // boxed as a Long.
            sample.setMetric(_elapsed_time_id,
                             System.currentTimeMillis() - _results_start_timestamp);
            _target_set.addSample(sample);
            count++;
        }
        return count;
    }
}
