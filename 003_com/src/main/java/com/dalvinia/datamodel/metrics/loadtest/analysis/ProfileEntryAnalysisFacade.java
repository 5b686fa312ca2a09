/*
 * Gives the analysis view of one load profile entry. Page facades are built once from the entry's
 * page definitions, each paired with its metric set from the map and given its position. Peak
 * users and total repeats are maxima over the entry's summary samples, cached both as numbers and
 * as rendered text. The performance-goal data merges the goal sets of every page and of each
 * page's goal-enabled transactions into one set under a definition built from the testcase's
 * default page duration goal.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.util.ArrayList;
import java.util.List;

public class ProfileEntryAnalysisFacade extends MetricSetAnalysisFacade
{
	public ProfileEntryAnalysisFacade(
		ProfileEntryMetricSetDefinition profile_entry,
		MetricSet summary_set,
		int number,
		MetricSetMap metric_set_map,
		LoadtestAnalysisFacade TODO_remove)
	{
		super(profile_entry, summary_set);
		_number = number;
		// The shown number is one-based: number 0 with entry name "Login" gives "Login (1)".
		_name = profile_entry.getName() + " (" + (number + 1) + ")";
		_metric_sets = metric_set_map;
		_entry_def = profile_entry;
		_test_analysis = TODO_remove;
	}

	public List<PageAnalysisFacade> getPages()
	{
		// The list is built once and the same instance is returned afterwards.
		if(_pages == null)
		{
			ArrayList<PageAnalysisFacade> pages = new ArrayList<PageAnalysisFacade>();
			int i = 0;
			// Pages are numbered from 0 in the order the entry definition lists them.
			for(PageMetricSetDefinition page : _entry_def.getPageMetricDefinitions())
			{
				PageAnalysisFacade analysis = new PageAnalysisFacade(
					page,
					_metric_sets.getSet(page.getSetId()),
					_entry_def.getProfileEntry().getTestcase(),
					i++,
					_test_analysis,
					this);
				pages.add(analysis);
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
		return WpiChartFactory.getDefaultColorHtmlCode(_number);
	}

	public int getNumber()
	{
		return _number;
	}

	public String getPeakUsers()
	{
		// getPeakUsersValue fills both cached fields, so after the first call the string is reused
		// as it is.
		if(_peak_users == null)
			_peak_users = MetricRenderer.DEFAULT.render(getPeakUsersValue(), PlainContext.INSTANCE);

		return _peak_users;
	}

	public long getPeakUsersValue()
	{
		// The rendered string doubles as the "already computed" flag, so the initial -1 is never
		// returned once a value has been computed.
		if(_peak_users == null)
		{
			Number nl = computeMetricMaximum(PredefinedMetricDefinition.USERS);
			_peak_users_value = nl.longValue();
			_peak_users = MetricRenderer.DEFAULT.render(nl, PlainContext.INSTANCE);
		}
		return _peak_users_value;
	}

	public String getTotalRepeats()
	{
		if(_total_repeats == null)
			_total_repeats = MetricRenderer.DEFAULT.render(getTotalRepeatsValue(), PlainContext.INSTANCE);
		return _total_repeats;
	}

	public long getTotalRepeatsValue()
	{
		if(_total_repeats == null)
		{
			Number nl;
			// TOTAL_COMPLETIONS is preferred whenever the summary set defines it; otherwise the
			// maximum of TOTAL_REPEATS is used.
			if(_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS) >= 0)
				nl = computeMetricMaximum(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
			else
				nl = computeMetricMaximum(PredefinedMetricDefinition.TOTAL_REPEATS);
			_total_repeats_value = nl.longValue();
			_total_repeats = MetricRenderer.DEFAULT.render(nl, PlainContext.INSTANCE);
		}
		return _total_repeats_value;
	}

	public LoadProfileEntry getProfileEntry()
	{
		return _entry_def.getProfileEntry();
	}

	public MetricSet getPerformanceGoalMetricSet()
	{
		// Each getter checks only its own field, but initPerformanceGoalMetrics sets both, so
		// whichever is called first builds both.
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
		// The merged definition is built from the analysis methods for the testcase's default page
		// duration goal, before any page data is collected.
		_perfgoal_definition = PerformanceAnalysisMetricSetFactory.createMetricSetDefinition(
			_test_analysis.getPageAnalysisMethods(
			_entry_def.getProfileEntry().getTestcase().getDefaultPageDurationGoal()));

		// The two lists grow in step, so the definition at each index describes the set at the
		// same index when they are merged.
		ArrayList<MetricSetDefinition> definitions = new ArrayList<MetricSetDefinition>();
		ArrayList<MetricSet> sets = new ArrayList<MetricSet>();
		for(PageAnalysisFacade page : this.getPages())
		{
			definitions.add(page.getPerformanceGoalMetricSetDefinition());
			sets.add(page.getPerformanceGoalMetricSet());
			for(TransactionAnalysisFacade text : page.getTransactions())
			{
				// Transactions without performance-goal analysis enabled add nothing, while every
				// page always adds its pair.
				if(text.isPerformanceGoalAnalysisEnabled())
				{
					definitions.add(text.getPerformanceGoalMetricSetDefinition());
					sets.add(text.getPerformanceGoalMetricSet());
				}
			}
		}
		_perfgoal_metric_set =
			PerformanceAnalysisMetricSetFactory.mergePerformanceAnalysis(
				_perfgoal_definition,
				definitions,
				sets);
	}

	private List<PageAnalysisFacade> _pages;

	private String _name;

	private int _number;

	private MetricSetMap _metric_sets;

	private ProfileEntryMetricSetDefinition _entry_def;

	private TestcasePagesAnalysisFacade _page_summary;

	private LoadtestAnalysisFacade _test_analysis;

	private MetricSetDefinition _perfgoal_definition = null;

	private MetricSet _perfgoal_metric_set = null;

	private String _total_repeats = null;

	/**
	 * Starts at -1; _total_repeats, not this value, shows whether it has been computed.
	 */
	private long _total_repeats_value = -1;

	private String _peak_users = null;

	private long _peak_users_value = -1;
};
