/*
 * Reduces one metric slot to the smallest or largest non-null value across samples by natural
 * ordering, and the two shared instances fix the direction.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

import java.util.Arrays;

public class ComparisonMerger<T extends Comparable<? super T>> implements MetricMerger
{
    protected ComparisonMerger(boolean max)
    {
        _use_maximum = max;
    }

    @Override
    public void mergeMetric(int index, Sample[] samples, Sample target, MetricSetDefinition def)
    {
        target.setMetric(index, findLimit(index, Arrays.asList(samples)));
    }
    
    public T findLimit(int index, Iterable<Sample> samples)
    {
        T limit = null;

        for (Sample sample : samples)
        {
            @SuppressWarnings("unchecked")
            T value = (T)sample.getMetric(index);
            // XOR flips the test: for a minimum, a value replaces the limit only when strictly
            // smaller; for a maximum, when not smaller, so among equal values the later sample
            // wins. If every value is null the result is null.
            if (value != null && (limit == null || ((value.compareTo(limit) < 0) ^ _use_maximum)))
                limit = value;
        }
        
        return limit;
    }
    
    private final boolean _use_maximum;

    public static final MetricMerger MINIMUM_MERGER = new ComparisonMerger<Comparable<Object>>(false);
    public static final MetricMerger MAXIMUM_MERGER = new ComparisonMerger<Comparable<Object>>(true);
}
