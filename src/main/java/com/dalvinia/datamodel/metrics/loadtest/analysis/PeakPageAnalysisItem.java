/*
 * Pairs a page or step with the sample in which a chosen analysis metric peaks, so that a list of
 * pages can be sorted by that peak, highest first. When a user-level facade is given, the peak is
 * looked up there first and otherwise in the page's own samples. The sample is cached after the
 * first lookup. The number set after construction picks the chart color.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;

public class PeakPageAnalysisItem implements Comparable
{
	public PeakPageAnalysisItem(PageStepAnalysisFacade page, int entry_index, int page_index, ProfileEntryAnalysisFacade testcase,
		MetricDefinition analysis_metric, UserLevelMetricSetAnalysisFacade userlevel_analysis)
	{
		_testcase = testcase;
		_page = page;
		_entry_index = entry_index;
		_page_index = page_index;
		_analysis_metric = analysis_metric;
		_userlevel_analysis = userlevel_analysis;
	}
	
	public String getColor()
	{
		return WpiChartFactory.getDefaultColorHtmlCode(_number);
	}

	public void setNumber(int number)
	{
		_number = number; 
	}
	
	/**
	 * Sorts by peak metric value in descending order. Items with no peak sample, or no value for
	 * the metric, sort after those that have one. For example, peaks of 500 and 200 return -1 for
	 * the 500 item, so it comes first.
	 */
	public int compareTo(Object o)
	{
		if(!(o instanceof PeakPageAnalysisItem))
			throw new IllegalArgumentException("PeakPageAnalysisItem can only be compared to itself");
		
		PeakPageAnalysisItem other = (PeakPageAnalysisItem) o;
		// The index is looked up in this item's definition and is used to read both samples.
		int _metric_index = getMetricIndex(_analysis_metric);
		ISample this_sample = getPeakSample();
		if(this_sample == null)
			return other.getPeakSample() == null ? 0 : 1;
		ISample other_sample = other.getPeakSample();
		if(other_sample == null)
			return -1;
		
		Comparable this_metric = null;  
		
		Object this_raw_metric = this_sample.getMetric(_metric_index);
		if(this_raw_metric != null)
			this_metric = ((Number) this_raw_metric).longValue();
		if(this_metric == null)
			return other_sample.getMetric(_metric_index) == null ? 0 : 1;
		Object other_metric = other_sample.getMetric(_metric_index);
		if(other_metric != null)
			other_metric = ((Number) other_metric).longValue();
		if(other_metric == null)
			return -1;

		// Negating the Long comparison turns ascending order into descending.
		return -1 * this_metric.compareTo(other_metric);
	}
	
	private int getMetricIndex(MetricDefinition metric_def)
	{
		// Without a user-level facade the page's own definition gives the index; otherwise the
		// user-level definition does.
		if(_userlevel_analysis == null)
			return _page.getSetDefinition().findDefinitionIndex(metric_def);
		else
		{
			return _userlevel_analysis.getSetDefinition().findDefinitionIndex(metric_def);
		}
	}
	
	private ISample getPeakSample()
	{
		if(_peak == null)
		{
			if(_userlevel_analysis == null)
				_peak =  _page.findSampleByMetricMaximum(getMetricIndex(_analysis_metric));
			else
			{
				_peak =  _userlevel_analysis.findSampleByMetricMaximum(getMetricIndex(_analysis_metric));
				// If the user-level search finds no sample, the page's own samples are searched
				// instead.
				if(_peak == null)
					// couldn't find a metric - probably because there was no sample data available at user counts > 0
					_peak = _page.findSampleByMetricMaximum(getMetricIndex(_analysis_metric));
			}
		}
		return _peak;
	}
	
	public PageStepAnalysisFacade getPage()
	{
		return _page; 
	}

	public ProfileEntryAnalysisFacade getTestcase()
	{
		return _testcase; 
	}
	
	public Object getMetric(MetricDefinition metric_def)
	{
		ISample s = getPeakSample();
		if(s == null)
		{
			System.err.println("getPeakSample() is null");
			return null;
		}
		// The requested metric is read from the same peak sample, so all values reported for an
		// item come from one sample.
		return s.getMetric(getMetricIndex(metric_def));
	}
	
	public int _number = 0;
	public int _entry_index;
	public int _page_index;
	private ProfileEntryAnalysisFacade _testcase;
	private PageStepAnalysisFacade _page;
	private UserLevelMetricSetAnalysisFacade _userlevel_analysis;
	private MetricDefinition _analysis_metric;
	private ISample _peak;
}
