/*
 * Joins one chosen metric from each of several metric sets into a combined set keyed on a master
 * set. Each addMetric appends a parallel entry of set definition, metric, set, name and color, and
 * discards any cached result. The combined definition and set are built lazily on request and
 * cached until the next addMetric. Each row comes from one master sample, with the other columns
 * looked up in their own sets by the master value.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class MetricSetBuilder
{
    public void addMetric(MetricSetDefinition setDef, MetricDefinition metric, MetricSet set, String name, Color c)
    {
        clear();

        _set_defs.add(setDef);
        _metrics.add(metric);
        _sets.add(set);
        _names.add(name);
        _colors.add(c);
    }
    
    public void addMetric(MetricSetDefinition setDef, MetricDefinition metric, MetricSet set, boolean master)
    {
        clear();
        
        addMetric(setDef, metric, set);
        // Without a master flag _master_set stays 0, so the first entry added is the master.
        if (master)
            _master_set = _set_defs.size() - 1;
    }
    
    
    public void addMetric(MetricSetDefinition setDef, MetricDefinition metric, MetricSet set)
    {
        clear();
        
        // An empty name makes build add the metric definition itself rather than a renamed copy.
        addMetric(setDef, metric, set, "", metric.getDefaultColor());
    }
    
    public MetricSetDefinition getMetricSetDefinition()
    {
        build();

        return _combined_set_def;
    }

    public MetricSet getMetricSet()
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
        _master_lookup_index = _set_defs.get(_master_set).findDefinitionIndex(_metrics.get(_master_set));
        
        if (_combined_set_def == null)
        {
            _combined_set_def = new MetricSetDefinition(0);
            
            for(int t=0; t < _metrics.size(); ++t)
            {
                MetricDefinition metric = _metrics.get(t);
                
                // A named entry gets a CustomMetricDefinition copy that carries its own name and
                // color.
                if (_names.get(t).length() > 0)
                {
                    CustomMetricDefinition cmd = new CustomMetricDefinition(metric);
                    cmd.setName(_names.get(t));
                    cmd.setDefaultColor(_colors.get(t));
                    metric = cmd;
                }
                
                _combined_set_def.addDefinition(metric);
            }
            
            // For each non-master set, this holds the position of the master's metric in that
            // set's definition, used as the join column; the master's own entry stays 0.
            int[] def_lookups = new int[_set_defs.size()];
            for(int t=0; t < def_lookups.length; ++t)
            {
                if (t != _master_set)
                    def_lookups[t] = _set_defs.get(t).findDefinitionIndex(_metrics.get(_master_set));
            }
            
            _combined_set = new MetricSet(_combined_set_def);
            
            MetricSet master_set = _sets.get(_master_set);
            for(int n=0; n < master_set.getNumberSamples(); ++n)
            {
                int found_items = 0;
                Sample s = new Sample(_set_defs.size());
                Object master_metric = master_set.getSample(n).getMetric(_master_lookup_index);
                for(int m=0; m < _set_defs.size(); ++m)
                {
                    // Any exception from a lookup leaves that column unset for the row and moves
                    // on to the next set.
                    try
                    {
                        if (m == _master_set)
                        {
                            s.setMetric(m, master_metric);
                        }
                        else
                        {
                            MetricSet other_set = _sets.get(m);
                            // The master value is looked up in the other set's join column, and
                            // that set's own chosen metric is then read from the matched sample.
                            int sample_index = other_set.findSampleIndex(def_lookups[m], master_metric);
                            s.setMetric(m, other_set.getSample(sample_index).getMetric(_set_defs.get(m).findDefinitionIndex(_metrics.get(m))));
                            ++found_items;
                        }
                    }
                    catch(Exception e)
                    {
                    }
                }
                
                // A row is kept only when at least one non-master set supplied a value, so with a
                // single entry no row qualifies and the combined set stays empty.
                if (found_items > 0)
                {
                    _combined_set.addSample(s);
                }
            }
        }
    }

    private List<MetricDefinition> _metrics = new ArrayList<MetricDefinition>();
    private List<MetricSetDefinition> _set_defs = new ArrayList<MetricSetDefinition>();
    private List<MetricSet> _sets = new ArrayList<MetricSet>();
    private List<String> _names = new ArrayList<String>();
    private List<Color> _colors = new ArrayList<Color>();

    private int _master_set;             // index of set definition to use for master
    /**
     * Index of the master metric in the master set's definition, recomputed on every build call.
     */
    private int _master_lookup_index;
    
    private MetricSetDefinition _combined_set_def;
    private MetricSet _combined_set;
}
