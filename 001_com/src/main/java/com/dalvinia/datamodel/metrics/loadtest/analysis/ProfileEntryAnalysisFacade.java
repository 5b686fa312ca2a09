/*
 * Wraps one load profile entry's metric set for analysis reports. It builds per-page and per-step
 * facades, a page summary, peak user and total repeat figures, and a merged performance goal
 * metric set. Child facades receive this object and the shared test analysis, so they can reach
 * back to the entry and the test. Each result is computed on first request and cached in a field.
 * The display name and chart color both come from the entry's zero-based number.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.StepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.util.ArrayList;
import java.util.List;

public class ProfileEntryAnalysisFacade extends MetricSetAnalysisFacade
{
	public ProfileEntryAnalysisFacade(ProfileEntryMetricSetDefinition set_def, IMetricSet set, int number, MetricSetMap metric_sets, LoadtestAnalysisFacade test_analysis)
	{
		super(set_def, set);
		_number = number; 
		// The number is zero-based but the name shows it one-based, so a definition named Checkout
		// with number 2 becomes "Checkout (3)".
		_name = set_def.getName() + " (" + (number + 1) + ")";
		_metric_sets = metric_sets;
		_entry_def = set_def;
		_test_analysis = test_analysis;
	}
	
	public List<PageStepAnalysisFacade> getPages()
	{
		// The list is built once and cached, so later calls return the same list of facades.
		if(_pages == null)
		{
			ArrayList<PageStepAnalysisFacade> pages = new ArrayList<PageStepAnalysisFacade>();
			// One index counts pages and steps together in definition order, so a step that
			// follows two pages gets index 2.
			int index = 0;
			for(PageStepMetricSetDefinition page : _entry_def.getPageStepMetricDefinitions())
			{
				// Page definitions are paired with the entry's testcase cast to HTTPTestCase.
				// Every other definition is treated as a step, with the testcase cast to
				// SteppedTestcase. The testcase type therefore has to match the kind of
				// definitions the entry holds.
				if(page instanceof PageMetricSetDefinition)
					pages.add(new PageAnalysisFacade((PageMetricSetDefinition) page, _metric_sets.getSet(page.getSetId()), (HTTPTestCase) _entry_def.getProfileEntry().getITestcase(), index++, _test_analysis, this));
				else
					pages.add(new StepAnalysisFacade((StepMetricSetDefinition) page, _metric_sets.getSet(page.getSetId()), (SteppedTestcase) _entry_def.getProfileEntry().getITestcase(), index++, _test_analysis, this));
			}
			_pages = pages;
		}
		return _pages;
	}
	
	public TestcasePagesAnalysisFacade getPageSummary()
	{
		if(_page_summary == null)
			_page_summary = new TestcasePagesAnalysisFacade(this);
		return _page_summary;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public String getColor()
	{
		// The color is chosen by entry number, so the same entry gets the same default color
		// wherever this is called.
		return WpiChartFactory.getDefaultColorHtmlCode(_number);
	}

	public int getNumber()
	{
		return _number;
	}
	
	public String getPeakUsers()
	{
		// Calling getPeakUsersValue fills both caches, so the assignment here only stores the same
		// rendered text again.
		if(_peak_users == null)
			_peak_users = MetricRenderer.DEFAULT.render(getPeakUsersValue(), PlainContext.INSTANCE);
		
		return _peak_users;
	}
	
	public long getPeakUsersValue()
	{
		// The rendered string doubles as the computed flag for both caches; the numeric field
		// holds -1 until the maximum of USERS is first taken.
		if(_peak_users== null)
		{
			Number users = computeMetricMaximum(PredefinedMetricDefinition.USERS);
			_peak_users_value = users.longValue();
			_peak_users = MetricRenderer.DEFAULT.render(users, PlainContext.INSTANCE);
		}
		
		return _peak_users_value;
	}
	
	public String getTotalRepeats()
	{
		if(_total_repeats == null)
		{
			_total_repeats = MetricRenderer.DEFAULT.render(getTotalRepeatsValue(), PlainContext.INSTANCE);
		}
		return _total_repeats;
	}
	
	public long getTotalRepeatsValue()
	{
		if(_total_repeats == null)
		{
			Number repeats;
			
			// Total completions is used when the entry's definition contains that metric;
			// otherwise the maximum of total repeats is used.
			if(_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS) >= 0)
				repeats = computeMetricMaximum(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
			else
				repeats = computeMetricMaximum(PredefinedMetricDefinition.TOTAL_REPEATS);
				
			_total_repeats_value = repeats.longValue();
			_total_repeats = MetricRenderer.DEFAULT.render(repeats, PlainContext.INSTANCE);
		}
		
		return _total_repeats_value;
	}
	
	public LoadProfileEntry getProfileEntry()
	{
		return _entry_def.getProfileEntry(); 
	}

	public IMetricSet getPerformanceGoalMetricSet()
	{
		// The set and its definition are filled together by initPerformanceGoalMetrics, so calling
		// either getter first produces both.
		if(_perfgoal_metric_set == null)
			initPerformanceGoalMetrics();
		return _perfgoal_metric_set;
	}

	public MetricSetDefinition getPerformanceGoalMetricSetDefinition()
	{
		if(_perfgoal_definition == null)
			initPerformanceGoalMetrics();
		return _perfgoal_definition;
	}

	private void initPerformanceGoalMetrics()
	{
		// The analysis methods are requested with the testcase's default duration goal as input,
		// and the same methods shape the merged definition.
		List<PerformanceAnalyzer> methods = _test_analysis.getPageAnalysisMethods(_entry_def.getProfileEntry().getITestcase().getDefaultDurationGoal());
		_perfgoal_definition = PerformanceAnalysisMetricSetFactory.createMetricSetDefinition(methods);
		ArrayList<MetricSetDefinition> goal_setdefs = new ArrayList<MetricSetDefinition>();
		ArrayList<IMetricSet> goal_sets = new ArrayList<IMetricSet>();
		// This goes through getPages, so it builds the page facades if they have not been built
		// yet.
		for(PageStepAnalysisFacade page : getPages())
		{
			goal_setdefs.add(page.getPerformanceGoalMetricSetDefinition());
			goal_sets.add(page.getPerformanceGoalMetricSet());

			// Only page facades contribute transactions, and only those with performance goal
			// analysis enabled; steps contribute their own goal set alone.
			if(page instanceof PageAnalysisFacade)
				for(TransactionAnalysisFacade txn : ((PageAnalysisFacade)page).getTransactions())
					if(txn.isPerformanceGoalAnalysisEnabled())
					{
						goal_setdefs.add(txn.getPerformanceGoalMetricSetDefinition());
						goal_sets.add(txn.getPerformanceGoalMetricSet());
					}
		}
		
		// The definition list and the set list are filled in matching order, and the two are
		// merged into one set under the definition built above.
		_perfgoal_metric_set = PerformanceAnalysisMetricSetFactory.mergePerformanceAnalysis(_perfgoal_definition, goal_setdefs, goal_sets);
	}

	public LoadtestAnalysisFacade getTestAnalysis()
	{
		return _test_analysis;
	}

	public ProfileEntryMetricSetDefinition getEntryDefinition()
	{
		return _entry_def; 
	}
	
	
	private ProfileEntryMetricSetDefinition _entry_def;
	private MetricSetMap _metric_sets;
	private int _number;
	private String _name;
	private TestcasePagesAnalysisFacade _page_summary;
	private List<PageStepAnalysisFacade> _pages;
	private MetricSetDefinition _perfgoal_definition = null;
	private IMetricSet _perfgoal_metric_set = null;
	private String _total_repeats = null;
	private long _total_repeats_value = -1;
	private String _peak_users = null;
	private long _peak_users_value = -1;
	private LoadtestAnalysisFacade _test_analysis;
}
