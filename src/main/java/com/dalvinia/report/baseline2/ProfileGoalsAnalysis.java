/*
 * Summarizes performance goals across a load profile. The constructor builds one PageGoalsAnalysis
 * per profile entry whose testcase is an HTTPTestCase. It then builds a two-column metric set with
 * one row per such testcase, holding its name and pages-passed summary, and hands that set to the
 * MetricSetAnalysisFacade base. Page counts from all these testcases are summed into a
 * profile-wide summary, kept as the second footer. GoalsSection uses both the table model and the
 * per-testcase analyses.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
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
        for (LoadProfileEntry entry : _profile.getEntries())
        {
            // Entries with any other testcase type are left out of the goals analysis, and so out
            // of both the table and the totals.
            if (entry.getITestcase() instanceof HTTPTestCase)
            {
                _page_models.add(new PageGoalsAnalysis((HTTPTestCase) entry.getITestcase()) );
            }
        }
        _testcase_set_def = new MetricSetDefinition(0);
        _testcase_set_def.addDefinition(getTestcaseNameDefinition());
        _testcase_set_def.addDefinition(getGoalsPassedDefinition());

        // _page_models must be filled before this call, since the rows are built from it.
        createTestcaseGoalAnalysisSet();
        setData(_testcase_set_def,_testcase_set);
    }

    public MetricSetDefinition getTestcaseGoalAnalysisDefinition()
    { return _testcase_set_def; }

    private void createTestcaseGoalAnalysisSet()
    {
        _testcase_set = new MetricSet(_testcase_set_def);
        int total_pages_passed = 0;
        int total_pages = 0;
        for (PageGoalsAnalysis testcase_analysis : _page_models)
        {
            ISample sample = new Sample(_testcase_set_def.getNumberDefinitions());
            sample.setMetric(0,testcase_analysis.getTestcase().getName());
            sample.setMetric(1,testcase_analysis.getGoalsPassedSummary());
            _testcase_set.addSample(sample);
            // Totals sum pages, not testcases. Example: testcases with 4 of 5 and 1 of 5 pages
            // passed give 5 of 10, not an average of the per-testcase percentages.
            total_pages += testcase_analysis.getNumberPages();
            total_pages_passed += testcase_analysis.getNumberPagesPassed();
        }
        _footers = new String[2];
        _footers[0] = TextFactory.getText("Total");
        _footers[1] = PageGoalsAnalysis.formatGoalSummaryDescriptor(total_pages_passed,total_pages);
    }

    /**
     * Returns the profile-wide page summary computed in createTestcaseGoalAnalysisSet and stored
     * as the second footer.
     */
    public String getGoalSummary() {
        return _footers[1];
    }

    public IMetricSet getTestcaseGoalAnalysisSet()
    { return _testcase_set; }

    public List<PageGoalsAnalysis> getTestcasePagesGoalAnalysis()
    { return _page_models; }

    private MetricDefinition getTestcaseNameDefinition()
    { return new CustomMetricDefinition("testcasename",TextFactory.getText("Testcase"),null,null,false, MetricRenderer.DEFAULT); }
    private MetricDefinition getGoalsPassedDefinition()
    { return new CustomMetricDefinition("goals",TextFactory.getText("Baseline.goals.passed_title"),null,null,true, MetricRenderer.DEFAULT); }

    private LoadProfile _profile;
    private MetricSetDefinition _testcase_set_def = null;
    private IMetricSet _testcase_set;
    private List<PageGoalsAnalysis> _page_models;
    private String[]    _footers;
}
