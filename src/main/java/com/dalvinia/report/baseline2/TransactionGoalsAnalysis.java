/*
 * Builds goal analyses for an HTTP test case, one per page, each holding a four-column table of
 * that page's transactions: URL title, duration, size and the description of any failed duration
 * goal. createAnalysis is the only way to construct them; the private constructor defines the
 * columns, fills the set and hands both to setData. Alongside the table, each analysis counts how
 * many pages of the whole test case have no failing transaction, and formatGoalSummaryDescriptor
 * turns such counts into a percent string.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Analyses a composite transaction/page goals ..
 */
public class TransactionGoalsAnalysis extends MetricSetAnalysisFacade
{
    /**
     * Walks page indexes from 0 to getCompositeSize()-1, so a test case with no pages yields an
     * empty list.
     */
    public static List<TransactionGoalsAnalysis> createAnalysis(HTTPTestCase testcase)
    {
        List<TransactionGoalsAnalysis> analyses = new ArrayList<TransactionGoalsAnalysis>();
        int num_pages = testcase.getCompositeSize();
        for(int i =0; i < num_pages; i++)
        {
            WebPage page = testcase.getPage(i);
            TransactionGoalsAnalysis analysis = new TransactionGoalsAnalysis(testcase, page);
            analyses.add(analysis);
        }
        return analyses;
    }
    
    private TransactionGoalsAnalysis(HTTPTestCase testacse, WebPage page)
    {
        _testcase = testacse;
        _page = page;
        _txn_set_def = new MetricSetDefinition(0);  
        _txn_set_def.addDefinition(getTransactionNameDefinition());
        _txn_set_def.addDefinition(getDurationDefinition());
        _txn_set_def.addDefinition(getSizeDefinition());
        _txn_set_def.addDefinition(getGoalsFailedDefinition());
        // createTxnAnalysisSet has to run before setData because it is what assigns _txn_set,
        // which stays unset until then.
        createTxnAnalysisSet();
        setData(_txn_set_def, _txn_set);
    }

    public String getTitle()
    {
        return _testcase.getTitle(_page);
    }
    
    public HTTPTestCase getTestcase()
    {
        return _testcase;
    }
    
    public MetricSetDefinition getTestcasePagesGoalAnalysisDefinition()
    {
        return _txn_set_def;
    }
    
    public IMetricSet getTestcasePagesGoalAnalysisSet()
    {
        return _txn_set;
    }
    
    private void createTxnAnalysisSet()
    {
        // create a transaction analysis set ..
        _txn_set = new MetricSet(_txn_set_def);
        // Only the table rows come from _page. The failure count below scans every page of the
        // test case, so every analysis of one test case ends up with the same _pages_passed.
        int pages_failed = 0;
        for(int i =0; i < _page.getCompositeSize(); i++)
        {
            HttpTransaction txn = _page.getTransaction(i);
            ISample sample = new Sample(_txn_set_def.getNumberDefinitions());
            sample.setMetric(0, _testcase.getTitle(txn));
            sample.setMetric(1, txn.getMetrics().getDuration());
            sample.setMetric(2, txn.getMetrics().getSize());
            String goals_failed_description = buildTransactionGoalFailureDescription(_testcase, txn);
            sample.setMetric(3, goals_failed_description);
 
            _txn_set.addSample(sample);
        }    
        // count each page of the test case with at least one failed transaction once ..
        for(int p = 0; p < _testcase.getCompositeSize(); p++)
        {
            WebPage page = _testcase.getPage(p);
            for(int t = 0; t < page.getCompositeSize(); t++)
            {
                // A non-null description means the transaction's goal failed. The break stops at
                // the first such transaction, so a page is counted at most once.
                if (buildTransactionGoalFailureDescription(_testcase, page.getTransaction(t)) != null)
                {
                    pages_failed++;
                    break;
                }
            }
        }
        // set the pages passed for later use ..
        _pages_passed = _testcase.getCompositeSize() - pages_failed;
    }
    
    /**
     * Returns the goal's description only when the test case assigns a real duration goal to the
     * transaction and evaluating that goal yields a failure. A NoTransactionDurationGoal or a
     * passing evaluation both return null, and the page count treats null as passed.
     */
    private static String buildTransactionGoalFailureDescription(HTTPTestCase testcase, HttpTransaction txn)
    {
        TransactionDurationGoal goal = testcase.getTransactionDurationGoal(txn);
        if (!(goal instanceof NoTransactionDurationGoal))
        {
            // see if the goal is exceeded
            PerformanceGoalFailure failure = goal.evaluate(txn);
            if (failure != null)
            {
                return goal.getDescription();
            }
        }
        // no failure
        return null;
    }
    
    public static String formatGoalSummaryDescriptor(int passed, int total)
    {
        // Example: passed 3 and total 4 give the fraction 0.75 to the percent formatter, followed
        // by " (3 of 4)" with "of" localized. The float cast keeps the division from truncating to
        // 0. With a total of 0 the division yields NaN or Infinity rather than throwing.
        return NumberUtil.formatFractionAsPercent(passed/(float)total)+ " ("+passed+" "+TextFactory.getText("of")+" "+total+")";
    } 
  
    private MetricDefinition getTransactionNameDefinition()
    {
        return new CustomMetricDefinition("txnname", TextFactory.getText("URL"), null, null, false, MetricRenderer.DEFAULT);
    }

    private MetricDefinition getDurationDefinition()
    {
        return new CustomMetricDefinition("duration", TextFactory.getText("Duration"), null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS);
    }

    private MetricDefinition getSizeDefinition()
    {
        return new CustomMetricDefinition("size", TextFactory.getText("Size"), null, null, true, BytesRenderer.INSTANCE);
    }

    private MetricDefinition getGoalsFailedDefinition()
    {
        return new CustomMetricDefinition("goals", TextFactory.getText("Baseline.goals.failed_title"), null, null, true, MetricRenderer.DEFAULT);
    }
    
    /**
     * Counts the pages of the whole test case, not the transactions of this analysis's page, so it
     * is the total that getNumberPagesPassed is measured against.
     */
    public int getNumberPages()
    {
        return _testcase.getCompositeSize();
    }
    
    public int getNumberPagesPassed()
    {
        return _pages_passed;
    }
    
    private HTTPTestCase _testcase;
    private WebPage _page;
   
    private MetricSetDefinition _txn_set_def = null;
    private IMetricSet _txn_set;

    private int _pages_passed;
}
