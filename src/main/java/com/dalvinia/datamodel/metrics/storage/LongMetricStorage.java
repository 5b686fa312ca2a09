/*
 * Holds long metrics in a primitive long array, handing back boxed Longs and encoding null as the
 * sentinel NULL_VALUE. Add and remove copy into a newly allocated array one slot larger or smaller
 * and return that, leaving the argument untouched.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * (Efficient) storage for long metrics.
 */
public class LongMetricStorage extends MetricStorage {
    private static final long serialVersionUID = -5806163175809894145L;

    public Object createContainer(int num_metrics) {
        return new long[num_metrics];
    }

    public Object getMetric(Object container, int index) {
        final long[] metrics = (long[]) container;
        // With Long.MIN_VALUE as the sentinel, that one long value cannot be stored as data; it
        // reads back as null.
        if (metrics[index] == NULL_VALUE) {
            return null;
        } else {
            return Long.valueOf(metrics[index]);
        }
    }

    public void setMetric(Object container, int index, Object value) {
        final long[] metrics = (long[]) container;
        if (value == null) {
            metrics[index] = NULL_VALUE;
        } else {
            // longValue drops any fraction, so a Double -3.7 is stored as -3.
            metrics[index] = ((Number) value).longValue();
        }
    }

    @Override
    public Object removeMetric(Object container, int index) {
        final long[] existing_values = (long[]) container;
        final long[] new_values = new long[((long[]) container).length - 1];

        System.arraycopy(existing_values, 0, new_values, 0, index);
        // For example, removing index 3 from [1, 2, 3, 4] copies [1, 2, 3] and then zero tail
        // elements, giving [1, 2, 3].
        System.arraycopy(existing_values, index + 1, new_values, index, existing_values.length - (index + 1));

        return new_values;
    }

    @Override
    public Object addMetric(Object container, Object value) {
        final long[] existing_values = (long[]) container;
        final long[] new_values = new long[((long[]) container).length + 1];

        System.arraycopy(existing_values, 0, new_values, 0, existing_values.length);
        new_values[new_values.length - 1] = ((Number) value).longValue();

        return new_values;
    }

    private final long NULL_VALUE = Long.MIN_VALUE;

    public static final LongMetricStorage INSTANCE = new LongMetricStorage();
}
