/*
 * Summarizes page-goal results across every testcase of a load profile. The constructor first
 * builds one PageGoalsAnalysis per profile entry, then a two-column table with the testcase name
 * and that testcase's passed summary. Page and passed counts are summed over all testcases into an
 * overall summary that is kept in the footer and returned by getGoalSummary.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;

import java.util.ArrayList;
import java.util.List;

public class ProfileGoalsAnalysis extends MetricSetAnalysisFacade
{
	public ProfileGoalsAnalysis(LoadProfile profile)
	{
		_profile = profile;

		_page_models = new ArrayList<PageGoalsAnalysis>();
		// Each PageGoalsAnalysis computes its counts in its own constructor, so they are ready
		// before createTestcaseGoalAnalysisSet reads them.
		for (LoadProfileEntry entry : _profile.getEntries())
		{
			_page_models.add(new PageGoalsAnalysis(entry.getTestcase()));
		}

		_testcase_set_def = new MetricSetDefinition(0);
		_testcase_set_def.addDefinition(getTestcaseNameDefinition());
		_testcase_set_def.addDefinition(getGoalsPassedDefinition());

		createTestcaseGoalAnalysisSet();

		setData(_testcase_set_def, _testcase_set);
	}

	public MetricSetDefinition getTestcaseGoalAnalysisDefinition()
	{
		return _testcase_set_def;
	}

	private void createTestcaseGoalAnalysisSet()
	{
		_testcase_set = new MetricSet(_testcase_set_def);

		// Totals are taken over pages, not testcases: for example, 3 of 4 and 5 of 6 passed
		// combine into 8 of 10.
		int num_pages_passed = 0;
		int num_pages = 0;
		for (PageGoalsAnalysis model : _page_models)
		{
			Sample testcase_summary = new Sample(_testcase_set_def.getNumberDefinitions());
			testcase_summary.setMetric(0, model.getTestcase().getName());
			testcase_summary.setMetric(1, model.getGoalsPassedSummary());
			_testcase_set.addSample(testcase_summary);

			num_pages += model.getNumberPages();
			num_pages_passed += model.getNumberPagesPassed();

		}

		_footers = new String[2];
		_footers[0] = TextFactory.getText("Total");
		_footers[1] =  PageGoalsAnalysis.formatGoalSummaryDescriptor(num_pages_passed, num_pages);
	}

	/**
	 * Returns the overall footer text, which the constructor always sets, so it is available as
	 * soon as the object is built.
	 */
	public String getGoalSummary()
	{
		return _footers[1];
	}
	
	public MetricSet getTestcaseGoalAnalysisSet()
	{
		return _testcase_set;
	}

	public List<PageGoalsAnalysis> getTestcasePagesGoalAnalysis()
	{
		return _page_models;
	}

	private MetricDefinition getTestcaseNameDefinition()
	{
		return new CustomMetricDefinition("testcasename", TextFactory.getText("Testcase"), null, null, false, MetricRenderer.DEFAULT);
	}

	private MetricDefinition getGoalsPassedDefinition()
	{
		return new CustomMetricDefinition("goals", TextFactory.getText("Baseline.goals.passed_title"), null, null, true, MetricRenderer.DEFAULT);
	}

	private LoadProfile _profile = null;

	private MetricSetDefinition _testcase_set_def = null;
	private MetricSet _testcase_set;
	private List<PageGoalsAnalysis> _page_models;
	private String[] _footers;
}
