/*
 * Joins metrics from several metric sets into one combined set, with one column per added metric
 * in the order added. One added set is the master: each of its samples supplies a key, the value
 * of the master metric. Every other set contributes its own metric from the sample whose
 * master-metric column holds that key. The combined definition and set are built on the first get
 * and cached until the next addMetric clears them.
 */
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
 * MetricSetBuilder
 * 
 */
public class MetricSetBuilder
	{

	/**
	 * A non-empty name makes build wrap the metric in a CustomMetricDefinition carrying this name
	 * and color; an empty name keeps the metric's own definition.
	 */
	public void addMetric(MetricSetDefinition set_def, MetricDefinition metric, IMetricSet set, String name, Color color)
		{
		clear();
		_set_defs.add(set_def);
		_metrics.add(metric);
		_sets.add(set);
		_names.add(name);
		_colors.add(color);
		}

	/**
	 * When primary is true, this set becomes the master; if several are marked, the last one wins,
	 * and with none marked the first added set (index 0) stays master.
	 */
	public void addMetric(MetricSetDefinition set_def, MetricDefinition metric, IMetricSet set, boolean primary)
		{
		clear();
		addMetric(set_def, metric, set);
		if(primary)
			_master_set = _set_defs.size() - 1;
		}

	public void addMetric(MetricSetDefinition set_def, MetricDefinition metric, IMetricSet set)
		{
		clear();
		addMetric(set_def, metric, set, "", metric.getDefaultColor());
		}

	public MetricSetDefinition getMetricSetDefinition()
		{
		build();
		return _combined_set_def;
		}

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

	/**
	 * At least one metric must have been added, since the master lookup reads list index
	 * _master_set.
	 */
	private void build()
		{
		_master_lookup_index = _set_defs.get(_master_set).findDefinitionIndex(_metrics.get(_master_set));
		if(_combined_set_def == null)
			{
			_combined_set_def = new MetricSetDefinition(0);
			for(int i = 0; i < _metrics.size(); i++)
				{
				MetricDefinition metric_def = _metrics.get(i);
				if(_names.get(i).length() > 0)
					{
					CustomMetricDefinition custom_def = new CustomMetricDefinition(metric_def);
					custom_def.setName(_names.get(i));
					custom_def.setDefaultColor(_colors.get(i));
					metric_def = custom_def;
					}
				_combined_set_def.addDefinition(metric_def);
				}
			// lookup_index[i] is the column in set i that holds the master metric; the master's
			// own entry stays 0 and is not read.
			int[] lookup_index = new int[_set_defs.size()];
			for(int i = 0; i < lookup_index.length; i++)
				{
				if(i != _master_set)
					lookup_index[i] = _set_defs.get(i).findDefinitionIndex(_metrics.get(_master_set));
				}
			_combined_set = new MetricSet(_combined_set_def);
			IMetricSet master_set = _sets.get(_master_set);
			// Example: the master holds keys 10 and 20 and a second set has a sample keyed 10
			// only; key 10 yields a row with both columns, while key 20 adds no row if its lookup
			// in the second set fails.
			for(int master_sample_index = 0; master_sample_index < master_set.getNumberSamples(); master_sample_index++)
				{
				int samples_processed = 0;
				// Slots are indexed by added-metric position, and the master slot receives the key
				// itself.
				ISample new_sample = new Sample(_set_defs.size());
				Object lookup_value = master_set.getSample(master_sample_index).getMetric(_master_lookup_index);
				for(int set_index = 0; set_index < _set_defs.size(); set_index++)
					{
					// Any exception while matching a set leaves that slot unset, and the set is
					// not counted.
					try
						{
						if(set_index == _master_set)
							{
							new_sample.setMetric(set_index, lookup_value);
							}
						else
							{
							IMetricSet set = _sets.get(set_index);
							int sample_index = set.findSampleIndex(lookup_index[set_index], lookup_value);
							ISample sample = set.getSample(sample_index);
							int metric_index = _set_defs.get(set_index).findDefinitionIndex(_metrics.get(set_index));
							new_sample.setMetric(set_index, sample.getMetric(metric_index));
							samples_processed++;
							}
						}
					catch(Exception e)
						{
						}
					}
				// Only rows where at least one non-master set matched are kept, so a builder
				// holding just the master set produces an empty set.
				if(samples_processed > 0)
					{
					_combined_set.addSample(new_sample);
					}
				}
			}
		}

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
