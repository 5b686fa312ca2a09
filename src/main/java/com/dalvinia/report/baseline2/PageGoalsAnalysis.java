/*
 * Evaluates performance goals for each page of one HTTP testcase and exposes the results as a
 * four-column metric set of page title, duration, size and failure description. The constructor
 * defines the columns, then createPageAnalysisSet walks the pages and counts a page as failed when
 * it gets a failure description. It also records the passed-page count and a percentage summary. A
 * page's description comes from its page duration goal if that goal fails, otherwise from the
 * number of failed transaction goals. ProfileGoalsAnalysis reads the counts and summary to total
 * the whole profile.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoalFailure;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.net.http.HttpTransaction;

public class PageGoalsAnalysis extends MetricSetAnalysisFacade
{
    public PageGoalsAnalysis(HTTPTestCase testacse)
    {
        _testcase = testacse;
        _page_set_def = new MetricSetDefinition(0);
        _page_set_def.addDefinition(getPageNameDefinition());
        _page_set_def.addDefinition(getDurationDefinition());
        _page_set_def.addDefinition(getSizeDefinition());
        _page_set_def.addDefinition(getGoalsFailedDefinition());

        // Must run after the four definitions are added, since each sample is sized from
        // _page_set_def.
        createPageAnalysisSet();
        setData(_page_set_def,_page_set);
    }

    public HTTPTestCase getTestcase()
    { return _testcase; }
    public MetricSetDefinition getTestcasePagesGoalAnalysisDefinition()
    { return _page_set_def; }
    public IMetricSet getTestcasePagesGoalAnalysisSet()
    { return _page_set; }

    private void createPageAnalysisSet()
    {
        _page_set = new MetricSet(_page_set_def);
        int pages_failed = 0;
        for (int i = 0; i < _testcase.getCompositeSize(); i++)
        {
            WebPage page = _testcase.getPage(i);
            ISample sample = new Sample(_page_set_def.getNumberDefinitions());
            sample.setMetric(0,_testcase.getTitle(page));
            sample.setMetric(1,page.getDuration());
            sample.setMetric(2,page.getTotalSize());
            String goals_failed_description = buildPageGoalFailureDescription(_testcase,page);
            sample.setMetric(3,goals_failed_description);
            _page_set.addSample(sample);
            // A page counts as failed exactly when a description is returned; null means neither
            // its page goal nor any transaction goal failed.
            if (goals_failed_description != null) { pages_failed++; }
        }
        // Example: 10 pages with 3 failed gives 7 passed.
        _pages_passed = _testcase.getCompositeSize() - pages_failed;
        String goals_failed_summary;
        // With no failures the footer shows a fixed localized text instead of a zero-percent
        // failure summary.
        if (pages_failed == 0) {
            goals_failed_summary = TextFactory.getText("No_goals_failed");
        } else {
            goals_failed_summary = formatGoalSummaryDescriptor(pages_failed,_testcase.getCompositeSize());
        }
        _goals_passed_summary = formatGoalSummaryDescriptor(_pages_passed,_testcase.getCompositeSize());
        // One footer entry per column: only the first and last carry text, and the middle two are
        // HTML non-breaking spaces.
        _footers = new String[4];
        _footers[0] = TextFactory.getText("Total");
        _footers[1] = "&nbsp;";
        _footers[2] = "&nbsp;";
        _footers[3] = goals_failed_summary;
    }

    public String getGoalsPassedSummary()
    {
        return _goals_passed_summary;
    }

    private static String buildPageGoalFailureDescription(HTTPTestCase testcase, WebPage page)
    {
        // A NoPageDurationGoal marks a page without a goal and is skipped; a failing page goal
        // takes precedence, so its transaction goals are then not checked.
        PageDurationGoal goal = testcase.getPageDurationGoal(page);
        if (! (goal instanceof NoPageDurationGoal)) {
            PerformanceGoalFailure failure = goal.evaluate(page);
            // A non-null failure means the goal was missed; the goal's own description is
            // returned, not anything taken from the failure.
            if (failure != null) { return goal.getDescription(); }
        }
        return buildTransactionGoalFailureDescription(testcase,page);
    }

    private static String buildTransactionGoalFailureDescription(HTTPTestCase testcase, WebPage page)
    {
        int num_txns = page.getCompositeSize();
        int failed = 0;
        // Counts failed transaction goals, skipping transactions whose goal is a
        // NoTransactionDurationGoal.
        for (int i = 0; i < num_txns; i++)
        {
            HttpTransaction txn = page.getTransaction(i);
            TransactionDurationGoal goal = testcase.getTransactionDurationGoal(txn);
            if (! (goal instanceof NoTransactionDurationGoal) ) {
                PerformanceGoalFailure failure = goal.evaluate(txn);
                if (failure != null) { failed++; }
            }
        }
        // Null, not an empty string, signals that nothing failed; the caller's failed-page count
        // relies on that.
        if (failed  == 0) { return null; }
        return TextFactory.getText("N_transaction_goals_failed",new Object[] { failed });
    }

    public static String formatGoalSummaryDescriptor(int passed, int total)
    {
        // Example: passed 7, total 10 gives 0.7f to formatFractionAsPercent, followed by "(7 of
        // 10)" with a localized "of". The float cast keeps integer division from truncating the
        // fraction to 0.
        return NumberUtil.formatFractionAsPercent(((float) passed) / total)+" ("+passed+" "+TextFactory.getText("of")+" "+total+")";
    }

    private MetricDefinition getPageNameDefinition()
    { return new CustomMetricDefinition("pagename",TextFactory.getText("Page"),null,null,false, MetricRenderer.DEFAULT); }
    private MetricDefinition getDurationDefinition()
    { return new CustomMetricDefinition("duration",TextFactory.getText("Duration"),null,null,true, DurationRenderer.INSTANCE_SHORT_MILLIS); }
    private MetricDefinition getSizeDefinition()
    { return new CustomMetricDefinition("size",TextFactory.getText("Size"),null,null,true, BytesRenderer.INSTANCE); }
    private MetricDefinition getGoalsFailedDefinition()
    { return new CustomMetricDefinition("goals",TextFactory.getText("Baseline.goals.failed_title"),null,null,true, MetricRenderer.DEFAULT); }

    private HTTPTestCase    _testcase;
    private MetricSetDefinition _page_set_def = null;
    private IMetricSet          _page_set;
    private String              _goals_passed_summary;
    private String[]    _footers;
    private int _pages_passed;

    /**
     * Counted from the testcase on each call, while the passed count is fixed when the set is
     * built.
     */
    public int getNumberPages()
    { return _testcase.getCompositeSize(); }
    public int getNumberPagesPassed()
    { return _pages_passed; }
}
