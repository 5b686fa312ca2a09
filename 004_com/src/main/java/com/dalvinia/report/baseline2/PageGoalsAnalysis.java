/*
 * Builds a four-column table with one row per page of an HTTP test case: the page title, its
 * duration, its total size and a description of any failed goal. The table is handed to the base
 * facade through setData. The constructor defines the columns, then createPageAnalysisSet fills
 * the rows and, along the way, counts passed pages and prepares the summary texts that the getters
 * return. A page fails when its own duration goal fails or, if that goal passes or is absent, when
 * any of its transactions misses its duration goal.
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

import java.util.List;

public class PageGoalsAnalysis  extends MetricSetAnalysisFacade{
	
	public PageGoalsAnalysis(HTTPTestCase testacse) {
		_testcase= testacse;
		// Columns are added in the order the samples index them: 0 name, 1 duration, 2 size, 3
		// failed goals. Reordering these calls would misalign every row.
		_page_set_def= new MetricSetDefinition(0);
		_page_set_def.addDefinition(getPageNameDefinition());
		_page_set_def.addDefinition(getDurationDefinition());
		_page_set_def.addDefinition(getSizeDefinition());
		_page_set_def.addDefinition(getGoalsFailedDefinition());

	    createPageAnalysisSet();
		
		// Called last, so the facade receives the definition together with an already filled set.
		setData(_page_set_def, _page_set);
	}
	
	public HTTPTestCase getTestcase() { return _testcase; }
	public MetricSetDefinition getTestcasePagesGoalAnalysisDefinition() { return _page_set_def; }
	public IMetricSet getTestcasePagesGoalAnalysisSet() { return _page_set; }
	private void createPageAnalysisSet()
	{
		_page_set= new MetricSet(_page_set_def);
		int pages_failed= 0;
		for  (int i= 0; i < _testcase.getCompositeSize(); i++) {
			WebPage page= _testcase.getPage(i);
			ISample sample= new Sample(_page_set_def.getNumberDefinitions());
			sample.setMetric(0, _testcase.getTitle(page));
			sample.setMetric(1, page.getDuration());
			sample.setMetric(2, page.getTotalSize());
			String	goals_failed_description= buildPageGoalFailureDescription(_testcase, page);
			sample.setMetric(3, goals_failed_description);
			_page_set.addSample(sample);
			// A null description is the only signal that a page passed, so both description
			// builders must return null when nothing failed.
			if  (goals_failed_description != null) pages_failed ++;
		}
		_pages_passed= _testcase.getCompositeSize() - pages_failed;
		String	goals_failed_summary;
		if (pages_failed == 0) {
			goals_failed_summary= TextFactory.getText("No_goals_failed");
		} else {
			goals_failed_summary= formatGoalSummaryDescriptor(pages_failed, _testcase.getCompositeSize());
		}
		// Uses the same total as the failed summary, so with 3 of 5 pages passing the fraction is
		// 0.6.
		_goals_passed_summary= formatGoalSummaryDescriptor(_pages_passed, _testcase.getCompositeSize());
		// One footer entry per column. The duration and size columns get "&nbsp;" so the HTML
		// cells render instead of collapsing.
		_footers= new String[4];
		_footers[0]= TextFactory.getText("Total");
		_footers[1]= "&nbsp;";
		_footers[2]= "&nbsp;";
		_footers[3]= goals_failed_summary;
	}
	public String	getGoalsPassedSummary() { return _goals_passed_summary;  }

	/**
	 * The page's own duration goal is checked first and its description is returned on failure.
	 * Transaction failures are therefore only reported for pages whose page goal passed or that
	 * have a NoPageDurationGoal.
	 */
	private static String buildPageGoalFailureDescription(HTTPTestCase testcase, WebPage page)
	{
		PageDurationGoal	goal= testcase.getPageDurationGoal(page);
		if (!(goal instanceof NoPageDurationGoal)) {
			PerformanceGoalFailure failure= goal.evaluate(page);
			if  (failure != null)
				return goal.getDescription();
		}
		return buildTransactionGoalFailureDescription(testcase, page);
	}
	/**
	 * Counts the transactions whose duration goal, other than a NoTransactionDurationGoal, returns
	 * a failure from evaluate. The count is formatted into the localized
	 * "N_transaction_goals_failed" text, or null is returned when it is zero.
	 */
	private static String buildTransactionGoalFailureDescription(HTTPTestCase testcase, WebPage page)
	{
        int num_txns= page.getCompositeSize();
        int failed= 0;
        for (int i= 0; i < num_txns; i++) {
        	HttpTransaction txn= (HttpTransaction) page.getTransaction(i);
        	TransactionDurationGoal	goal= testcase.getTransactionDurationGoal(txn);
        	if (!(goal instanceof NoTransactionDurationGoal)) {
        		PerformanceGoalFailure failure= goal.evaluate(txn);
        		if (failure != null)	failed ++;
        	}
        }
        if  (failed == 0)	return null;
        return	TextFactory.getText("N_transaction_goals_failed", new Object[] {Integer.valueOf(failed)});
    }
	/**
	 * Casting passed to float makes the division fractional, so 1 and 3 give about 0.333 rather
	 * than integer 0. When total is zero the fraction is NaN, or infinite if passed is nonzero,
	 * and the printed text then depends on NumberUtil.
	 */
	public static String formatGoalSummaryDescriptor(int passed, int total) {
		return	(NumberUtil.formatFractionAsPercent((float)(passed)/total) + " (" + passed + " " + 
				TextFactory.getText("of") + " " + total + ")");
	}
	
	private MetricDefinition getPageNameDefinition()
	{
		return new CustomMetricDefinition(METRIC_KEY, TextFactory.getText("Page"), 
				null, null, false, MetricRenderer.DEFAULT);
	}
	private static final String METRIC_KEY= "pagename";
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
	private	List<TransactionGoalsAnalysis>	_txn_goals_analysis;
	private MetricSetDefinition _page_set_def= null;
	private IMetricSet			_page_set;
	private String				_goals_passed_summary;
	private String[]			_footers;
	private	int 				_pages_passed;
}
