/*
 * Stores integer metrics in a primitive int array, boxing to Integer on read, with a null metric
 * held as the sentinel NULL_VALUE. Growing and shrinking never resize in place; a new array of the
 * adjusted length is filled by System.arraycopy and returned.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * (Efficient) storage for integer metrics.
 */
public class IntegerMetricStorage extends MetricStorage {
    private static final long serialVersionUID = -8322119964355276881L;

    public Object createContainer(int num_metrics) {
        return new int[num_metrics];
    }

    public Object getMetric(Object container, int index) {
        final int[] metrics = (int[]) container;
        // Integer.MIN_VALUE marks the null slot, so storing -2147483648 reads back as null.
        if (metrics[index] == NULL_VALUE) {
            return null;
        } else {
            return Integer.valueOf(metrics[index]);
        }
    }

    public void setMetric(Object container, int index, Object value) {
        final int[] metrics = (int[]) container;
        if (value == null) {
            metrics[index] = NULL_VALUE;
        } else {
            // intValue truncates and narrows: a Double 2.9 becomes 2, and a Long 2^32 + 5 becomes
            // 5.
            metrics[index] = ((Number) value).intValue();
        }
    }

    @Override
    public Object removeMetric(Object container, int index) {
        final int[] existing_values = (int[]) container;
        final int[] new_values = new int[((int[]) container).length - 1];

        System.arraycopy(existing_values, 0, new_values, 0, index);
        // An index outside 0 to length-1 makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(existing_values, index + 1, new_values, index, existing_values.length - (index + 1));

        return new_values;
    }

    @Override
    public Object addMetric(Object container, Object value) {
        final int[] existing_values = (int[]) container;
        final int[] new_values = new int[((int[]) container).length + 1];

        System.arraycopy(existing_values, 0, new_values, 0, existing_values.length);
        // The new value always goes in the last slot, at the index equal to the old length.
        new_values[new_values.length - 1] = ((Number) value).intValue();

        return new_values;
    }

    private final int NULL_VALUE = Integer.MIN_VALUE;

    public static final IntegerMetricStorage INSTANCE = new IntegerMetricStorage();
}
