/*
 * Sums one metric across source samples into the merged sample, keeping the total in the widest
 * numeric type among the values. The first non-null value picks a MergeRule by its class. While
 * adding, any value whose rule is wider makes that rule restart the sum over all sources. Null
 * values are skipped, and when every value is null the metric is set to null. The merger holds no
 * state, so the single INSTANCE serves every caller.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * A helper class which can sum up the results of a metric from multiple sets
 * into a resultant sample.
 */
public class SummationMerger implements MetricMerger
{
    /**
     * Constants are declared from narrowest to widest, and compareTo on that order is how a rule
     * tells that a value needs a wider sum, so new rules must keep this order.
     */
    enum MergeRule
    {

        BYTE_MERGE(Byte.class)
        {
            public Number calculateSum(int column, ISample[] sources)
            {
                // Each value is read through byteValue, and the running total is held as a byte.
                byte sum = 0;
                for (ISample s : sources) {
                    Object o = s.getMetric(column);
                    if (o != null) {
                        MergeRule rule = MergeRule.findRule(o);
                        // Only a wider rule hands off; the partial sum is dropped and that rule
                        // starts again from the first source.
                        if (rule.compareTo(this) > 0) {
                            // Use a more general algorithm if necessary.
                            return rule.calculateSum(column, sources);
                        }
                        sum += ((Number) o).byteValue();
                    }
                }
                return sum;
            }
        },
        SHORT_MERGE(Short.class)
        {
            public Number calculateSum(int column, ISample[] sources)
            {
                short sum = 0;
                for (ISample s : sources) {
                    Object o = s.getMetric(column);
                    if (o != null) {
                        MergeRule rule = MergeRule.findRule(o);
                        if (rule.compareTo(this) > 0) {
                            // Use a more general algorithm if necessary.
                            return rule.calculateSum(column, sources);
                        }
                        // Shorts are read through intValue, and the compound assignment narrows
                        // the total back to short.
                        sum += ((Number) o).intValue();
                    }
                }
                return sum;
            }
        },
        INT_MERGE(Integer.class)
        {
            public Number calculateSum(int column, ISample[] sources)
            {
                int sum = 0;
                for (ISample s : sources) {
                    Object o = s.getMetric(column);
                    if (o != null) {
                        MergeRule rule = MergeRule.findRule(o);
                        // Example: summing Integer 3 then Long 5, the Long finds LONG_MERGE, which
                        // is declared later, so LONG_MERGE restarts over all sources and returns
                        // 8L.
                        if (rule.compareTo(this) > 0) {
                            // Use a more general algorithm if necessary.
                            return rule.calculateSum(column, sources);
                        }
                        sum += ((Number) o).intValue();
                    }
                }
                return sum;
            }
        },
        LONG_MERGE(Long.class)
        {
            public Number calculateSum(int column, ISample[] sources)
            {
                long sum = 0L;
                for (ISample s : sources) {
                    Object o = s.getMetric(column);
                    if (o != null) {
                        MergeRule rule = MergeRule.findRule(o);
                        // A Float or Double value moves the whole sum to floating point; Long 2
                        // and Float 0.5 give Float 2.5.
                        if (rule.compareTo(this) > 0) {
                            // Use a more general algorithm if necessary.
                            return rule.calculateSum(column, sources);
                        }
                        sum += ((Number) o).longValue();
                    }
                }
                return sum;
            }
        },
        FLOAT_MERGE(Float.class)
        {
            public Number calculateSum(int column, ISample[] sources)
            {
                float sum = 0F;
                for (ISample s : sources) {
                    Object o = s.getMetric(column);
                    if (o != null) {
                        MergeRule rule = MergeRule.findRule(o);
                        if (rule.compareTo(this) > 0) {
                            // Use a more general algorithm if necessary.
                            return rule.calculateSum(column, sources);
                        }
                        sum += ((Number) o).floatValue();
                    }
                }
                return sum;
            }
        },
        DOUBLE_MERGE(Double.class)
        {
            public Number calculateSum(int column, ISample[] sources)
            {
                double sum = 0d;
                for (ISample s : sources) {
                    Object o = s.getMetric(column);
                    if (o != null) {
                        // The widest rule never hands off: every Number is added as a double, and
                        // a value that is not a Number makes the cast throw.
                        sum += ((Number)o).doubleValue();
                    }
                }
                return sum;
            }
        },
        ;


        MergeRule(Class<? extends Number> t)
        {
            _type = t;
        }


        public abstract Number calculateSum(int column, ISample[] sources);


        /**
         * Scans every rule except the last for an exact class match, so any class without one,
         * including a non-Number, falls through to DOUBLE_MERGE.
         */
        static MergeRule findRule(Object metric)
        {
            MergeRule[] rules = values();
            Class<?> c = metric.getClass();
            int index = 0;
            for (index = 0; (index + 1) < rules.length; index++) {
                if (rules[index]._type == c) {
                    break;
                }
            }
            return rules[index];
        }

        private final Class<? extends Number> _type;
    }

    /**
     * Protected, so callers use the shared INSTANCE.
     */
    protected SummationMerger()
    {
    }


    public void mergeMetric(int metric_index, ISample[] source_samples,
                            ISample target_sample, MetricSetDefinition set_def)
    {
        target_sample.setMetric(metric_index, calculateSum(metric_index, source_samples));
    }


    /**
     * The first non-null value only chooses the starting rule, which then sums every source; null
     * is returned when sources is empty or every value is null.
     */
    private static Number calculateSum(int column, ISample[] sources)
    {
        for (ISample s : sources) {
            Object o = s.getMetric(column);
            if (o != null) {
                return MergeRule.findRule(o).calculateSum(column, sources);
            }
        }
        return null;
    }


    public static final SummationMerger INSTANCE = new SummationMerger();
}
