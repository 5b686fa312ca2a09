/*
 * Stores short metrics in a primitive short array, exchanging boxed Short values with raw slots
 * and writing null as the sentinel NULL_VALUE. Both structural operations allocate a new array of
 * the adjusted length and return it instead of changing the one passed in.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * (Efficient) storage for short metrics.
 */
public class ShortMetricStorage extends MetricStorage {
    private static final long serialVersionUID = -8322119964355276881L;

    public Object createContainer(int num_metrics) {
        return new short[num_metrics];
    }

    public Object getMetric(Object container, int index) {
        final short[] metrics = (short[]) container;
        // Short.MIN_VALUE, -32768, is the sentinel, so storing it reads back as null.
        if (metrics[index] == NULL_VALUE) {
            return null;
        } else {
            return Short.valueOf(metrics[index]);
        }
    }

    public void setMetric(Object container, int index, Object value) {
        final short[] metrics = (short[]) container;
        if (value == null) {
            metrics[index] = NULL_VALUE;
        } else {
            // shortValue keeps the low 16 bits: an Integer 40000 is stored as -25536.
            metrics[index] = ((Number) value).shortValue();
        }
    }

    @Override
    public Object removeMetric(Object container, int index) {
        final short[] existing_values = (short[]) container;
        // An empty container gives length -1 here and throws NegativeArraySizeException.
        final short[] new_values = new short[((short[]) container).length - 1];

        System.arraycopy(existing_values, 0, new_values, 0, index);
        System.arraycopy(existing_values, index + 1, new_values, index, existing_values.length - (index + 1));

        return new_values;
    }

    @Override
    public Object addMetric(Object container, Object value) {
        final short[] existing_values = (short[]) container;
        final short[] new_values = new short[((short[]) container).length + 1];

        System.arraycopy(existing_values, 0, new_values, 0, existing_values.length);
        // A null value has no sentinel branch here and throws NullPointerException.
        new_values[new_values.length - 1] = ((Number) value).shortValue();

        return new_values;
    }

    private final short NULL_VALUE = Short.MIN_VALUE;

    public static final ShortMetricStorage INSTANCE = new ShortMetricStorage();
}
