/*
 * Averages one metric column over the source samples, with arithmetic chosen by the runtime class
 * of the values. The first non-null value selects a MergeRule. That rule sums values, but on
 * meeting a value whose rule is declared later it discards its work and hands the whole average to
 * that rule. The result therefore has the type of the latest-declared rule among the values
 * present. Integral rules sum in BigInteger and truncate on division; float and double rules
 * divide in floating point.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.math.BigInteger;

/**
 * Provides a method to create the average of the data in a range of samples.
 *
 */
public class AveragingMerger implements MetricMerger
{
    /**
     * Instances come only from subclasses or the shared INSTANCE.
     */
    protected AveragingMerger()
    {
    }

    @Override
    public void mergeMetric(int metric_index, ISample[] source_samples, ISample target_sample, MetricSetDefinition set_def)
    {
        // When every source value is null, calculateAverage returns null and null is stored.
        target_sample.setMetric(metric_index, calculateAverage(metric_index, source_samples));
    }

    private static Number calculateAverage(int column, ISample[] sources)
    {
        for (ISample s:sources)
        {
            Object metric = s.getMetric(column);
            if (metric != null)
            {
                // Only the first non-null value picks the starting rule; later values may escalate
                // it.
                MergeRule rule = MergeRule.findRule(metric);
                return rule.calculateAverage(column, sources);
            }
        }
        return null;
    }

    public static final AveragingMerger INSTANCE = new AveragingMerger();

    /**
     * Declaration order is significant: compareTo ranks rules byte < short < int < long < float <
     * double, and escalation only moves toward later rules, so the recursion always ends.
     */
    enum MergeRule
    {
        BYTE_MERGE(Byte.class)
        {
            @Override
            public Number calculateAverage(int column, ISample[] sources)
            {
                BigInteger sum = BigInteger.valueOf(0);
                int count = 0;
                for (ISample s:sources)
                {
                    Object metric = s.getMetric(column);
                    if (metric != null)
                    {
                        ++count;
                        MergeRule rule = findRule(metric);
                        // Escalation restarts from the first sample with the wider rule. For Byte
                        // 3, Integer 500 and Byte 4, BYTE_MERGE meets the Integer, and INT_MERGE
                        // then returns (3+500+4)/3 = 169 as an Integer.
                        if (rule.compareTo(this) > 0)
                        {
                            return rule.calculateAverage(column, sources);
                        }
                        else
                        {
                            Number value = (Number)metric;
                            sum = sum.add(BigInteger.valueOf(value.byteValue()));
                        }
                    }
                }
                // count is at least 1, since a rule is entered only after a non-null value was
                // seen. BigInteger.divide truncates toward zero, so -7 over 2 gives -3.
                return sum.divide(BigInteger.valueOf(count)).byteValue();
            }
        },
        SHORT_MERGE(Short.class)
        {
            @Override
            public Number calculateAverage(int column, ISample[] sources)
            {
                BigInteger sum = BigInteger.valueOf(0);
                int count = 0;
                for (ISample s:sources)
                {
                    Object metric = s.getMetric(column);
                    if (metric != null)
                    {
                        ++count;
                        MergeRule rule = findRule(metric);
                        if (rule.compareTo(this) > 0)
                        {
                            return rule.calculateAverage(column, sources);
                        }
                        else
                        {
                            Number value = (Number)metric;
                            sum = sum.add(BigInteger.valueOf(value.shortValue()));
                        }
                    }
                }
                // Byte values reaching this rule convert to short exactly, so the average fits in
                // a short.
                return sum.divide(BigInteger.valueOf(count)).shortValue();
            }
        },
        INT_MERGE(Integer.class)
        {
            @Override
            public Number calculateAverage(int column, ISample[] sources)
            {
                BigInteger sum = BigInteger.valueOf(0);
                int count = 0;
                for (ISample s:sources)
                {
                    Object metric = s.getMetric(column);
                    if (metric != null)
                    {
                        ++count;
                        MergeRule rule = findRule(metric);
                        if (rule.compareTo(this) > 0)
                        {
                            return rule.calculateAverage(column, sources);
                        }
                        else
                        {
                            Number value = (Number)metric;
                            sum = sum.add(BigInteger.valueOf(value.intValue()));
                        }
                    }
                }
                return sum.divide(BigInteger.valueOf(count)).intValue();
            }
        },
        LONG_MERGE(Long.class)
        {
            @Override
            public Number calculateAverage(int column, ISample[] sources)
            {
                BigInteger sum = BigInteger.valueOf(0);
                // This rule keeps its count in a long, while the narrower rules use an int.
                long count = 0;
                for (ISample s:sources)
                {
                    Object metric = s.getMetric(column);
                    if (metric != null)
                    {
                        ++count;
                        MergeRule rule = findRule(metric);
                        if (rule.compareTo(this) > 0)
                        {
                            return rule.calculateAverage(column, sources);
                        }
                        else
                        {
                            Number value = (Number)metric;
                            sum = sum.add(BigInteger.valueOf(value.longValue()));
                        }
                    }
                }
                return sum.divide(BigInteger.valueOf(count)).longValue();
            }
        },
        FLOAT_MERGE(Float.class)
        {
            @Override
            public Number calculateAverage(int column, ISample[] sources)
            {
                // Integral values are converted to float here: Long 3 and Float 1.5f average to
                // 2.25f.
                float sum = 0f;
                float count = 0f;
                for (ISample s:sources)
                {
                    Object metric = s.getMetric(column);
                    if (metric != null)
                    {
                        ++count;
                        MergeRule rule = findRule(metric);
                        if (rule.compareTo(this) > 0)
                        {
                            return rule.calculateAverage(column, sources);
                        }
                        else
                        {
                            Number value = (Number)metric;
                            sum += value.floatValue();
                        }
                    }
                }
                return sum/count;
            }
        },
        DOUBLE_MERGE(Double.class)
        {
            @Override
            public Number calculateAverage(int column, ISample[] sources)
            {
                // As the last rule, this one checks nothing further and converts any Number with
                // doubleValue().
                double sum = 0f;
                double count = 0f;
                for (ISample s:sources)
                {
                    Object metric = s.getMetric(column);
                    if (metric != null)
                    {
                        ++count;
                        Number value = (Number)metric;
                        sum += value.doubleValue();
                    }
                }
                return sum/count;
            }
        };

        public abstract Number calculateAverage(int column, ISample[] sources);

        private MergeRule(Class<? extends Number> type)
        {
            _type = type;
        }

        /**
         * Matching uses the exact runtime class, not instanceof. Any class other than the first
         * five listed types falls through to DOUBLE_MERGE.
         */
        static MergeRule findRule(Object metric)
        {
            MergeRule[] rules = values();
            Class<?> metric_class = metric.getClass();
            int index = 0;
            // The index+1 bound stops the scan at the last rule, so the result is never out of
            // range.
            while ((index+1 < rules.length) && rules[index]._type != metric_class)
            {
                ++index;
            }
            return rules[index];
        };

        private final Class<? extends Number> _type;
    }
}
