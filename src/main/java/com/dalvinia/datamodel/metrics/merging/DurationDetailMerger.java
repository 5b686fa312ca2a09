/*
 * Merges duration detail metrics from several samples into one metric ordered by timestamp. Each
 * timestamp/duration pair is wrapped in a DurationHolder and added to a TreeSet, then replayed in
 * ascending order into a DurationDetailBuilder. Because DurationHolder compares timestamps only,
 * the set keeps just the first pair added for each timestamp.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.collection.DurationDetailBuilder;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Provides a method to combine the data in a range of samples.
 *
 */
public class DurationDetailMerger implements MetricMerger
{
    @Override
    public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
    {
        SortedSet<DurationHolder> sorter = new TreeSet<DurationHolder>();
        for (ISample sample:source_samples)
        {
            Object metric = sample.getMetric(metric_index);
            if (metric != null)
            {
                // Values of any other type are logged and skipped, not merged.
                if (!(metric instanceof DurationDetailMetric))
                {
                    Debug.log.out("DurationDetailMerger.mergeMetric() - unexpected data type: "+
                        metric.getClass().getName());
                }
                else
                {
                    DurationDetailMetric details = (DurationDetailMetric)metric;
                    for (int i=0; i<details.getNumberDetails(); ++i)
                    {
                        // With two samples each holding timestamp 100, with durations 5 and 9,
                        // only the pair from the earlier sample remains, because TreeSet.add
                        // leaves an equal element in place.
                        sorter.add(new DurationHolder(details.getTimestamp(i), details.getDuration(i)));
                    }
                }
            }
        }
        // sort object cannot provide random access, so copy all timestamps to an array.
        DurationHolder[] sorted = sorter.toArray(new DurationHolder[sorter.size()]);
        // copy back in time order
        DurationDetailBuilder builder = new DurationDetailBuilder();
        // Iteration follows the TreeSet's ascending timestamp order.
        for (DurationHolder holder:sorted)
        {
            builder.addDuration(holder._timestamp, holder._duration);
        }
        // When no details were found, a metric built from an empty builder is still stored.
        target_sample.setMetric(metric_index, builder.buildMetric());
    }
}
