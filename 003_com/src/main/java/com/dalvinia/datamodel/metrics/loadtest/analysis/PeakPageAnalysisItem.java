/*
 * Pairs one page analysis with the metric under study and finds the sample where that metric
 * peaks, so pages can be ranked by their peak. The peak sample is searched in the user-level
 * analysis when one is given, falling back to the page's own samples, and is cached after the
 * first non-null find. compareTo orders items by that peak value, highest first, with missing
 * samples or values last. The chart color comes from the number set through setNumber.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;

public class PeakPageAnalysisItem implements Comparable
{
	public int _entry_index;
	public int _page_index;

	public PeakPageAnalysisItem(
			PageAnalysisFacade page,
			int entry_index,
			int page_index,
			ProfileEntryAnalysisFacade testcase,
			MetricDefinition metric,
			UserLevelMetricSetAnalysisFacade user_level)
	{
		_testcase = testcase;
		_page = page;
		_entry_index = entry_index;
		_page_index = page_index;
		_analysis_metric = metric;
		_userlevel_analysis = user_level;
	}

	public String getColor()
	{
		return WpiChartFactory.getDefaultColorHtmlCode(_number);
	}

	public void setNumber(int pos)
	{
		_number = pos;
	}

	public int _number = 0;

	public int compareTo(Object o)
	{
		// Only items of this class can be compared; anything else throws instead of being ordered.
		if(o instanceof PeakPageAnalysisItem == false)
			throw new IllegalArgumentException("PeakPageAnalysisItem can only be compared to itself");
		PeakPageAnalysisItem other = (PeakPageAnalysisItem)o;
		// The index comes from this item's set definition and is used on both samples, so items
		// being compared need the same metric layout.
		int metric_index = getMetricIndex(_analysis_metric);

		Sample a = getPeakSample();
		Sample b = other.getPeakSample();
		// Null samples sort after non-null ones, and two nulls count as equal.
		if(a == null)
			return b == null ? 0 : 1;
		if(b == null)
			return -1;

		Comparable ca = (Comparable)a.getMetric(metric_index);
		Object n = b.getMetric(metric_index);
		if(ca == null)
			return n == null ? 0 : 1;
		if(n == null)
			return -1;
		int r = ca.compareTo(n);
		// Negating gives descending order: peaks 5 and 3 make ca.compareTo positive, so the result
		// is negative and the item with 5 comes first.
		return -1 * r;
	}

	private int getMetricIndex(MetricDefinition metric)
	{
		// The user-level set definition takes priority, since the peak sample may come from it.
		if(_userlevel_analysis == null)
			return _page.getSetDefinition().findDefinitionIndex(metric);
		else
			return _userlevel_analysis.getSetDefinition().findDefinitionIndex(metric);
	}

	private Sample getPeakSample()
	{
		// A null find leaves _peak null, so the search runs again on the next call.
		if(_peak == null)
		{
			if(_userlevel_analysis == null)
				_peak = _page.findSampleByMetricMaximum(getMetricIndex(_analysis_metric));
			else
			{
				_peak = _userlevel_analysis.findSampleByMetricMaximum(getMetricIndex(_analysis_metric));
				if(_peak == null)
					_peak = _page.findSampleByMetricMaximum(getMetricIndex(_analysis_metric));
			}
		}
		return _peak;
	}

	public PageAnalysisFacade getPage()
	{
		return _page;
	}

	public ProfileEntryAnalysisFacade getTestcase()
	{
		return _testcase;
	}

	public Object getMetric(MetricDefinition m)
	{
		Sample s = getPeakSample();
		// With no peak sample, the error is printed and null is returned rather than throwing.
		if(s == null)
		{
			System.err.println("getPeakSample() is null");
			return null;
		}
		return s.getMetric(getMetricIndex(m));
	}

	private ProfileEntryAnalysisFacade _testcase;

	private PageAnalysisFacade _page;

	private UserLevelMetricSetAnalysisFacade _userlevel_analysis;

	private MetricDefinition _analysis_metric;

	private Sample _peak;
};
