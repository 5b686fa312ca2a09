/*
 * Counts a load test's performance goals and tallies, for each analysed user level, how many of
 * them passed, failed or were not evaluated. The constructor first creates one
 * PerformanceGoalUserLevelSummary per level. It then hands every summary the same items in the
 * same order: the test-level metric set when a failure-rate goal exists, then each counted page
 * and each counted transaction. All work happens in the constructor, and the getters only report
 * the counts it left.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.goals;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.List;

public class PerformanceGoalSummary {
    /**
     * Each analyze call raises exactly one of a summary's pass, fail and not-evaluated counters,
     * so every level summary ends with those three adding up to getNumberGoals.
     */
    public PerformanceGoalSummary(LoadtestAnalysisFacade test_analysis) {
        List<UserLevel> user_levels = test_analysis.getAnalysisUserLevels();
        _userlevel_summaries = new ArrayList<>();
        for (UserLevel level: user_levels)
            _userlevel_summaries.add(new PerformanceGoalUserLevelSummary(level));
        
        // The test-level goal only takes part when the parent profile has a failure-rate goal, and
        // since this runs once, _tests ends as 0 or 1.
        if (test_analysis.getResult().getParentProfile().getFailureRateGoal() != null) {
            MetricSetDefinition set_def = test_analysis.getPerformanceGoalMetricSetDefinition();
            IMetricSet metric_set = test_analysis.getPerformanceGoalMetricSet();
            
            for (PerformanceGoalUserLevelSummary userlevel_summary: _userlevel_summaries) {
                userlevel_summary.analyze(test_analysis, set_def, metric_set);
            }
            
            _tests++;
        }
        
        /*
         * process the pages and transactions for this test
         */
        for (ProfileEntryAnalysisFacade testcase_analysis: test_analysis.getProfileEntries()) {
            for (PageStepAnalysisFacade page_analysis: testcase_analysis.getPages()) {
                DurationGoal page_goal = testcase_analysis.getProfileEntry().getITestcase().getDurationGoal(page_analysis.getPerformanceGoalTarget());
                /*
                 * an ignored page is not included in the Goal Report, but its transactions still are
                 */
                if (!(page_goal instanceof NoPageDurationGoal)) {
                    for (PerformanceGoalUserLevelSummary userlevel_summary: _userlevel_summaries) {
                        MetricSetDefinition set_def = page_analysis.getPerformanceGoalMetricSetDefinition();
                        IMetricSet metric_set = page_analysis.getPerformanceGoalMetricSet();
                        userlevel_summary.analyze(page_analysis, set_def, metric_set);
                    }
                    
                    _pages++;
                }
                
                // Only PageAnalysisFacade pages carry transactions; other page-step kinds
                // contribute at most a page goal.
                if (page_analysis instanceof PageAnalysisFacade) {
                    for (TransactionAnalysisFacade txn_analysis: ((PageAnalysisFacade) page_analysis).getTransactions()) {
                        // The transaction goal is read through HTTPTestCase, so the entry's test
                        // case must be of that type whenever a page has transactions.
                        TransactionDurationGoal txn_goal = ((HTTPTestCase) testcase_analysis.getProfileEntry().getITestcase()).getTransactionDurationGoal(txn_analysis.getTransaction());
                        if (txn_goal instanceof NoTransactionDurationGoal)
                            /*
                             * transaction is ignored so is not included in the Goal Report
                             */
                            continue;
                        
                        for (PerformanceGoalUserLevelSummary userlevel_summary: _userlevel_summaries) {
                            MetricSetDefinition set_def = txn_analysis.getPerformanceGoalMetricSetDefinition();
                            IMetricSet metric_set = txn_analysis.getPerformanceGoalMetricSet();
                            userlevel_summary.analyze(txn_analysis, set_def, metric_set);
                        }
                        
                        // Counted once per transaction, not once per user level, so this total
                        // matches each level summary's per-item tally.
                        _transactions++;
                    }
                }
            }
        }
    }
    
    /**
     * For example, 1 test goal, 4 pages and 10 transactions give 15, which also equals passed plus
     * failed plus not evaluated in every level summary.
     */
    public int getNumberGoals() {
        return _pages + _transactions + _tests;
    }
    
    public int getNumberTestGoals() {
        return _tests;
    }
    
    public int getNumberPageGoals() {
        return _pages;
    }
    
    public int getNumberTransactionGoals() {
        return _transactions;
    }
    
    /**
     * Returns the field itself, ordered as getAnalysisUserLevels returned the levels.
     */
    public List<PerformanceGoalUserLevelSummary> getUserlevelSummaries() {
        return _userlevel_summaries;
    }
    
    private List<PerformanceGoalUserLevelSummary> _userlevel_summaries;
    private int _pages;
    private int _transactions;
    private int _tests;
}
