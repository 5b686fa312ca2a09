/*
 * Merges a per-sample average held as a Long by weighting each value with a count from another
 * metric, giving sum(average × count) / sum(count) in integer arithmetic.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

/**
 * - this requires access to some other metric;  the additional 
 *   argument creates this dependency
 */
public class LongAverageMerger implements MetricMerger
{
    /**
     * Wraps the single definition in a one-element array so both constructors share the lookup
     * loop.
     */
    public LongAverageMerger(MetricDefinition countDefinition)
    {
        _count_def = new MetricDefinition[1];
        _count_def[0] = countDefinition;
    }
    
    public LongAverageMerger(MetricDefinition[] countDefinition)
    {
        _count_def = countDefinition;
    }
    
    @Override
    public void mergeMetric(int index, Sample[] samples, Sample target, MetricSetDefinition def)
    {
        int countIndex = -1;
        // Definitions are tried in order, and the first one present in the set supplies the count
        // index.
        for(int n=0; n < _count_def.length; ++n)
        {
            countIndex = def.findDefinitionIndex(_count_def[n]);
            if (countIndex >= 0)
            break;
        }

        long sumOfAverages = 0;
        long sumOfCounts = 0;
        for(Sample sample : samples)
        {
            Object average = sample.getMetric(index);
            Object count = sample.getMetric(countIndex);
            if (average != null && count != null)
            {
                long longCount = ((Number)count).longValue();
                if (longCount > 0)
                {
                    // Example: averages 100 with count 3 and 200 with count 1 give (300 + 200) / 4
                    // = 125. Samples with a missing value or a count of zero or less are skipped.
                    sumOfAverages += ((Long)average) * longCount;
                    sumOfCounts += longCount;
                }
            }
        }

        // Without any positive count the target slot is left unset.
        if (sumOfCounts > 0)
            target.setMetric(index, sumOfAverages / sumOfCounts);
    }

    private MetricDefinition[] _count_def;
}
