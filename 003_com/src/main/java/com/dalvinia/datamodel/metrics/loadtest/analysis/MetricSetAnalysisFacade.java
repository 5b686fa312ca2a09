/*
 * Computes and renders statistics (one sample's value, maximum, minimum, weighted average, sum,
 * weighted total) over one metric column of a metric set, and picks table models for showing the
 * set. Every method reads the shared pair of definition and sample data set by the constructor or
 * setData, so that pair must be in place before any query. Definitions are turned into column
 * indexes with findDefinitionIndex, and then the samples are scanned one by one with that index.
 * The render methods compute a value and pass it to the column's own renderer, or to a
 * caller-supplied one where the method takes it, with a plain rendering context.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unchecked")
public class MetricSetAnalysisFacade {
	/**
	 * Definition of the columns; its indexes select values inside each Sample of _set.
	 */
	protected MetricSetDefinition _set_def;
	protected MetricSet _set;
	/**
	 * Sentinel sample number that makes renderMetric read the last sample, whatever the list
	 * length.
	 */
	public static final int LAST_SAMPLE = Integer.MAX_VALUE;
	
	/**
	 * Leaves both fields null, so setData must be called before any compute or render method.
	 */
	protected MetricSetAnalysisFacade() {
	}
	
	public MetricSetAnalysisFacade(MetricSetDefinition set_def, MetricSet set) {
		_set_def = set_def;
		_set = set;
	}

	/**
	 * Sets the data backing this view
	 * @param set_def
	 * @param set
	 */
	public void setData(MetricSetDefinition set_def, MetricSet set) {
		_set_def = set_def;
		_set = set;
	}
	
	public MetricSetDefinition getSetDefinition() {
		return _set_def;
	}
	
	public MetricSet getMetricSet() {
		return _set;
	}
	
	/**
	 * Gets the column index, picks the sample by position or the last one for LAST_SAMPLE, and
	 * renders its value. An empty sample list makes the list lookup fail for either choice. A null
	 * value in the chosen sample renders as an empty string, not through the renderer.
	 */
	public String renderMetric(int sample, MetricDefinition def) {
		int idx = _set_def.findDefinitionIndex(def);
		List l = _set.getSampleList();
		Sample s;
		if (sample == LAST_SAMPLE) {
			s = (Sample)l.get(l.size() - 1);
		}
		else {
			s = (Sample)l.get(sample);
		}
		Object obj = s.getMetric(idx);
		if (obj == null) return "";
		MetricDefinition mdef = _set_def.getDefinition(idx);
		MetricRenderer renderer = mdef.getRenderer();
		return renderer.render(obj, PlainContext.INSTANCE);
	}
	
	public String renderMetricMaximum(MetricDefinition def) {
		return renderMetricMaximum(_set_def.findDefinitionIndex(def));
	}
	
	public String renderMetricMaximum(int idx) {
		Number n = computeMetricMaximum(idx);
		MetricDefinition mdef = _set_def.getDefinition(idx);
		MetricRenderer renderer = mdef.getRenderer();
		return renderer.render(n, new PlainContext());
	}
	
	public Number computeMetricMaximum(MetricDefinition def) {
		return computeMetricMaximum(_set_def.findDefinitionIndex(def));
	}
	
	/**
	 * Returns the value found by findSampleByMetricMaximum. A DurationDetailMetric value is
	 * reduced to its maximum duration. An empty sample list, a null value or any other value type
	 * gives 0.
	 */
	public Number computeMetricMaximum(int idx) {
		Sample samp = findSampleByMetricMaximum(idx);
		if (samp == null) return 0;
		Object n1 = samp.getMetric(idx);
		if (n1 != null) {
			if (n1 instanceof Number) {
				return (Number)n1;
			}
			// Try using DurationDetailMetric and find agg'd metrics
			if (n1 instanceof DurationDetailMetric) {
				DurationDetailMetric ddetail = (DurationDetailMetric)n1;
				return ddetail.getMaximumDuration();
			}
		}
		return 0;
	}
	
	/**
	 * The first sample always seeds the maximum, even when its value is null, which is then
	 * counted as 0. Later samples whose value is null, not numeric, or whose duration maximum is
	 * null are skipped. The strict comparison keeps the earliest sample on ties. For example,
	 * values null, 5, 5 give the second sample: it beats the seed of 0, and the third only ties.
	 * Returns null only for an empty list.
	 */
	public Sample findSampleByMetricMaximum(int idx) {
		List l = _set.getSampleList();
		Number nmax = null;
		Sample s_max = null;
		Iterator iter = l.iterator();
		while (iter.hasNext()) {
			Sample s = (Sample)iter.next();
			if (s_max == null) {
				s_max = s;
				Object first = s.getMetric(idx);
				if (first instanceof DurationDetailMetric) nmax = ((DurationDetailMetric)first).getMaximumDuration();
				else nmax = (Number)first;
				if (nmax == null) nmax = 0;
				continue;
			}
			Object nobj = s.getMetric(idx);
			if (nobj == null) continue;
			Number n;
			if (nobj instanceof Number) {
				n = (Number)nobj;
			}
			else if (nobj instanceof DurationDetailMetric) {
				DurationDetailMetric ddetail = (DurationDetailMetric)nobj;
				n = ddetail.getMaximumDuration();
			}
			else continue;
			if (n == null) continue;
			if (nmax.doubleValue() < n.doubleValue()) {
				nmax = n;
				s_max = s;
			}
		}// end of while
		return s_max;
	}
	
	/**
	 * Unlike the maximum scan, only samples with a non-null value count, and the first such sample
	 * seeds the minimum. The strict comparison keeps the earliest sample on ties. Returns null
	 * when no sample has a value.
	 */
	public Sample findSampleByMetricMinimum(int idx) {
		List l = _set.getSampleList();
		Number nmin = null;
		Sample s_min = null;
		Iterator iter = l.iterator();
		while (iter.hasNext()) {
			Sample s = (Sample)iter.next();
			Number n = (Number)s.getMetric(idx);
			if (n == null) continue;
			if (nmin == null) {
				nmin = n;
				s_min = s;
				continue;
			}
			if (nmin.doubleValue() > n.doubleValue()) {
				nmin = n;
				s_min = s;
			}
		}
		return s_min;
	}
	
	/**
	 * Renders the column specified by <code>def</code> and optionally ANDs it with
	 * <code>and_def</code> to compute the minimum value for that column.
	 * Optionally anded column must be greater than zero to consider the selected
	 * row's column value.
	 * @param def
	 * @param and_def
	 * @param renderer Optional renderer. If non-null, use this renderer instead of
	 * using the default renderer
	 */
	public String renderMetricMinimum(MetricDefinition def, MetricDefinition and_def, MetricRenderer renderer) {
		Number min = computeMetricMinimum(def, and_def);
		if (renderer == null) {
			int idx = _set_def.findDefinitionIndex(def);
			MetricDefinition idef = _set_def.getDefinition(idx);
			renderer = idef.getRenderer();
		}
		return renderer.render(min, PlainContext.INSTANCE);
	}
	
	/**
	 * Computes the minimum value for the column specified by <code>def</code>
	 * @param def
	 * @return
	 */
	public Number computeMetricMinimum(MetricDefinition def) {
		int idx = _set_def.findDefinitionIndex(def);
		Sample samp = findSampleByMetricMinimum(idx);
		// No sample with a value gives 0 rather than null.
		if (samp == null) return 0;
		
		return (Number)samp.getMetric(idx);
	}
	
	/**
	 * Computes the minimum value for the column specified by <code>def</code> as long
	 * as the value for the optional column specified by <code>and_def</code> is greater
	 * than zero.
	 * @param def
	 * @param and_def
	 * @return
	 */
	public Number computeMetricMinimum(MetricDefinition def, MetricDefinition and_def) {
		// Without and_def, or when it is not in the definition list (indexOf gives -1), no sample
		// is filtered out.
		int idx = _set_def.findDefinitionIndex(def);
		int and_idx = -1;
		if (and_def != null) {
			and_idx = _set_def.getDefinitionList().indexOf(and_def);
		}
		List l = _set.getSampleList();
		Number nmin = null;
		Iterator iter = l.iterator();
		while (iter.hasNext()) {
			Sample s = (Sample)iter.next();
			if (s == null) continue;
			// Ensure we have a valid row to be calculating from
			if (and_idx >= 0) {
				Number and_val = (Number)s.getMetric(and_idx);
				// The filter column's value is truncated by longValue, so a value such as 0.5
				// counts as 0 and its row is skipped.
				if (and_val == null || and_val.longValue() < 1) continue;
			}
			Number n = (Number)s.getMetric(idx);
			// The first sample that passes the filter seeds the result even if its value is null.
			// A null seed is replaced by the next passing sample's value. The method returns null
			// when no sample passes.
			if (nmin == null) {
				nmin = n;
				continue;
			}
			if (n != null && nmin.doubleValue() > n.doubleValue()) {
				nmin = n;
			}
		}
		return nmin;
	}
	
	/**
	 * The column's own renderer is used only when the caller passes none.
	 */
	public String renderMetricAverage(MetricDefinition def, MetricDefinition and_def, MetricRenderer renderer) {
		if (renderer == null) {
			int idx = _set_def.findDefinitionIndex(def);
			MetricDefinition idef = _set_def.getDefinition(idx);
			renderer = idef.getRenderer();
		}
		int idx = _set_def.findDefinitionIndex(def);
		int and_idx = _set_def.findDefinitionIndex(and_def);
		return renderMetricAverage(idx, and_idx, renderer);
	}
	
	private String renderMetricAverage(int idx, int and_idx, MetricRenderer renderer) {
		float avg = computeMetricAverage(idx, and_idx);
		return renderer.render(avg, PlainContext.INSTANCE);
	}
	
	/**
	 * Compute the average for the specified metric weighted for the <code>and_</code> metric.
	 * To get a typical non-weighted average use the same column for each argument.
	 * Zero (<0) samples are considered to have not generated this metric yet
	 * and thus are not counted in the average.
	 * 
	 * @param def
	 * @param and_def
	 * @return
	 */
	public float computeMetricAverage(MetricDefinition def, MetricDefinition and_def) {
		int idx = _set_def.findDefinitionIndex(def);
		int and_idx = _set_def.findDefinitionIndex(and_def);
		return computeMetricAverage(idx, and_idx);
	}
	
	/**
	 * Each sample whose weight column is at least 1 adds value times weight to sum and the weight
	 * to total. For example, values 10 and 20 with weights 1 and 3 give sum 70 and total 4, so the
	 * result is 17.5. Both columns are truncated to long before multiplying. Passing the same
	 * index twice gives a plain average of the positive values.
	 */
	private float computeMetricAverage(int idx, int and_idx) {
		List l = _set.getSampleList();
		long sum = 0;
		long total = 0;
		Iterator iter = l.iterator();
		while (iter.hasNext()) {
			Sample s = (Sample)iter.next();
			if (s == null) continue;
			Number and_n = (Number)s.getMetric(and_idx);
			if (and_n == null || and_n.longValue() < 1) continue;
			Number n = (Number)s.getMetric(idx);
			if (n == null) continue;
			sum += (n.longValue() * and_n.longValue());
			total += and_n.longValue();
		}
		// When no sample qualifies, total is 0 and the float division gives NaN.
		float avg = (float)sum / total;
		return avg;
	}
	
	public String renderMetricSummation(MetricDefinition def) {
		return renderMetricSummation(_set_def.findDefinitionIndex(def));
	}
	
	public String renderMetricSummation(int idx) {
		Number n = computeMetricSummation(idx);
		MetricDefinition mdef = _set_def.getDefinition(idx);
		MetricRenderer renderer = mdef.getRenderer();
		return renderer.render(n, new PlainContext());
	}
	
	public Number computeMetricSummation(MetricDefinition def) {
		return computeMetricSummation(_set_def.findDefinitionIndex(def));
	}
	
	/**
	 * Adds the long part of every non-null value, so fractional parts are dropped. An empty list
	 * gives 0.
	 */
	public Number computeMetricSummation(int idx) {
		List l = _set.getSampleList();
		long sum = 0;
		Iterator iter = l.iterator();
		while (iter.hasNext()) {
			Sample s = (Sample)iter.next();
			Number n = (Number)s.getMetric(idx);
			if (n == null) continue;
			sum += n.longValue();
		}
		return sum;
	}
	
	/**
	 * Sums the metric over the samples of every subset definition that contains it. The subset's
	 * samples are looked up in the given map by set id. Subsets without the metric are skipped.
	 */
	public String renderChildSummationMetric(MetricDefinition def, MetricSetMap samples) {
		if ( !(_set_def instanceof CompositeMetricSetDefinition)) {
			throw new IllegalArgumentException("This method only valid on ParentMetricSetDefinitions");
		}
		long total = 0;
		CompositeMetricSetDefinition pset = (CompositeMetricSetDefinition)_set_def;
		List sets = pset.getSubsets();
		Iterator iter = sets.iterator();
		MetricSetDefinition child_set_def = null;
		while (iter.hasNext()) {
			MetricSetDefinition mdef = (MetricSetDefinition)iter.next();
			int idx = mdef.findDefinitionIndex(def);
			// Does this set contain the children of the metric?
			if (idx < 0) continue;
			// Compute the summation of the metric for this set
			MetricSet mset = samples.getSet(mdef.getSetId());
			List mset_samples = mset.getSampleList();
			Iterator mset_iter = mset_samples.iterator();
			while (mset_iter.hasNext()) {
				Sample s = (Sample)mset_iter.next();
				Number n = (Number)s.getMetric(idx);
				if (n == null) continue;
				total += n.longValue();
			}
			// Remembers the last subset that matched, so its renderer formats the total.
			child_set_def = mdef;
		}// end of while
		// No subset holds the metric, so nothing is rendered through a renderer.
		if (child_set_def == null) return "0";
		int idx = child_set_def.findDefinitionIndex(def);
		MetricDefinition mdef = child_set_def.getDefinition(idx);
		return mdef.getRenderer().render(total, PlainContext.INSTANCE);
	}
	
	/**
	 * Compute the total of the specified metric weighted for the <code>and_</code> metric.
	 * Zero (<0) samples are considered to have not generated this metric yet
	 * and thus are not counted in the total.
	 * 
	 * @param def
	 * @param and_def
	 * @return
	 */
	public long computeMetricTotal(MetricDefinition def, MetricDefinition and_def) {
		int idx = _set_def.findDefinitionIndex(def);
		int and_idx = _set_def.findDefinitionIndex(and_def);
		return computeMetricTotal(idx, and_idx);
	}
	
	/**
	 * Same weighting as the average, but returns the summed products without dividing. Samples
	 * with a null or non-positive weight, or a null value, add nothing.
	 */
	public long computeMetricTotal(int idx, int and_idx) {
		List l = _set.getSampleList();
		long total = 0;
		Iterator iter = l.iterator();
		while (iter.hasNext()) {
			Sample s = (Sample)iter.next();
			Number and_n = (Number)s.getMetric(and_idx);
			if (and_n == null) continue;
			long and_val = and_n.longValue();
			if (and_val <= 0) continue;
			Number n = (Number)s.getMetric(idx);
			if (n == null) continue;
			total += (n.longValue() * and_n.longValue());
		}
		return total;
	}

	/**
	 * Uses the custom model limited to the columns from setDefaultMetrics when they are set,
	 * otherwise the simple model with every column.
	 */
	public MetricSetTabularModel getTableModel() {
		// Use CustomMetricSetTabularModel if we have default metrics
		MetricDefinition[] defs = getDefaultMetrics();
		if (defs == null)
			return new SimpleMetricSetTabularModel(_set_def, _set);
		else
			return new CustomMetricSetTabularModel(_set_def, _set, defs);
	}

	/**
	 * Chooses the column list by the definition's type, testing the summary type, then the page
	 * type, then the transaction type. Any other type gets the simple model. For summaries, the
	 * presence of the AVG_PAGE_DUR column decides which of the two predefined lists is used.
	 */
	public static MetricSetTabularModel getTableModel(MetricSetDefinition set_def, MetricSet set) {
		if (set_def instanceof TestSummaryMetricDefinition) {
			if (set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR) >= 0) {
				return new CustomMetricSetTabularModel(set_def, set, PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
			}
			return new CustomMetricSetTabularModel(set_def, set, PredefinedMetricDefinition.PRE34_SUMMARY_METRICS);
		}
		else
		if (set_def instanceof PageMetricSetDefinition) {
			return new CustomMetricSetTabularModel(set_def, set, PredefinedMetricDefinition.DEFAULT_PAGE_METRICS);
		}
		else
			if (set_def instanceof TransactionMetricSetDefinition) {
				return new CustomMetricSetTabularModel(set_def, set, PredefinedMetricDefinition.REPORT_TXN_METRICS);
			}
			else return new SimpleMetricSetTabularModel(set_def, set);
	}
	
	/**
	 * Returns true at the first definition found in this set. An empty array gives false.
	 */
	public boolean hasAnyMetric(MetricDefinition[] defs) {
		for (int nx = 0; nx < defs.length; nx++) {
			int idx = _set_def.findDefinitionIndex(defs[nx]);
			if (idx >= 0) return true;
		}
		return false;
	}
	
	public MetricDefinition[] getDefaultMetrics() {
		return _default_metrics;
	}
	
	public void setDefaultMetrics(MetricDefinition[] mdefs) {
		_default_metrics = mdefs;
	}
	
	/**
	 * Null until setDefaultMetrics is called, which keeps getTableModel on the simple model.
	 */
	private MetricDefinition[] _default_metrics = null;
}
