package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A group of metrics that were taken at the same time and are associated with a
 * single MetricSet.
 */
public class Sample implements Serializable
{
    public Sample(int size)
    {
        _metrics = new Object[size];
    }

    /**
     * Return a new duplicate Sample. This operation returns a new shallow
     * copied Sample containing the same fields as this sample. That implies, if
     * one of the scalar metrics happens to be a mutable type, the newly created
     * Sample will share a reference on the same instance. If the shared object
     * is mutated, both samples (the existing and the newly created) will
     * reflect the mutation.
     * 
     * @return a newly created instance of a Sample.
     */
    public Sample shallowCopy()
    {
        Sample other = new Sample(_metrics.length);
        System.arraycopy(_metrics, 0, other._metrics, 0, _metrics.length);
        return other;
    }

    public Object getMetric(int index)
    {
        // An out-of-range index returns null instead of throwing, so shorter samples can be
        // queried.
        if (index >= 0 && index < _metrics.length)
        {
            return _metrics[index];
        }

        return null;
    }

    public void setMetric(int index, Object new_metric)
    {
        // Has no range check, unlike getMetric.
        _metrics[index] = new_metric;
    }

    public void setOptionalMetric(int index, Object new_metric)
    {
        // A negative index, such as -1 from findDefinitionIndex for an absent metric, is ignored.
        if (index >= 0)
            _metrics[index] = new_metric;
    }

    public void setOptionalMetric(int index, int new_metric)
    {
        if (index >= 0)
            _metrics[index] = new_metric;
    }

    public void setOptionalMetric(int index, long new_metric)
    {
        if (index >= 0)
            _metrics[index] = new_metric;
    }

    public void setOptionalMetric(int index, float new_metric)
    {
        if (index >= 0)
            _metrics[index] = new_metric;
    }

    @Override
    public String toString()
    {
        StringBuilder retval = new StringBuilder();

        for (int i = 0; i < _metrics.length; ++i)
        {
            if (i > 0)
            {
                retval.append(", ");
            }
            retval.append(_metrics[i]);
        }
        retval.append("\n");

        return retval.toString();
    }

    @Override
    public int hashCode()
    {
        // Hashes the metric contents, consistent with equals.
        return Sample.class.hashCode() ^ Arrays.hashCode(_metrics);
    }

    @Override
    public boolean equals(Object object)
    {
        if (object == this)
        {
            return true;
        }

        if (!(object instanceof Sample))
        {
            return false;
        }

        return Arrays.equals(_metrics, ((Sample) object)._metrics);
    }

    /**
     * Appends after the last metric: [a, b] expanded with c gives [a, b, c].
     */
    public void expand(final Object new_value)
    {
        final Object[] new_array = new Object[_metrics.length + 1];
        System.arraycopy(_metrics, 0, new_array, 0, _metrics.length);
        new_array[new_array.length - 1] = new_value;
        _metrics = new_array;
    }

    /**
     * @param index index in the array of the element that is to be trimmed out
     *            of this sample.
     */
    public void trim(final int index)
    {
        // The index must be in range. Otherwise no element is skipped and the copy overruns the
        // shorter array. Example: [a, b, c] trimmed at 1 gives [a, c].
        final Object[] new_array = new Object[_metrics.length - 1];

        int new_index = 0;
        for (int ix = 0; ix < _metrics.length; ix++)
        {
            if (ix != index)
            {
                new_array[new_index] = _metrics[ix];
                new_index++;
            }
        }

        _metrics = new_array;
    }

    /**
     * An array containing one metric value per metric in the associated
     * MetricSet.
     */
    private Object[]				_metrics;

    static final long			serialVersionUID	= 3164218165071380386L;
}
