/*
 * Keeps the smallest or largest non-null value of a metric column across the source samples. The
 * direction is fixed per instance, and MINIMUM_MERGER and MAXIMUM_MERGER are shared instances.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.Arrays;

/**
 * Provides methods that support the ability to limit data according to a comparison.
 *
 */
public class ComparisonMerger<T extends Comparable<? super T>> implements MetricMerger
{
    protected ComparisonMerger(boolean max)
    {
        _use_maximum = max;
    }

    @Override
    public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
    {
        target_sample.setMetric(metric_index, findLimit(metric_index, Arrays.asList(source_samples)));
    }

    /**
     * Returns null when every source value is null.
     */
    public T findLimit(int metric_index, Iterable<ISample> sources)
    {
        T result = null;
        for (ISample s:sources)
        {
            T c = (T)s.getMetric(metric_index);
            // The XOR flips the test. For a minimum, c replaces result only when it is strictly
            // smaller, so ties keep the earlier value. For a maximum, c replaces result unless it
            // is smaller, so for 3, 7, 7 the later 7 is kept.
            if (c != null && ((result == null) || ((c.compareTo(result) < 0) ^ _use_maximum)))
            {
                result = c;
            }
        }
        return result;
    }

    public static final MetricMerger MINIMUM_MERGER = new ComparisonMerger<>(false);
    public static final MetricMerger MAXIMUM_MERGER = new ComparisonMerger<>(true);
    private final boolean _use_maximum;
}
