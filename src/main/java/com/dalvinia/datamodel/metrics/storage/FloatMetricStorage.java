/*
 * Keeps float metrics in a primitive float array, converting to and from boxed Float values, with
 * null written as the sentinel NULL_VALUE. removeMetric and addMetric each return a new array one
 * element shorter or longer, so the array passed in stays as it was.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * (Efficient) storage for float metrics.
 */
public class FloatMetricStorage extends MetricStorage {
    private static final long serialVersionUID = 7244248988902426747L;

    public Object createContainer(int num_metrics) {
        return new float[num_metrics];
    }

    public Object getMetric(Object container, int index) {
        final float[] metrics = (float[]) container;
        // Float.MIN_VALUE is the smallest positive float, so that value alone reads back as null.
        if (metrics[index] == NULL_VALUE) {
            return null;
        } else {
            return Float.valueOf(metrics[index]);
        }
    }

    public void setMetric(Object container, int index, Object value) {
        final float[] metrics = (float[]) container;
        if (value == null) {
            metrics[index] = NULL_VALUE;
        } else {
            // floatValue may round: a Double 0.1 is stored as the nearest float and reads back as
            // a Float not exactly equal to the Double given.
            metrics[index] = ((Number) value).floatValue();
        }
    }

    @Override
    public Object removeMetric(Object container, int index) {
        final float[] existing_values = (float[]) container;
        final float[] new_values = new float[((float[]) container).length - 1];

        System.arraycopy(existing_values, 0, new_values, 0, index);
        // The second copy moves the tail down one slot; when index is the last position it copies
        // zero elements.
        System.arraycopy(existing_values, index + 1, new_values, index, existing_values.length - (index + 1));

        return new_values;
    }

    @Override
    public Object addMetric(Object container, Object value) {
        final float[] existing_values = (float[]) container;
        final float[] new_values = new float[((float[]) container).length + 1];

        System.arraycopy(existing_values, 0, new_values, 0, existing_values.length);
        new_values[new_values.length - 1] = ((Number) value).floatValue();

        return new_values;
    }

    private final float NULL_VALUE = Float.MIN_VALUE;

    public static final FloatMetricStorage INSTANCE = new FloatMetricStorage();
}
