package com.dalvinia.datamodel.metrics.loadtest.analysis.goals;

import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts goals in three groups (test, page, transaction) and tallies each goal once in every
 * user-level summary, so each summary's passed + failed + not-evaluated equals getNumberGoals().
 */
public class PerformanceGoalSummary
{
    public PerformanceGoalSummary(LoadtestAnalysisFacade analysis)
    {
        List<UserLevel> analysisUserLevels = analysis.getAnalysisUserLevels();
        
        // create a user-level index overview
        _userlevel_summaries = new ArrayList<PerformanceGoalUserLevelSummary>();
        // One summary per analysis user level, kept in the order the analysis returns them; with
        // no user levels, goals are still counted but no results are kept.
        for (UserLevel ul : analysisUserLevels) {
            PerformanceGoalUserLevelSummary s = new PerformanceGoalUserLevelSummary(ul);
            _userlevel_summaries.add(s);
        }
        
        // add the test-level goal (not on a page or transaction)
        if (analysis.getResult().getParentProfile().getFailureRateGoal() != null) {
            // The test-level failure-rate goal is read from the load test's own performance goal
            // metric set rather than from any page or transaction.
            MetricSetDefinition pga_metricset_definition = analysis.getPerformanceGoalMetricSetDefinition();
            MetricSet           pga_metricset            = analysis.getPerformanceGoalMetricSet();
            for (PerformanceGoalUserLevelSummary ulsummary : _userlevel_summaries) {
                ulsummary.analyze(analysis, pga_metricset_definition, pga_metricset);
            }
            // There is at most one test-level goal, so this count is only ever 0 or 1.
            ++_tests;
        }
        
        List<ProfileEntryAnalysisFacade> profentries = analysis.getProfileEntries();
        for (ProfileEntryAnalysisFacade pef : profentries) {
            List<PageAnalysisFacade> profpagefacades = pef.getPages();
            for (PageAnalysisFacade pcfacade : profpagefacades) {
                // add all page Goals
                PageDurationGoal pgoal = pef.getProfileEntry().getTestcase().getPageDurationGoal(pcfacade.getPage());
                // Pages without a duration goal are neither analyzed nor counted, but their
                // transactions are still checked below.
                if (!(pgoal instanceof NoPageDurationGoal)) {
                    for (PerformanceGoalUserLevelSummary ulsummary : _userlevel_summaries) {
                        ulsummary.analyze(pcfacade, pcfacade.getPerformanceGoalMetricSetDefinition(), pcfacade.getPerformanceGoalMetricSet());
                    }
                    ++_pages;
                }
                // now add all Transaction Goals one-by-one
                List<TransactionAnalysisFacade> pctxfs = pcfacade.getTransactions();
                for (TransactionAnalysisFacade txfacade : pctxfs) {
                    // Each transaction is checked against its own goal, whether or not its page
                    // has one.
                    TransactionDurationGoal tgoal = pef.getProfileEntry().getTestcase().getTransactionDurationGoal(txfacade.getTransaction());
                    if (!(tgoal instanceof NoTransactionDurationGoal)) {
                        for (PerformanceGoalUserLevelSummary ulsummary : _userlevel_summaries) {
                            ulsummary.analyze(txfacade, txfacade.getPerformanceGoalMetricSetDefinition(), txfacade.getPerformanceGoalMetricSet());
                        }
                        ++_transactions;
                    }
                }
            } // for each page
        } // for each profile entry

    } // constructor


    /**
     * For example, a failure-rate goal plus 3 page goals plus 5 transaction goals gives 1 + 3 + 5
     * = 9.
     */
    public int getNumberGoals() { return _pages + _transactions + _tests; }
    
    public int getNumberTestGoals()         { return _tests; }
    public int getNumberPageGoals()         { return _pages; }
    public int getNumberTransactionGoals()  { return _transactions; }

    /**
     * The live list is returned, not a copy.
     */
    public List<PerformanceGoalUserLevelSummary> getUserlevelSummaries()         { return _userlevel_summaries; }
    
    private int _pages;
    private int _transactions;
    private int _tests;
    private List<PerformanceGoalUserLevelSummary> _userlevel_summaries;
}
