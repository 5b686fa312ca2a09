package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.ColorDotRenderer;
import com.dalvinia.report.builder.ReportSectionLinkMetric;
import com.dalvinia.report.builder.ReportSectionLinkRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class provides a metric set analysis tool for the web pages in a testcase result
 * based on a particular metric.  The top 20 web pages for that metric in the run are
 * found and stored in the list.
 * 
 * 
 */

public class PeakPageAnalysisFacade extends MetricSetAnalysisFacade
{
	/**
	 * Construct a new peak web page analysis object
	 * 
	 * @param test_analysis   link to the parent analyzer object for this test
	 * @param analysis_metric the metric to be evaluated when locating the top web pages
	 * @param analyze_by_users true if the analysis should be based on concurrent user levels, false if the analysis should be based on absolute metric values
	 */
	
	public PeakPageAnalysisFacade(LoadtestAnalysisFacade test_analysis, MetricDefinition analysis_metric, boolean analyze_by_users)
	{
		_test_analysis   = test_analysis;
		_analysis_metric = analysis_metric;
		_by_users        = analyze_by_users;
		
		initProfileEntryAndPageData();
	}
	
	/**
	 * Returns the load test analysis this object is associated with
	 */
	
	public LoadtestAnalysisFacade getTestAnalysis()
	{
		return _test_analysis;
	}
	
	/**
	 * Initialize links to the profile entry and web page objects and create the
	 * default export data set
	 */
	
	private void initProfileEntryAndPageData()
	{
		// Items are ordered by the item's own comparison. Items that compare equal are all kept,
		// in the order they were added.
		List<PeakPageAnalysisItem> pages = new ArrayList<PeakPageAnalysisItem>();
		
		int entry_index = 0;
		for ( ProfileEntryAnalysisFacade entry : _test_analysis.getProfileEntries() )
		{
			int page_index = 0;
			for ( PageStepAnalysisFacade page : entry.getPages() )
			{
				PeakPageAnalysisItem key;
				if ( _by_users )
				{
					// In user-level mode each item ranks against the page's user-level analysis.
					// Otherwise it gets null and ranks by absolute metric values.
					key = new PeakPageAnalysisItem(page, entry_index, page_index, entry, _analysis_metric, page.getUserlevelAnalysis());
				}
				else
				{
					key = new PeakPageAnalysisItem(page, entry_index, page_index, entry, _analysis_metric, null);
				}
				
				pages.add(key);
				++ page_index;
			}
			
			++ entry_index;
		}
		
		Collections.sort(pages, null);
		int count = 0;
		// Capacity matches MAX_PAGES.
		_pages = new ArrayList<PeakPageAnalysisItem>(20);
		IMetricSet set = new MetricSet(getSetDefinition());
		// Samples are added in rank order, not time order, so ordering checks are turned off.
		set.setSampleOrderingEnforced(false);
		
		for ( PeakPageAnalysisItem item: pages )
		{
			// The pre-increment stops after MAX_PAGES items. Numbers are zero-based: the first
			// item gets 0.
			if ( ++ count > MAX_PAGES ) break;
			item.setNumber(count - 1);
			_pages.add(item);
			
			// Column indexes below must follow the order in getSetDefinition: color, testcase,
			// page, analysis metric, elapsed time, total users, baseline duration.
			ISample sample = new Sample(getSetDefinition().getNumberDefinitions());
			sample.setMetric(0, item.getColor());
			sample.setMetric(1, new ReportSectionLinkMetric(item.getTestcase(), item.getTestcase().getName()));
			sample.setMetric(2, new ReportSectionLinkMetric(item.getPage(), item.getPage().getName()));
			sample.setMetric(3, item.getMetric(_analysis_metric));
			
			// An item without a peak sample has no ELAPSED_TIME, so it gets no user count either.
			Long time = (Long) item.getMetric(PredefinedMetricDefinition.ELAPSED_TIME);
			sample.setMetric(4, time);
			sample.setMetric(5, time == null ? null : _test_analysis.getUsersAtTime(time.longValue()));
			sample.setMetric(6, item.getPage().getBaselineDurationValue());
			
			set.addSample(sample);
		}
		
		setData(this.getSetDefinition(), set);
	}
	
	/**
	 * Returns the metric which is being analyzed
	 */
	
	public MetricDefinition getAnalysisMetric()
	{
		return _analysis_metric;
	}
	
	/**
	 * Returns a list of the top web pages sorted based on the user requested metric setting
	 */
	
	public List<PeakPageAnalysisItem> getPageList()
	{
		return _pages;
	}
	
	/**
	 * Returns the number of pages found by the analysis
	 */
	
	public int getNumberPages()
	{
		return _pages.size();
	}
	
	@Override
	public MetricSetDefinition getSetDefinition()
	{
		// A new definition is built on every call, so callers get separate but identically ordered
		// instances.
		MetricSetDefinition set_def = new MetricSetDefinition(0);
		set_def.addDefinition(new CustomMetricDefinition("pagecolor", "", TextFactory.getText("The_page_chart_color"), null, false, new ColorDotRenderer()));
		set_def.addDefinition(getTestcaseMetricDef());
		set_def.addDefinition(getPageMetricDef());
		set_def.addDefinition(_analysis_metric);
		set_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		set_def.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
		set_def.addDefinition(getBaseDurationMetricDef());
		
		return set_def;
	}
	
	private CustomMetricDefinition getBaseDurationMetricDef()
	{
		return new CustomMetricDefinition("basedur", TextFactory.getText("Base_Dur"), TextFactory.getText("PeakPageDurationSection.baseline_tip"),  null, false, PredefinedMetricDefinition.AVG_DUR.getRenderer());
	}
	
	private CustomMetricDefinition getPageMetricDef()
	{
		return new CustomMetricDefinition("page", TextFactory.getText("Page_Name"), TextFactory.getText("The_web_page_name"), null, false, ReportSectionLinkRenderer.INSTANCE);
	}
	
	private CustomMetricDefinition getTestcaseMetricDef()
	{
		return new CustomMetricDefinition("testcase", TextFactory.getText("Testcase"), TextFactory.getText("The_testcase_name"), null, false, ReportSectionLinkRenderer.INSTANCE);
	}
	
	public String[] getMetricTitles()
	{
		if ( _export_names == null )
		{
			// Cached on first call. The color column is left out, matching the six columns of
			// getExportMetrics.
			_export_names = new String[]{ TextFactory.getText("Testcase"), TextFactory.getText("Page_Name"), _analysis_metric.getName(), PredefinedMetricDefinition.ELAPSED_TIME.getName(), PredefinedMetricDefinition.TOTAL_USERS.getName(), TextFactory.getText("Base_Dur") };
		}
		
		return _export_names;
	}
	
	public MetricDefinition[] getExportMetrics()
	{
		// Same order as getMetricTitles, without the color column.
		return new MetricDefinition[]{ getTestcaseMetricDef(), getPageMetricDef(), _analysis_metric, PredefinedMetricDefinition.ELAPSED_TIME, PredefinedMetricDefinition.TOTAL_USERS, getBaseDurationMetricDef() };
	}
	
	private LoadtestAnalysisFacade _test_analysis;
	private MetricDefinition _analysis_metric;
	private List<PeakPageAnalysisItem> _pages;
	private String[] _export_names;
	private boolean _by_users = false;
	
	/**
	 * The cap applied to the ranked page list.
	 */
	private static final int MAX_PAGES = 20;
}
