package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * Merges metrics that need to be averaged by count.
 *
 */
public class LongAverageMerger implements MetricMerger
{
    /**
     * Creates a LongAverageMerger that finds the count using one MetricDefinition.
     * @param count_def the MetricDefinition used as the count.
     */
    public LongAverageMerger(MetricDefinition count_def)
    {
        _count_def = new MetricDefinition[1];
        _count_def[0] = count_def;
    }

    /**
     * Creates a LongAverageMerger that finds the count using one of a range
     * of MetricDefinitions. The first MetricDefinition found in the MetricSetDefinition
     * will be used to find the count.
     * @param count_def the MetricDefinition[] used as the count.
     */
    public LongAverageMerger(MetricDefinition[] count_def)
    {
        // The array itself is kept, not a copy. The first definition in array order that the set
        // contains supplies the count.
        _count_def = count_def;
    }

    @Override
    public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
    {
        int count_index = -1;
        for (int i=0; i<_count_def.length; ++i)
        {
            count_index = set_def.findDefinitionIndex(_count_def[i]);
            if (count_index >= 0)
            {
                break;
            }
        }
        long total = 0;
        long total_count = 0;

        // Each value is weighted by its count. For example, value 10 with count 1 and value 20
        // with count 3 give (10+60)/4 = 17, because the integer division truncates 17.5.
        for (ISample sample:source_samples)
        {
            Object metric = sample.getMetric(metric_index);
            Object count = sample.getMetric(count_index);
            if ((metric != null) && (count != null))
            {
                long count_value = ((Number)count).longValue();
                // Samples with a null value, a null count or a count of zero or less add nothing.
                if (count_value > 0)
                {
                    total += ((Number)metric).longValue() * count_value;
                    total_count += count_value;
                }
            }
        }

        // When no sample contributed, the target is left unset.
        if (total_count > 0)
        {
            target_sample.setMetric(metric_index, total/total_count);
        }
    }
    private MetricDefinition[] _count_def;
}
