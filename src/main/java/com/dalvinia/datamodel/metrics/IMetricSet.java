/*
 * Declares a serializable collection of samples that can be added, read by position, looked up by
 * the value at a metric index, and removed, with listeners that can be registered on it. It also
 * exposes a sample window size, an on/off switch for enforcing sample order, expansion by a metric
 * definition with new values, and trimming to a maximum value size.
 */
package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.List;

public interface IMetricSet extends Serializable
{
    void setSampleWindowSize(Integer sample_window_size);

    int getSetId();

    int getNumberSamples();

    boolean addSample(ISample sample);

    boolean isSampleOrderingEnforced();

    void setSampleOrderingEnforced(boolean enabled);

    ISample getSample(int index);

    ISample getLastSample();

    ISample findSample(int metric_index, Object value);

    int findSampleIndex(int metric_index, Object value);

    int findIndexFor(ISample new_sample);

    int indexOf(ISample sample);

    List<ISample> getSampleList();

    void removeAllSamples();

    void removeSample(ISample sample);

    void addMetricSetListener(MetricSetListener listener);

    void removeMetricSetListener(MetricSetListener listener);

    MetricSetListener[] getListeners();

    boolean hasListeners();

    void expand(MetricDefinition def, List<?> new_values);

    void trim(int max_value_size);

    enum SortMode
    {
        UNSORTED, SORTED, SORT_REQUIRED;
    }
}
