/*
 * Builds, for a single page of an HTTP test case, a four-column table with one row per
 * transaction: URL title, duration, size and the description of a failed transaction duration
 * goal. The constructor is private, so instances come from createAnalysis, one per page in page
 * order. Each constructor defines the columns, fills the rows in createTxnAnalysisSet and then
 * passes the definition and the set to the base facade through setData.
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

public class TransactionGoalsAnalysis  extends MetricSetAnalysisFacade{
	
	/**
	 * Returns an empty list for a test case with no pages. Every analysis in the list keeps a
	 * reference to the same test case.
	 */
	public static List<TransactionGoalsAnalysis> createAnalysis(HTTPTestCase testcase) {
		List<TransactionGoalsAnalysis> analyses= new ArrayList<TransactionGoalsAnalysis>();
		int num_pages= testcase.getCompositeSize();
		for (int i= 0; i < num_pages; i++) {
			WebPage page= testcase.getPage(i);
			TransactionGoalsAnalysis analysis= new TransactionGoalsAnalysis(testcase, page);
			analyses.add(analysis);
		}
		return analyses;
	}

	private TransactionGoalsAnalysis(HTTPTestCase testacse, WebPage page) {
		_testcase= testacse;
		_page= page;
		// Column order must match the sample indices used in createTxnAnalysisSet: 0 URL, 1
		// duration, 2 size, 3 failed goal.
		_txn_set_def= new MetricSetDefinition(0);
		_txn_set_def.addDefinition(getTransactionNameDefinition());
		_txn_set_def.addDefinition(getDurationDefinition());
		_txn_set_def.addDefinition(getSizeDefinition());
		_txn_set_def.addDefinition(getGoalsFailedDefinition());

	    createTxnAnalysisSet();
		
		setData(_txn_set_def, _txn_set);
	}
	
	public String getTitle() { return _testcase.getTitle(_page); }
	public HTTPTestCase getTestcase() { return _testcase; }
	public MetricSetDefinition getTestcasePagesGoalAnalysisDefinition() { return _txn_set_def; }
	public IMetricSet getTestcasePagesGoalAnalysisSet() { return _txn_set; }
	private void createTxnAnalysisSet()
	{
		_txn_set= new MetricSet(_txn_set_def);
		for  (int i= 0; i < _page.getCompositeSize(); i++) {
			HttpTransaction txn= (HttpTransaction) _page.getTransaction(i);
			ISample sample= new Sample(_txn_set_def.getNumberDefinitions());
			sample.setMetric(0, _testcase.getTitle(txn));
			// Duration and size come from the transaction's metrics object, whereas the page table
			// reads them directly from the page.
			sample.setMetric(1, txn.getMetrics().getDuration());
			sample.setMetric(2, txn.getMetrics().getSize());
			String	goals_failed_description= buildTransactionGoalFailureDescription(_testcase, txn);
			// Column 3 holds null when the transaction has no goal or meets it.
			sample.setMetric(3, goals_failed_description);
			_txn_set.addSample(sample);
		}
		// A page of the test case fails once if any of its transactions fails its goal.
		int pages_failed= 0;
		// Walks every page of the test case, not only _page, so each instance from createAnalysis
		// gets the same count. With 4 pages where only page 2 has failing transactions,
		// pages_failed ends at 1 and _pages_passed at 3.
		for  (int p= 0; p < _testcase.getCompositeSize(); p++) {
			WebPage page= _testcase.getPage(p);
			for  (int t= 0; t < page.getCompositeSize(); t++) {
				if  (buildTransactionGoalFailureDescription(_testcase, (HttpTransaction) page.getTransaction(t)) != null) {
					pages_failed ++;
					break;
				}
			}
		}
		_pages_passed= _testcase.getCompositeSize() - pages_failed;
	}

	/**
	 * Only the transaction duration goal is checked, and a NoTransactionDurationGoal counts as no
	 * goal. A non-null result from evaluate yields the goal's own description.
	 */
	private static String buildTransactionGoalFailureDescription(HTTPTestCase testcase, HttpTransaction txn)
	{
        	TransactionDurationGoal	goal= testcase.getTransactionDurationGoal(txn);
        	if (!(goal instanceof NoTransactionDurationGoal)) {
        		PerformanceGoalFailure failure= goal.evaluate(txn);
        		if (failure != null)
        			return	goal.getDescription();
        	}
        return	null;
    }
	/**
	 * Same computation as in PageGoalsAnalysis: 3 passed of a total of 4 gives the fraction 0.75,
	 * followed by " (3 of 4)" with "of" localized.
	 */
	public static String formatGoalSummaryDescriptor(int passed, int total) {
		return	(NumberUtil.formatFractionAsPercent((float)(passed)/total) + " (" + passed + " " + 
				TextFactory.getText("of") + " " + total + ")");
	}
	
	private MetricDefinition getTransactionNameDefinition()
	{
		return new CustomMetricDefinition(METRIC_KEY, TextFactory.getText("URL"), 
				null, null, false, MetricRenderer.DEFAULT);
	}
	private static final String METRIC_KEY= "txnname";
	private MetricDefinition getDurationDefinition()
	{
		return new CustomMetricDefinition(DURATION_KEY, TextFactory.getText("Duration"), 
				null, null, true, DurationRenderer.INSTANCE_SHORT_MILLIS);
	}
	private static final String DURATION_KEY= "duration";
	private MetricDefinition getSizeDefinition()
	{
		return new CustomMetricDefinition(SIZE_KEY, TextFactory.getText("Size"), 
				null, null, true, BytesRenderer.INSTANCE);
	}
	private static final String SIZE_KEY= "size";
	private MetricDefinition getGoalsFailedDefinition()
	{
		return new CustomMetricDefinition(GOAL_KEY, TextFactory.getText("Baseline.goals.failed_title"), 
				null, null, true, MetricRenderer.DEFAULT);
	}
	private static final String GOAL_KEY= "goals";

	public int getNumberPages() { return _testcase.getCompositeSize(); }
	public int getNumberPagesPassed() { return _pages_passed; }
	
	private	HTTPTestCase		_testcase;
	private	WebPage				_page;
	private MetricSetDefinition _txn_set_def= null;
	private IMetricSet			_txn_set;
	private	int 				_pages_passed;
}
