/*
 * Builds a per-transaction goal table for a single page of an HTTP testcase. createAnalysis
 * produces one instance for each page. Each row holds a transaction's title, duration, size and
 * the description of its failed duration goal, or null when that goal is absent or met. Each
 * instance also counts passed pages over the whole testcase, treating a page as failed when any of
 * its transactions fails.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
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

import java.util.ArrayList;
import java.util.List;

public class TransactionGoalsAnalysis extends MetricSetAnalysisFacade
{
	/**
	 * Creates one analysis per page index; a testcase with no pages gives an empty list.
	 */
	public static List<TransactionGoalsAnalysis> createAnalysis(HTTPTestCase testcase)
	{
		List<TransactionGoalsAnalysis> list = new ArrayList<TransactionGoalsAnalysis>();
		int size = testcase.getCompositeSize();
		for (int i = 0; i < size; i++)
		{
			WebPage page = testcase.getPage(i);
			list.add(new TransactionGoalsAnalysis(testcase, page));
		}
		return list;
	}

	/**
	 * Private, so instances come only from createAnalysis; the definitions must exist before
	 * createTxnAnalysisSet sizes the samples.
	 */
	private TransactionGoalsAnalysis(HTTPTestCase testcase, WebPage page)
	{
		_testcase = testcase;
		_page = page;
		_txn_set_def = new MetricSetDefinition(0);
		_txn_set_def.addDefinition(getTransactionNameDefinition());
		_txn_set_def.addDefinition(getDurationDefinition());
		_txn_set_def.addDefinition(getSizeDefinition());
		_txn_set_def.addDefinition(getGoalsFailedDefinition());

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

	public MetricSet getTestcasePagesGoalAnalysisSet()
	{
		return _txn_set;
	}

	private void createTxnAnalysisSet()
	{
		_txn_set = new MetricSet(_txn_set_def);

		// Rows cover only the transactions of _page, in index order.
		for (int i = 0; i < _page.getCompositeSize(); i++)
		{
			HttpTransaction txn = _page.getTransaction(i);
			Sample page_analysis = new Sample(_txn_set_def.getNumberDefinitions());
			page_analysis.setMetric(0, _testcase.getTitle(txn));
			page_analysis.setMetric(1, txn.getMetrics().getDuration());
			page_analysis.setMetric(2, txn.getMetrics().getSize());

			String description = buildTransactionGoalFailureDescription(_testcase, txn);
			page_analysis.setMetric(3, description);
			_txn_set.addSample(page_analysis);

		}
		// A page of the testcase fails once if any of its transactions fails its goal, so the
		// count matches getNumberPages().
		int num_pages_failed = 0;
		// The count scans every page of the testcase, not only _page, so all instances built from
		// the same testcase end up with the same _pages_passed.
		for (int p = 0; p < _testcase.getCompositeSize(); p++)
		{
			WebPage page = _testcase.getPage(p);
			for (int t = 0; t < page.getCompositeSize(); t++)
			{
				if (buildTransactionGoalFailureDescription(_testcase, page.getTransaction(t)) != null)
				{
					num_pages_failed += 1;
					break;
				}
			}
		}
		// For example, 5 pages where 2 have a failing transaction gives 3 passed.
		_pages_passed = _testcase.getCompositeSize() - num_pages_failed;
	}

	/**
	 * Unlike the page version, which reports a count, this returns the failing goal's own
	 * description. A null result from evaluate() is treated as the goal being met.
	 */
	private static String buildTransactionGoalFailureDescription(HTTPTestCase testcase, HttpTransaction txn)
	{
		TransactionDurationGoal goal = testcase.getTransactionDurationGoal(txn);
		if (goal instanceof NoTransactionDurationGoal || goal.evaluate(txn) == null)
		{
			return null;
		}
		String description = goal.getDescription();
		return description;
	}

	public static String formatGoalSummaryDescriptor(int num_pages_passed, int num_pages)
	{
		// Works the same way as PageGoalsAnalysis.formatGoalSummaryDescriptor: 3 and 4 give 0.75
		// as a percent followed by " (3 of 4)".
		return NumberUtil.formatFractionAsPercent(num_pages_passed / (float)num_pages) + " (" +
		num_pages_passed + " " + TextFactory.getText("of") + " " + num_pages + ")";
	}

	private MetricDefinition getTransactionNameDefinition()
	{
		// The column is labelled URL, but its values come from testcase.getTitle(txn).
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

	public int getNumberPages()
	{
		return _testcase.getCompositeSize();
	}

	public int getNumberPagesPassed()
	{
		return _pages_passed;
	}

	private HTTPTestCase _testcase = null;
	private WebPage _page = null;

	private MetricSetDefinition _txn_set_def = null;
	private MetricSet _txn_set;
	private int _pages_passed;

}
