/*
 * Combines the per-sample duration details of one metric slot into one detail metric ordered by
 * timestamp. Each (timestamp, duration) pair is copied into a TreeSet of DurationHolder. The pairs
 * are then replayed in ascending timestamp order into a DurationDetailBuilder, whose result is
 * stored in the target.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.collection.DurationDetailBuilder;

import java.util.SortedSet;
import java.util.TreeSet;

public class DurationDetailMerger implements MetricMerger
{
    @Override
    public void mergeMetric(int index, Sample[] samples, Sample target, MetricSetDefinition def)
    {
        // The TreeSet treats holders with equal timestamps as equal, so when samples report the
        // same timestamp only the first pair added is kept.
        SortedSet<DurationHolder> sortedDurations = new TreeSet<DurationDetailMerger.DurationHolder>();
        for(Sample sample : samples)
        {
            Object metric = sample.getMetric(index);
            if (metric != null)
            {
                // Values of any other type are logged and skipped rather than failing the merge.
                if (!(metric instanceof DurationDetailMetric))
                {
                    Debug.log.out("DurationDetailMerger.mergeMetric() - unexpected data type: " + metric.getClass().getName());
                }
                else
                {
                    DurationDetailMetric dd = (DurationDetailMetric)metric;
                    for(int n=0; n < dd.getNumberDetails(); ++n)
                    {
                        sortedDurations.add(new DurationHolder(dd.getTimestamp(n), dd.getDuration(n)));
                    }
                }
            }
        }
        
        DurationHolder[] durations = sortedDurations.toArray(new DurationHolder[sortedDurations.size()]);

        DurationDetailBuilder builder = new DurationDetailBuilder();
        for(DurationHolder dh : durations)
            builder.addDuration(dh._timestamp, dh._duration);
        // The target is written even when no pairs were collected.
        target.setMetric(index, builder.buildMetric());
    }

    static class DurationHolder implements Comparable<DurationHolder>
    {
        public DurationHolder(long ts, long dur)
        {
            _timestamp = ts;
            _duration = dur;
        }
        
        @Override
        public int compareTo(DurationHolder o)
        {
            return Long.compare(_timestamp, o._timestamp);
        }
        
        public final long _timestamp;
        public final long _duration;
    }
}
