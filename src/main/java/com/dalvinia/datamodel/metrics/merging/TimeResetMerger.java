package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;

/**
 * Metric merger that moves the last sample of the source set into the target set, with its elapsed time
 * recomputed relative to the results start timestamp.
 */
public class TimeResetMerger extends SingleSetMerger
{
    /**
     * Constructor.
     * @param start_time timestamp used as a basis for resetting time.
     * @param elapsed_time_index index of the elapsed time metric in the target metric set.
     */
    public TimeResetMerger(IMetricSet target_set, IMetricSet source_set, long start_time, int elapsed_time_index)
    {
        super(target_set, source_set);
        _results_start_timestamp = start_time;
        _elapsed_time_id = elapsed_time_index;
    }


    @Override
    public int mergeSamples()
    {
        int samples_merged = 0;

        // Only the newest source sample survives. Every other sample in the source set is
        // discarded by removeAllSamples below.
        ISample sample =  _source_set.getLastSample();
        if (sample != null)
        {
            _source_set.removeAllSamples();

            // Elapsed time runs from the results start to now. For example, a start of 1000 ms and
            // a current time of 61000 ms give 60000.
            sample.setMetric(_elapsed_time_id, System.currentTimeMillis() - _results_start_timestamp);
            _target_set.addSample(sample);

            samples_merged++;
        }

        // Always 0 or 1.
        return samples_merged;
    }

    protected final long _results_start_timestamp;
    protected final int _elapsed_time_id;
}
