/*
 * Carries an array of metric objects as a JSON-friendly bean. Equality compares two wrappers'
 * arrays through ArrayUtils.equals, while the hash comes from Arrays.deepHashCode over the same
 * array.
 */
package com.peltanor.controller.client;

import com.aldelix.util.ArrayUtils;

import java.util.Arrays;

public class JsonSerializableSampleWrapper {

    /**
     * @return the wrapped metrics
     */
    public Object[] getMetrics() {
        return _metrics;
    }

    public void setMetrics(Object[] _metrics) {
        this._metrics = _metrics;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof JsonSerializableSampleWrapper)
        {
            Object[] otherMetrics = ((JsonSerializableSampleWrapper)obj).getMetrics();
            return ArrayUtils.equals(getMetrics(), otherMetrics);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return Arrays.deepHashCode(_metrics);
    }
    
    /**
     * Package-private and null until set. getMetrics returns this same array, so callers share it
     * with the wrapper.
     */
    Object[] _metrics = null;
    
}
