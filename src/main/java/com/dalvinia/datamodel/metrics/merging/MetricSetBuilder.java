package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that performs dynamic set generation from multiple, identical,
 * or almost identical sources. This class will automatically associate samples
 * from all sources based on a master series source.
 */
public class MetricSetBuilder
{
    /**
     * Adds a new metric defintion to the metric set. Once a single metric is
     * added to the set the composite set definition and sample collection always
     * include that metric.
     * 
     * @param set_def The set definition from which the definition originated.
     * @param metric The metric definition being added.
     * @param set The metric set for which this definition should be sought from.
     * @param name The name to associate with this metric definition.
     * @param color The color associated with this metric value.
     */
    public void addMetric(MetricSetDefinition set_def, MetricDefinition metric,
                          IMetricSet set, String name, Color color)
    {
        // Any change to the inputs discards the cached combined definition and set, so the next
        // getter rebuilds them from all added metrics.
        clear();
        _set_defs.add(set_def);
        _metrics.add(metric);
        _sets.add(set);
        _names.add(name);
        _colors.add(color);
    }

    /**
     * Adds a metric and, if primary, makes it the master whose values drive sample matching.
     * Without any primary call the first added metric stays master.
     */
    public void addMetric(MetricSetDefinition set_def, MetricDefinition metric,
                          IMetricSet set, boolean primary)
    {
        clear();
        addMetric(set_def, metric, set);
        if (primary) {
            // addMetric always appends, so the new entry is the last index in every list.
            _master_set = _set_defs.size() - 1;
        }
    }

    /**
     * Adds a new metric definition to the metric set. Once a single metric is
     * added to the set the composite set definition and sample collection always
     * include that metric.
     * 
     * @param set_def The set definition from which the definition originated.
     * @param metric The metric definition being added.
     * @param set The metric set for which this definition should be sought from.
     */
    public void addMetric(MetricSetDefinition set_def, MetricDefinition metric,
                          IMetricSet set)
    {
        clear();
        // A zero-length name makes build() keep this definition as it is instead of wrapping it
        // with a new name and color.
        addMetric(set_def, metric, set, "", metric.getDefaultColor());
    }

    /**
     * Access the combined metric set definition.
     */
    public MetricSetDefinition getMetricSetDefinition()
    {
        build();
        return _combined_set_def;
    }

    /**
     * Access the constructed metric set instance.
     */
    public IMetricSet getMetricSet()
    {
        build();
        return _combined_set;
    }

    private void clear()
    {
        _combined_set_def = null;
        _combined_set = null;
    }

    private void build()
    {
        // Recomputed on every access, even when the cached result is reused. With no metric added,
        // this get throws IndexOutOfBoundsException.
        _master_lookup_index = _set_defs.get(_master_set).findDefinitionIndex(
            _metrics.get(_master_set));
        if (_combined_set_def == null) {
            _combined_set_def = new MetricSetDefinition(0);
            for (int i = 0; i < _metrics.size(); i++) {
                MetricDefinition metric_def = _metrics.get(i);
                // A named entry is wrapped so the combined set shows its own name and color
                // without changing the shared source definition.
                if (_names.get(i).length() > 0) {
                    CustomMetricDefinition custom_def = new CustomMetricDefinition(metric_def);
                    custom_def.setName(_names.get(i));
                    custom_def.setDefaultColor(_colors.get(i));
                    metric_def = custom_def;
                }
                _combined_set_def.addDefinition(metric_def);
            }

            // For each non-master source, this is the column holding the master metric, used to
            // find the sample with the same master value. The master's own slot stays 0 and is
            // never read.
            int[] lookup_index = new int[_set_defs.size()];
            for (int i = 0; i < lookup_index.length; i++) {
                if (i != _master_set) {
                    lookup_index[i] = _set_defs.get(i).findDefinitionIndex(
                        _metrics.get(_master_set));
                }
            }

            _combined_set = new MetricSet(_combined_set_def);
            IMetricSet master_set = _sets.get(_master_set);
            for (int master_sample_index = 0; master_sample_index < master_set.getNumberSamples(); master_sample_index++) {
                int samples_processed = 0;
                // One column per added metric, in the same order as the combined definition.
                ISample new_sample = new Sample(_set_defs.size());
                Object lookup_value = master_set.getSample(master_sample_index).getMetric(
                    _master_lookup_index);
                for (int set_index = 0; set_index < _set_defs.size(); set_index++) {
                    // Any failure to find or read a source's value leaves that column unset and
                    // does not count the source.
                    try {
                        if (set_index == _master_set) {
                            new_sample.setMetric(set_index, lookup_value);
                        } else {
                            IMetricSet set = _sets.get(set_index);
                            int sample_index = set.findSampleIndex(
                                lookup_index[set_index], lookup_value);
                            ISample sample = set.getSample(sample_index);
                            int metric_index = _set_defs.get(set_index).findDefinitionIndex(
                                _metrics.get(set_index));
                            new_sample.setMetric(set_index, sample.getMetric(metric_index));
                            samples_processed++;
                        }
                    }
                    catch (Exception ex) {
						// skip this sample.
                    }
                }
                // A master sample is kept only if at least one non-master source supplied a value.
                // With only the master source added, the combined set is therefore empty.
                if (samples_processed > 0) {
                    _combined_set.addSample(new_sample);
                }
            }
        }
    }

    /**
     * Parallel lists: index i in each describes the same added metric.
     */
    private List<MetricDefinition> _metrics = new ArrayList<MetricDefinition>();
    private List<MetricSetDefinition> _set_defs = new ArrayList<MetricSetDefinition>();
    private List<IMetricSet> _sets = new ArrayList<IMetricSet>();
    private List<String> _names = new ArrayList<String>();
    private List<Color> _colors = new ArrayList<Color>();
    private int _master_set;
    private int _master_lookup_index;
    private MetricSetDefinition _combined_set_def;
    private IMetricSet _combined_set;
}
