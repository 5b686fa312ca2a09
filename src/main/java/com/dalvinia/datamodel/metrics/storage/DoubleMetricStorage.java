/*
 * Holds double metrics in a primitive double array, returning boxed Doubles and mapping null to
 * and from the sentinel NULL_VALUE. Each add or remove allocates a fresh array of the new length
 * and copies the kept values across, so the container returned differs from the one given.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * (Efficient) storage for double metrics.
 */
public class DoubleMetricStorage extends MetricStorage {
    private static final long serialVersionUID = -7416587506820691758L;

    public Object createContainer(int num_metrics) {
        return new double[num_metrics];
    }

    public Object getMetric(Object container, int index) {
        final double[] metrics = (double[]) container;
        // This is an exact comparison with Double.MIN_VALUE, the smallest positive double, so only
        // that value reads as null; zero and negatives come back as numbers.
        if (metrics[index] == NULL_VALUE) {
            return null;
        } else {
            return Double.valueOf(metrics[index]);
        }
    }

    public void setMetric(Object container, int index, Object value) {
        final double[] metrics = (double[]) container;
        if (value == null) {
            metrics[index] = NULL_VALUE;
        } else {
            metrics[index] = ((Number) value).doubleValue();
        }
    }

    @Override
    public Object removeMetric(Object container, int index) {
        final double[] existing_values = (double[]) container;
        // Removing from an empty container asks for length -1 and throws
        // NegativeArraySizeException.
        final double[] new_values = new double[((double[]) container).length - 1];

        System.arraycopy(existing_values, 0, new_values, 0, index);
        System.arraycopy(existing_values, index + 1, new_values, index, existing_values.length - (index + 1));

        return new_values;
    }

    @Override
    public Object addMetric(Object container, Object value) {
        final double[] existing_values = (double[]) container;
        final double[] new_values = new double[((double[]) container).length + 1];

        System.arraycopy(existing_values, 0, new_values, 0, existing_values.length);
        // There is no null branch here: a null value throws NullPointerException when unboxed.
        new_values[new_values.length - 1] = ((Number) value).doubleValue();

        return new_values;
    }

    private final double NULL_VALUE = Double.MIN_VALUE;

    public static final DoubleMetricStorage INSTANCE = new DoubleMetricStorage();
}
