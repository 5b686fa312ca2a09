/*
 * Computes and renders aggregate statistics over one metric set. The definition maps each metric
 * to a column index and a renderer, and the set's sample list holds one value per column.
 * Overloads that take a MetricDefinition resolve it to an index through the definition and
 * delegate to index-based versions, which scan every sample. Rendering methods pass the result to
 * that column's renderer in a plain context. The definition and the set are shared state that
 * every query reads, and the optional default-metric array decides which tabular model the
 * instance builds.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.util.List;

public class MetricSetAnalysisFacade
{
	/**
	 * The constant for getting the latest sample.
	 */
	public final static int LAST_SAMPLE = Integer.MAX_VALUE;

	/**
	 * Definition that supplies column indexes and renderers for the samples in _set; both fields
	 * must describe the same data for the indexes to line up.
	 */
	protected MetricSetDefinition _set_def;
	protected IMetricSet _set;

	public MetricSetAnalysisFacade(MetricSetDefinition set_def, IMetricSet set)
	{
		_set_def = set_def;
		_set = set;
	}

	/**
	 * Leaves both fields null, so setData must be called before any query or rendering method is
	 * used.
	 */
	protected MetricSetAnalysisFacade()
	{
	}

	/**
	 * Replaces the definition and set together; the default-metric array set through
	 * setDefaultMetrics is kept.
	 */
	public void setData(MetricSetDefinition set_def, IMetricSet set)
	{
		_set_def = set_def;
		_set = set;
	}

	/**
	 *
	 * @return may be null
	 */
	public MetricSetDefinition getSetDefinition()
	{
		return _set_def;
	}

	public IMetricSet getMetricSet()
	{
		return _set;
	}

	/**
	 * Returns an empty string if the sample contains a null value for the metric
	 */
	public String renderMetric(int sample, MetricDefinition metric)
	{
		int metric_index = _set_def.findDefinitionIndex(metric);
		List<ISample> samples = _set.getSampleList();
		Object result;
		// LAST_SAMPLE picks the final sample; any other value is used directly as a list index, so
		// it must lie within the sample list.
		if (sample == MetricSetAnalysisFacade.LAST_SAMPLE)
			result = samples.get(samples.size() - 1).getMetric(metric_index);
		else
			result = samples.get(sample).getMetric(metric_index);
		if (result == null)
			return "";

		// Renders with the renderer of the metric's own definition, found by the same index used
		// to read the sample.
		return _set_def.getDefinition(metric_index).getRenderer().render(result, PlainContext.INSTANCE);
	}

	public String renderMetricMaximum(MetricDefinition metric)
	{
		return renderMetricMaximum(_set_def.findDefinitionIndex(metric));
	}

	/**
	 * Returns 0 if all the samples contain null values for the metric
	 */
	public String renderMetricMaximum(int metric_index)
	{
		Number max = computeMetricMaximum(metric_index);
		MetricRenderer renderer = _set_def.getDefinition(metric_index).getRenderer( );
		return renderer.render(max,  new PlainContext( ));
	}

	/**
	 * Returns 0 if all the samples contain null values for the metric
	 */
	public Number computeMetricMaximum(MetricDefinition metric)
	{
		return computeMetricMaximum(_set_def.findDefinitionIndex(metric));
	}
	/**
	 * Returns 0 if all the samples contain null values for the metric
	 */
	public Number computeMetricMaximum(int metric_index)
	{
		// A DurationDetailMetric contributes its maximum duration, so a sample holding detail
		// objects reports a plain number here.
		ISample sample = findSampleByMetricMaximum(metric_index);
		if (sample == null)
			return 0;
		Object metric = sample.getMetric(metric_index);
		if (metric != null)
		{
			if (metric instanceof Number)
				return (Number) metric;
			if (metric instanceof DurationDetailMetric)
				return ((DurationDetailMetric) metric).getMaximumDuration();
		}
		// Any value that is neither a Number nor a DurationDetailMetric also yields 0.
		return 0;
	}

	/**
	 * Returns the sample holding the largest value in the column, or null when the sample list is
	 * empty. Values are compared as doubles, and a DurationDetailMetric counts as its maximum
	 * duration.
	 */
	public ISample findSampleByMetricMaximum(int metric_index)
	{
		List<ISample> samples = _set.getSampleList();
		Number max = null;
		ISample max_sample = null;
		for (ISample sample : samples)
		{
			// The first sample always becomes the starting candidate, even when its value is null.
			if (max_sample == null)
			{
				max_sample = sample;
				Object first = sample.getMetric(metric_index);
				if (first instanceof DurationDetailMetric)
					max = ((DurationDetailMetric) first).getMaximumDuration();
				else
					max = (Number) first;
				// A null first value starts the comparison at 0, so a later sample replaces it
				// only with a value above 0.
				if (max == null)
					max = 0;
			} else
			{
				Object metric = sample.getMetric(metric_index);
				if (metric != null)
				{
					Number result;
					// Values of any other type are skipped without ending the scan.
					if (metric instanceof Number)
						result = (Number) metric;
					else if (metric instanceof DurationDetailMetric)
						result = ((DurationDetailMetric) metric).getMaximumDuration();
					else
						continue;
					// Strictly greater wins, so ties keep the earliest sample; for values 5, 9, 9
					// the second sample is returned.
					if (result != null && max.doubleValue() < result.doubleValue())
					{
						max = result;
						max_sample = sample;
					}
				}
			}
		}
		return max_sample;
	}

	/**
	 * Returns the sample with the smallest non-null Number in the column, comparing as doubles;
	 * ties keep the earliest sample, and the result is null when no sample has a value.
	 */
	public ISample findSampleByMetricMinimum(int metric_index)
	{
		List<ISample> samples = _set.getSampleList();
		Number min = null;
		ISample min_sample = null;
		for (ISample sample : samples)
		{
			Number result = (Number) sample.getMetric(metric_index);
			if (result != null)
			{
				if (min == null)
				{
					min = result;
					min_sample = sample;
				}
				else if (min.doubleValue() > result.doubleValue())
				{
					min = result;
					min_sample = sample;
				}
			}
		}
		return min_sample;
	}

	/**
	 * Uses the metric's own renderer when no renderer is given
	 */
	public String renderMetricMinimum(MetricDefinition metric, MetricDefinition counter_metric, MetricRenderer renderer)
	{
		Number min = computeMetricMinimum(metric, counter_metric);
		if (renderer == null)
		{
			int metric_index = _set_def.findDefinitionIndex(metric);
			renderer = _set_def.getDefinition(metric_index).getRenderer( );
		}
		return renderer.render(min, PlainContext.INSTANCE);
	}

	/**
	 * Returns 0 if all the samples contain null values for the metric
	 */
	public Number computeMetricMinimum(MetricDefinition def)
	{
		int metric_index = _set_def.findDefinitionIndex(def);
		ISample sample = findSampleByMetricMinimum(metric_index);
		if (sample == null)
			return 0;
		return (Number) sample.getMetric(metric_index);
	}

	/**
	 * Returns null if no counted sample contains a value for the metric
	 */
	public Number computeMetricMinimum(MetricDefinition metric, MetricDefinition counter_metric)
	{
		int metric_index = _set_def.findDefinitionIndex(metric);
		int counter_metric_index;
		// A null counter gives index -1, which turns off the count filter so every non-null sample
		// is considered; the counter is located by position in the definition list.
		if (counter_metric == null)
			counter_metric_index = -1;
		else
			counter_metric_index = _set_def.getDefinitionList().indexOf(counter_metric);
		List<ISample> samples = _set.getSampleList();
		Number min = null;
		for (ISample sample : samples)
		{
			if (sample != null)
			{
				if (counter_metric_index >= 0)
				{
					Number count = (Number) sample.getMetric(counter_metric_index);
					// Samples whose counter is missing or below 1 had no occurrences and are left
					// out of the minimum.
					if (count == null || count.longValue() < 1)
						continue;
				}
				Number result = (Number) sample.getMetric(metric_index);
				// The first counted value seeds the minimum; if it is null, the next counted value
				// takes its place.
				if (min == null)
					min = result;
				else if (result != null)
				{
					if (min.doubleValue() > result.doubleValue())
					{
						min = result;
					}
				}
			}
		}
		return min;
	}

	public String renderMetricAverage(MetricDefinition metric, MetricDefinition counter_metric, MetricRenderer renderer)
	{
		// With no renderer given, the metric's own renderer is used.
		if (renderer == null)
		{
			int metric_index = _set_def.findDefinitionIndex(metric);
			renderer = _set_def.getDefinition(metric_index).getRenderer( );
		}
		return renderMetricAverage(
					_set_def.findDefinitionIndex(metric), _set_def.findDefinitionIndex(counter_metric),
					renderer);
	}

	private String renderMetricAverage(int metric_index, int metric_counter_index, MetricRenderer renderer)
	{
		return renderer.render(computeMetricAverage(metric_index, metric_counter_index), PlainContext.INSTANCE);
	}

	public float computeMetricAverage(MetricDefinition metric, MetricDefinition counter_metric)
	{
		return computeMetricAverage(
					_set_def.findDefinitionIndex(metric),
					_set_def.findDefinitionIndex(counter_metric));
	}

	/**
	 * Weighted average: each sample's value is multiplied by its counter and the sum is divided by
	 * the total count. Values 200 with count 3 and 100 with count 1 give (600 + 100) / 4 = 175.
	 * Values are read with longValue, so fractions are dropped before weighting.
	 */
	private float computeMetricAverage(int metric_index, int metric_counter_index)
	{
		List<ISample> samples = _set.getSampleList();
		long total = 0;
		long count = 0;
		for (ISample sample : samples)
		{
			if (sample != null)
			{
				Number count_val = (Number) sample.getMetric(metric_counter_index);
				if (count_val != null && count_val.longValue() >= 1)
				{
					Number total_val = (Number) sample.getMetric(metric_index);
					if (total_val != null)
					{
						total += total_val.longValue() * count_val.longValue();
						count += count_val.longValue();
					}
				}
			}
		}
		// When no sample is counted, both totals stay 0 and the float division returns NaN.
		return ((float)total) / count;
	}

	public String renderMetricSummation(MetricDefinition metric)
	{
		return renderMetricSummation(_set_def.findDefinitionIndex(metric));
	}

	/**
	 * Returns 0 if all the samples contain null values for the metric
	 */
	public String renderMetricSummation(int metric_index)
	{
		MetricRenderer renderer = _set_def.getDefinition(metric_index).getRenderer( );
		return renderer.render(computeMetricSummation(metric_index),  new PlainContext( ));
	}

	public Number computeMetricSummation(MetricDefinition metric)
	{
		return computeMetricSummation(_set_def.findDefinitionIndex(metric));
	}

	/**
	 * Adds the longValue of every non-null value, so fractions are dropped; an empty sample list
	 * gives 0.
	 */
	public Number computeMetricSummation(int metric_index)
	{
		List<ISample> samples = _set.getSampleList();
		long total = 0;
		for (ISample sample : samples)
		{
			Number result = (Number) sample.getMetric(metric_index);
			if (result != null)
				total += result.longValue();
		}
		return total;
	}

	/**
	 * Returns 0 if there are no values. This is based strictly on the child sets and there can
	 * be different definitions in different sets.
	 */
	public String renderChildSummationMetric(MetricDefinition metric, MetricSetMap sets)
	{
		// Only a composite definition has the subsets summed below.
		if (!(_set_def instanceof CompositeMetricSetDefinition))
		{
			throw new IllegalArgumentException("This method only valid on ParentMetricSetDefinitions");
		}
		long total = 0;
		CompositeMetricSetDefinition composite_def = (CompositeMetricSetDefinition) _set_def;
		MetricSetDefinition child_def = null;
		for (MetricSetDefinition set_def : composite_def.getSubsets())
		{
			// Each subset is searched with its own definition, so the same metric may sit at a
			// different column in each child set.
			int metric_index = set_def.findDefinitionIndex(metric);
			if (metric_index >= 0)
			{
				IMetricSet set = sets.getSet(set_def.getSetId());
				List<ISample> samples = set.getSampleList();
				for (ISample sample : samples)
				{
					Number value = (Number) sample.getMetric(metric_index);
					if (value != null)
						total += value.longValue();
				}
				// Tracks the last subset that contains the metric; its renderer formats the grand
				// total.
				child_def = set_def;
			}
		}
		// No subset holds the metric, so the literal text "0" is returned without a renderer.
		if (child_def == null)
			return "0";
		int metric_index = child_def.findDefinitionIndex(metric);
		return child_def.getDefinition(metric_index).getRenderer().render(total, PlainContext.INSTANCE);
	}

	public long computeMetricTotal(MetricDefinition average, MetricDefinition repeats)
	{
		return computeMetricTotal(
					_set_def.findDefinitionIndex(average),
					_set_def.findDefinitionIndex(repeats));
	}

	/**
	 * Total over samples whose repeat count is above 0, adding average times repeats. For averages
	 * 50 and 20 with repeats 4 and 0, the result is 200.
	 */
	public long computeMetricTotal(int average_index, int repeats_index)
	{
		List<ISample> samples = _set.getSampleList();
		long total = 0;
		for (ISample sample : samples)
		{
			Number metric = (Number) sample.getMetric(repeats_index);
			if (metric != null)
			{
				long repeats = metric.longValue();
				if (repeats > 0)
				{
					Number value = (Number) sample.getMetric(average_index);
					if (value != null)
					{
						long average = value.longValue();
						total += average * repeats;
					}
				}
			}
		}
		return total;
	}

	/**
	 * Uses the columns from setDefaultMetrics when they are present; otherwise the model shows
	 * every column of the definition.
	 */
	public MetricSetTabularModel getTableModel( )
	{
		MetricDefinition[] default_metrics = getDefaultMetrics();
		if (default_metrics == null)
		{
			return new SimpleMetricSetTabularModel(_set_def, _set);
		}
		return new CustomMetricSetTabularModel(_set_def, _set, default_metrics);
	}

	/**
	 * Picks a preset column list from the type of the definition, falling back to a model with
	 * every column for other types.
	 */
	public static MetricSetTabularModel getTableModel(MetricSetDefinition set_def, IMetricSet set)
	{
		if (set_def instanceof TestSummaryMetricDefinition)
		{
			// Summary definitions that include the average page duration metric get the default
			// summary columns; those without it get the older column list.
			if (set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR) >= 0)
				return new CustomMetricSetTabularModel(set_def, set, PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
			else
				return new CustomMetricSetTabularModel(set_def, set, PredefinedMetricDefinition.PRE34_SUMMARY_METRICS);
		}
		else if (set_def instanceof PageMetricSetDefinition)
			return new CustomMetricSetTabularModel(set_def, set, PredefinedMetricDefinition.DEFAULT_PAGE_METRICS);
		else if (set_def instanceof TransactionMetricSetDefinition)
			return new CustomMetricSetTabularModel(set_def, set, PredefinedMetricDefinition.REPORT_TXN_METRICS);
		else
			return new SimpleMetricSetTabularModel(set_def, set);
	}

	/**
	 * True as soon as one metric is found in the definition; an empty array gives false.
	 */
	public boolean hasAnyMetric(MetricDefinition[] metrics)
	{
		for (MetricDefinition metric_def : metrics)
		{
			if (_set_def.findDefinitionIndex(metric_def) >= 0)
				return true;
		}
		return false;
	}

	public MetricDefinition[] getDefaultMetrics()
	{
		return _default_metrics;
	}

	public void setDefaultMetrics(MetricDefinition[] default_metrics)
	{
		_default_metrics = default_metrics;
	}
	/**
	 * Null until setDefaultMetrics is called, which makes getTableModel build a model with every
	 * column.
	 */
	private MetricDefinition[] _default_metrics = null;

}
