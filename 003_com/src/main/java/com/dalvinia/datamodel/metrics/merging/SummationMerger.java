/*
 * Sums one metric across a group of samples and stores the total in the merged sample, choosing
 * the total's numeric type from the values found. MergeRule has one rule per boxed type, declared
 * from narrowest to widest: Integer, Long, Float, Double. A rule keeps summing while values are no
 * wider than itself; on meeting a wider value it hands the whole sum to that wider rule. The
 * shared INSTANCE is the usual entry point, since the constructor is protected.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

public class SummationMerger implements MetricMerger
{
    protected SummationMerger()
    {   
    }

    
    public void mergeMetric(int metric_idx, Sample[] samples,
                            Sample merged_sample, MetricSetDefinition set_def)
    {
        // A null is stored when no sample has a value for this metric.
        merged_sample.setMetric(metric_idx, calculateSum(metric_idx, samples));
    }
    

    private static Number calculateSum(int metric_idx, Sample[] samples)
    {
        // The first non-null value picks the starting rule; later values may still widen it.
        for (Sample sample : samples)
        {
            Object value = sample.getMetric(metric_idx);
            if (value != null)
            {
                return MergeRule.findRule(value).calculateSum(metric_idx,
                                                              samples);
            }
        }
        return null;
    }
    
    
    enum MergeRule
    {
        INT_MERGE(Integer.class)
        {
            public Number calculateSum(int metric_idx, Sample[] samples)
            {
                int sum = 0;
                for (Sample sample : samples)
                {
                    Object value = sample.getMetric(metric_idx);
                    if (value != null)
                    {
                        MergeRule rule = findRule(value);
                        // Enum compareTo follows declaration order, so a later constant means a
                        // wider type. The partial sum is dropped and the wider rule re-sums the
                        // whole array. Example: 2, 3L, 4 starts in INT_MERGE, meets the Long, and
                        // LONG_MERGE returns 9 as a Long.
                        if (rule.compareTo(this) > 0)
                        {
                            return rule.calculateSum(metric_idx, samples);
                        }
                        // int addition wraps on overflow, so an Integer total beyond the int range
                        // comes out wrapped.
                        sum += ((Number)value).intValue();
                    }
                }
                return sum;
            }
        },
        LONG_MERGE(Long.class)
        {
            public Number calculateSum(int metric_idx, Sample[] samples)
            {
                long sum = 0;
                for (Sample sample : samples)
                {
                    Object value = sample.getMetric(metric_idx);
                    if (value != null)
                    {
                        MergeRule rule = findRule(value);
                        if (rule.compareTo(this) > 0)
                        {
                            return rule.calculateSum(metric_idx, samples);
                        }
                        sum += ((Number)value).longValue();
                    }
                }
                return sum;
            }
        },
        FLOAT_MERGE(Float.class)
        {
            public Number calculateSum(int metric_idx, Sample[] samples)
            {
                float sum = 0;
                for (Sample sample : samples)
                {
                    Object value = sample.getMetric(metric_idx);
                    if (value != null)
                    {
                        MergeRule rule = findRule(value);
                        if (rule.compareTo(this) > 0)
                        {
                            return rule.calculateSum(metric_idx, samples);
                        }
                        // Float sums keep only float precision even when the inputs are Long.
                        sum += ((Number)value).floatValue();
                    }
                }
                return sum;
            }
        },
        DOUBLE_MERGE(Double.class)
        {
            public Number calculateSum(int metric_idx, Sample[] samples)
            {
                double sum = 0.0;
                for (Sample sample : samples)
                {
                    Object value = sample.getMetric(metric_idx);
                    if (value != null)
                    {
                        // DOUBLE_MERGE is the last rule, so it never widens and adds every
                        // non-null value as a double.
                        sum += ((Number)value).doubleValue();
                    }
                }
                return sum;
            }
        };
        
        /**
         * Only findRule reads this, matching it against a value's exact class.
         */
        private final Class<? extends Number> _type;
        
        MergeRule(Class<? extends Number> type)
        {
            _type = type;
        }
        
        public abstract Number calculateSum(int metric_idx, Sample[] samples);
        
        /**
         * Classes are compared for exact equality. Any class matching none of the rules, for
         * example Short, stops the loop at the last rule, because it halts once idx + 1 reaches
         * the length, so it is summed by DOUBLE_MERGE.
         */
        static MergeRule findRule(Object value)
        {
            MergeRule rules[] = values();
            Class<? extends Object> type = value.getClass();
            int idx = 0;
            while (idx+1 < rules.length && rules[idx]._type != type)
            {
                idx++;
            }
            return rules[idx];
        }
    }
    

    /**
     * One shared instance; the merger keeps no state between calls.
     */
    public static final SummationMerger INSTANCE = new SummationMerger();
}
