/*
 * Builds a per-page goal table for one HTTP testcase, and counts how many pages passed. The
 * constructor defines four columns and then fills one row per page with its title, duration, total
 * size and a goal-failure text. A page fails when its own duration goal fails, or, when that goal
 * is absent or met, when any of its transaction goals fails. The failure count feeds the pass
 * count, a passed-summary string and the footer row, which ProfileGoalsAnalysis reads later
 * through getGoalsPassedSummary and getNumberPagesPassed.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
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

public class PageGoalsAnalysis extends MetricSetAnalysisFacade
{
	public PageGoalsAnalysis(HTTPTestCase testcase)
	{
		_testcase = testcase;

		// The order of these four definitions gives the column indexes 0 to 3 that
		// createPageAnalysisSet writes.
		_page_set_def = new MetricSetDefinition(0);

		_page_set_def.addDefinition(getPageNameDefinition());
		_page_set_def.addDefinition(getDurationDefinition());
		_page_set_def.addDefinition(getSizeDefinition());
		_page_set_def.addDefinition(getGoalsFailedDefinition());


		// Must run before setData, because it is what assigns _page_set and the summary fields.
		createPageAnalysisSet();

		setData(_page_set_def, _page_set);

	}

	public HTTPTestCase getTestcase()
	{
		return _testcase;
	}

	public MetricSetDefinition getTestcasePagesGoalAnalysisDefinition()
	{
		return _page_set_def;
	}
	
	public MetricSet getTestcasePagesGoalAnalysisSet()
	{
		return _page_set;
	}

	private void createPageAnalysisSet()
	{
		_page_set = new MetricSet(_page_set_def);

		int num_pages_failed = 0;
		for (int i=0; i<_testcase.getCompositeSize(); i++)
		{
			WebPage page = _testcase.getPage(i);

			Sample page_analysis = new Sample(_page_set_def.getNumberDefinitions());

			page_analysis.setMetric(0, _testcase.getTitle(page));
			page_analysis.setMetric(1, page.getDuration());
			page_analysis.setMetric(2, page.getTotalSize());

			// A null result means the page met its goals; any non-null text both fills column 3
			// and counts the page as failed.
			String description = buildPageGoalFailureDescription(_testcase, page);
			page_analysis.setMetric(3, description);
			_page_set.addSample(page_analysis);
			if (description != null) num_pages_failed += 1;

		}

		// For example, 4 pages with 1 failure gives 3 passed.
		_pages_passed = _testcase.getCompositeSize() - num_pages_failed;

		String pages_failed_description = null;
		if (num_pages_failed == 0)
		{
			pages_failed_description = TextFactory.getText("No_goals_failed");
		}
		else
		{
			// The failure footer uses the failed count, e.g. 1 of 4, while the summary below uses
			// the passed count, e.g. 3 of 4.
			pages_failed_description = formatGoalSummaryDescriptor(num_pages_failed, _testcase.getCompositeSize());
		}

		_goals_passed_summary = formatGoalSummaryDescriptor(_pages_passed, _testcase.getCompositeSize());

		// The footer row has one cell per column; only the first and last carry text, and the
		// middle two hold an HTML non-breaking space.
		_footers = new String[4];
		_footers[0] = TextFactory.getText("Total");
		_footers[1] = "&nbsp;";
		_footers[2] = "&nbsp;";
		_footers[3] = pages_failed_description;
	}

	public String getGoalsPassedSummary()
	{
		return _goals_passed_summary;
	}
	
	/**
	 * The page duration goal takes precedence: transaction goals are checked only when the page
	 * has no duration goal or evaluate() returns null, which the code treats as the goal being
	 * met. When the page goal fails, its own description is returned.
	 */
	private static String buildPageGoalFailureDescription(HTTPTestCase testcase, WebPage page)
	{
		PageDurationGoal goal = testcase.getPageDurationGoal(page);
		if (goal instanceof NoPageDurationGoal || goal.evaluate(page) == null)
		{
			return buildTransactionGoalFailureDescription(testcase, page);
		}

		String description = goal.getDescription();
		
		return description;
	}
	
	/**
	 * Counts the transactions on the page whose duration goal exists and fails. It returns null
	 * when none fail, and otherwise a localized message built with the count, e.g. 2 failed
	 * transactions.
	 */
	private static String buildTransactionGoalFailureDescription(HTTPTestCase testcase, WebPage page)
	{
		int num_transactions_failed = 0;
		int num_transactions = page.getCompositeSize();
		for (int i=0; i<num_transactions; i++)
		{
			HttpTransaction txn = page.getTransaction(i);
			TransactionDurationGoal goal = testcase.getTransactionDurationGoal(txn);
			if (goal instanceof NoTransactionDurationGoal || goal.evaluate(txn) == null)
			{
				continue;
			}
			num_transactions_failed += 1;
		}
		if (num_transactions_failed == 0) return null;

		String description = TextFactory.getText("N_transaction_goals_failed", Integer.valueOf(num_transactions_failed));
		
		return description;
	}
	
	/**
	 * For 3 of 4 pages passed, 0.75 is formatted by NumberUtil as a percent and followed by " (3
	 * of 4)", with the word "of" localized. The cast to float keeps the division from being
	 * truncated to an integer.
	 */
	public static String formatGoalSummaryDescriptor(int num_pages_passed, int num_pages)
	{
		return NumberUtil.formatFractionAsPercent(num_pages_passed / (float)num_pages) + " (" +
			num_pages_passed + " " + TextFactory.getText("of") + " " + num_pages + ")";
	}

	private MetricDefinition getPageNameDefinition()
	{
		return new CustomMetricDefinition("pagename", TextFactory.getText("Page"), null, null, false, MetricRenderer.DEFAULT);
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
	 * Reads the live page count from the testcase instead of a stored value.
	 */
	public int getNumberPages()
	{
		return _testcase.getCompositeSize();
	}

	public int getNumberPagesPassed()
	{
		return _pages_passed;
	}
	

	private HTTPTestCase _testcase = null;
	private List<TransactionGoalsAnalysis> _txn_goals_analysis;

	private MetricSetDefinition _page_set_def = null;
	private MetricSet _page_set;
    private String _goals_passed_summary;
	private String[] _footers;
	private int _pages_passed;
}
