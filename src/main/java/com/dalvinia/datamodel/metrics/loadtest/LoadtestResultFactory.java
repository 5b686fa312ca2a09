/*
 * Builds the tree of metric set definitions for a load test from a load profile and the collection
 * settings. The tree holds a test summary set with one set per profile entry, and under each entry
 * either page sets with transaction sets for HTTP test cases or step sets for browser test cases.
 * Each builder adds predefined metrics in a fixed order and turns groups on or off with the
 * bandwidth-only, standard deviation, detailed page duration and per-transaction switches. Each
 * nested set takes its ID from the result definition's getNextSetID as it is created.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

public class LoadtestResultFactory
{
	/**
	 * Returns a new result definition whose summary set holds the test-wide metrics and one entry
	 * set for each profile entry, in profile order.
	 */
	public static LoadtestResultDefinition createLoadtestResultDefinition(LoadProfile profile, MetricCollectionConfiguration collection_config)
	{
		LoadtestResultDefinition result_def = new LoadtestResultDefinition();
		boolean can_metrics_enabled = false;
		for (LoadProfileEntry profile_entry : profile.getEntries())
		{
			// The |= keeps the flag true once any entry qualifies, e.g. entries giving false,
			// true, false leave it true.
			can_metrics_enabled |= isCANEnabled(profile, profile_entry);
		}
		
		TestSummaryMetricDefinition test_def = result_def.getTestSummaryDefinition();
		test_def.setName(TextFactory.getText("Test_Summary"));
		
		// Add loadtest metrics.
		test_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		test_def.addDefinition(PredefinedMetricDefinition.HITS);
		test_def.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
		test_def.addDefinition(PredefinedMetricDefinition.HITS_SEC);
        test_def.addDefinition(PredefinedMetricDefinition.PAGES_SUCCEEDED);
        test_def.addDefinition(PredefinedMetricDefinition.PAGES_FAILED);
        test_def.addDefinition(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
        
        // Cases per minute is dropped when only bandwidth metrics are collected.
        if (!collection_config.isBandwidthMetricsOnly())
        {
        	test_def.addDefinition(PredefinedMetricDefinition.CASES_PER_MIN);
        }
         
        // Add bandwidth metrics. Browser metrics take priority over HTTP.
        boolean has_http_testcases = false;
        boolean has_browser_testcases = false;
        for (LoadProfileEntry entry : profile.getEntries())
        {
            if (entry.getITestcase() instanceof HTTPTestCase)
                has_http_testcases = true;
            if (entry.getITestcase() instanceof BrowserTestcase)
                has_browser_testcases = true;
        }
        // A mixed profile sets both flags but gets only the browser engine byte rates. An
        // HTTP-only profile gets the bandwidth out/in pair, and a profile with neither kind gets
        // no bandwidth metric.
        if (has_browser_testcases)
        {
            test_def.addDefinition(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC);
            test_def.addDefinition(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC);
        }
        else if (has_http_testcases)
        {
            test_def.addDefinition(PredefinedMetricDefinition.BANDWIDTH_OUT);
            test_def.addDefinition(PredefinedMetricDefinition.BANDWIDTH_IN);
        }
        
        test_def.addDefinition(PredefinedMetricDefinition.MIN_PAGE_DUR);
        test_def.addDefinition(PredefinedMetricDefinition.AVG_PAGE_DUR);
        test_def.addDefinition(PredefinedMetricDefinition.MAX_PAGE_DUR);
        // The standard deviation switch adds one metric right after the duration trio, so metric
        // positions shift when it is on.
        if (collection_config.isStandardDeviationMetricsEnabled())
        	test_def.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION);
        
        test_def.addDefinition(PredefinedMetricDefinition.PAGES_PER_SEC);
        test_def.addDefinition(PredefinedMetricDefinition.PAGES_COMPLETED);
        
        test_def.addDefinition(PredefinedMetricDefinition.TOTAL_PAGES_COMPLETED);
        test_def.addDefinition(PredefinedMetricDefinition.ERROR_LIST);
		
		// Add page and error metrics.
		
		test_def.addDefinition(PredefinedMetricDefinition.BUSY_PAGE_USERS);
        test_def.addDefinition(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME);
		test_def.addDefinition(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
        test_def.addDefinition(PredefinedMetricDefinition.TOTAL_ERRORS);
		test_def.addDefinition(PredefinedMetricDefinition.ERRORS);
        test_def.addDefinition(PredefinedMetricDefinition.ERROR_RATE);
		test_def.addDefinition(PredefinedMetricDefinition.TRANSACTIONS_ABANDONED);
		// Uses the flag computed over all entries at the start; transaction sets check CAN again
		// for their own entry.
		if (can_metrics_enabled)
		{
			test_def.addDefinition(PredefinedMetricDefinition.CAN_ATTEMPTS);
			test_def.addDefinition(PredefinedMetricDefinition.AVG_CAN_DUR);
		}

		// Each call takes IDs for the entry and all its children before the next entry starts, so
		// IDs are handed out depth-first.
		for (LoadProfileEntry profile_entry : profile.getEntries())
			test_def.getProfileEntryDefinitions().add(createTestcaseDataDefinition(profile, profile_entry, result_def, collection_config));
		
		return result_def;
	}
	
	private static ProfileEntryMetricSetDefinition createTestcaseDataDefinition(LoadProfile profile, LoadProfileEntry profile_entry, LoadtestResultDefinition result_def, MetricCollectionConfiguration collection_config)
	{
		// The entry's set ID is taken before any page, step or transaction set is built beneath
		// it.
		ProfileEntryMetricSetDefinition testcase_def = new ProfileEntryMetricSetDefinition(result_def.getNextSetID(), profile_entry);
		testcase_def.setName(profile_entry.getName());
		testcase_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		testcase_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
		// Elapsed time and completion counts are always kept; success, failure and failure rate
		// only outside bandwidth-only mode.
		if (!collection_config.isBandwidthMetricsOnly())
		{
			testcase_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			testcase_def.addDefinition(PredefinedMetricDefinition.FAILURES);
			testcase_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
		}
		testcase_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);

		// USERS through resource wait time form one group dropped in bandwidth-only mode, with
		// standard deviation gated again inside it.
		if (!collection_config.isBandwidthMetricsOnly())
		{
			testcase_def.addDefinition(PredefinedMetricDefinition.USERS);
			testcase_def.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
			testcase_def.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
			testcase_def.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
			testcase_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
			testcase_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
			testcase_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);
			if (collection_config.isStandardDeviationMetricsEnabled())
	        	testcase_def.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
			testcase_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			testcase_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
		}
		
		ITestcase testcase = profile_entry.getITestcase();
		if (testcase instanceof BrowserTestcase)
		{	
			// Only a stepped browser test case takes the real-step path; other browser test cases
			// fall back to generated step names.
			if (testcase instanceof SteppedTestcase)
            {
				SteppedTestcase stepped_testcase = (SteppedTestcase)testcase;
				// Walks every descendant of the root step, but only steps with metrics enabled get
				// a set; the Step is passed and the name left null.
				for (Step step : Steps.getAllDescendants(stepped_testcase.toStep()))
				{
					if (step.isMetricsEnabled())
						testcase_def.getPageStepMetricDefinitions().add(createStepDataDefinition(result_def, collection_config, step, null));
				}
            }
            else
            {
    			// create metrics for step data.
    			BrowserTestcase browser_testcase = (BrowserTestcase)testcase;
    			for (int i = 0; i < browser_testcase.getNumberStats(); ++i)
    			{
    				// Names are zero-based, so getNumberStats of 3 yields Step 0, Step 1 and Step
    				// 2, each with a null Step.
    				String step_name = "Step " + i;
    				testcase_def.getPageStepMetricDefinitions().add(createStepDataDefinition(result_def, collection_config, null, step_name));
    			}
            }
		}
		else
		{
			// create metrics for page data.
			HTTPTestCase http_testcase = (HTTPTestCase)testcase;
			for (int i = 0; i < http_testcase.getNumberPages(); ++i)
			{				
				// Children at indices below getNumberPages are cast to WebPage, giving one page
				// set per page in order.
				WebPage page = (WebPage)http_testcase.childAt(i);
				testcase_def.getPageStepMetricDefinitions().add(createPageDataDefinition(profile, profile_entry, page, result_def, collection_config));
			}
		}
		
		return testcase_def;
	}
	
	/**
	 * Builds one page set named by the test case's title for that page, then one transaction set
	 * per transaction on the page.
	 */
	private static PageMetricSetDefinition createPageDataDefinition(LoadProfile profile, LoadProfileEntry profile_entry, WebPage page, LoadtestResultDefinition result_def, MetricCollectionConfiguration collection_config)
	{
		HTTPTestCase testcase = (HTTPTestCase)profile_entry.getITestcase();
		PageMetricSetDefinition page_def = new PageMetricSetDefinition(result_def.getNextSetID(), page);
		page_def.setName(testcase.getTitle(page));
		page_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		page_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
		page_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		if (!collection_config.isBandwidthMetricsOnly())
		{
			page_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			page_def.addDefinition(PredefinedMetricDefinition.FAILURES);
			page_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
			page_def.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
			page_def.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
			page_def.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
			page_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
			page_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
			page_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);
			if (collection_config.isStandardDeviationMetricsEnabled())
	        	page_def.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
			page_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			page_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
		}
		// Detailed durations do not depend on bandwidth-only mode, so this metric can be added
		// even when the group above is dropped.
		if (collection_config.isDetailedPageDurationsEnabled())
			page_def.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
		
		// getCompositeSize bounds the loop and getTransaction(i) supplies each transaction in page
		// order.
		for (int i = 0; i < page.getCompositeSize(); ++i)
		{
			HttpTransaction txn = page.getTransaction(i);
			page_def.getTransactionDefinitions().add(createTransactionDataDefinition(profile, profile_entry, page, txn, result_def, collection_config));
		}
		
		return page_def;
	}
	
	/**
	 * Callers pass either a Step with a null name or a null Step with a generated name; no setName
	 * call is made on the step set here.
	 */
	private static StepMetricSetDefinition createStepDataDefinition(LoadtestResultDefinition result_def, MetricCollectionConfiguration collection_config, Step step, String step_name)
	{
		StepMetricSetDefinition step_def = new StepMetricSetDefinition(result_def.getNextSetID(), step, step_name);
		step_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		step_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
		step_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		// The same success, failure and duration group as a page set, without size or speed
		// metrics.
		if (!collection_config.isBandwidthMetricsOnly())
		{
			step_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			step_def.addDefinition(PredefinedMetricDefinition.FAILURES);
			step_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
			step_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
			step_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
			step_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);
			if (collection_config.isStandardDeviationMetricsEnabled())
	        	step_def.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
			step_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			step_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
		}
		// Detailed durations are kept in bandwidth-only mode, matching page sets.
		if (collection_config.isDetailedPageDurationsEnabled())
			step_def.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
		return step_def;
	}
	
	/**
	 * Browser test cases never get CAN metrics. An HTTP test case gets them when it has at least
	 * one identity or when the proxy calculator returns non-null credentials; e.g. zero identities
	 * and null credentials gives false.
	 */
	private static boolean isCANEnabled(LoadProfile profile, LoadProfileEntry profile_entry)
	{
		if (profile_entry.getITestcase() instanceof BrowserTestcase)
			return false;
		
		// Because && short-circuits, the proxy chain is only read when the identity count is zero
		// or less.
		if (((HTTPTestCase)profile_entry.getITestcase()).getNumberIdentities() <= 0 && profile.getProxyConfiguration().getStrategy().getProxyCalculator().getProxyCredentials() == null)
			return false;
		
		return true;
	}
	
	/**
	 * The named transaction set is created even when its metrics are off, and then holds no metric
	 * definitions.
	 */
	private static TransactionMetricSetDefinition createTransactionDataDefinition(LoadProfile profile, LoadProfileEntry profile_entry, WebPage page, HttpTransaction txn, LoadtestResultDefinition result_def, MetricCollectionConfiguration collection_config)
	{
		HTTPTestCase testcase = (HTTPTestCase)profile_entry.getITestcase();
		TransactionMetricSetDefinition txn_def = new TransactionMetricSetDefinition(result_def.getNextSetID(), txn);
		final String title = testcase.getTitle(txn);
		txn_def.setName(title);
		// Both must hold: the configuration's switch for this entry, page and transaction, and not
		// bandwidth-only mode.
		if (collection_config.isTransactionMetricsEnabled(profile_entry, page, txn) && !collection_config.isBandwidthMetricsOnly())
		{
			txn_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
			txn_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
			txn_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			txn_def.addDefinition(PredefinedMetricDefinition.FAILURES);
			txn_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
			txn_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
			txn_def.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
			txn_def.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
			txn_def.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
			txn_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
			txn_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
			txn_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);
			if (collection_config.isStandardDeviationMetricsEnabled())
	        	txn_def.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
			txn_def.addDefinition(PredefinedMetricDefinition.MIN_TTFB);
			txn_def.addDefinition(PredefinedMetricDefinition.AVG_TTFB);
			txn_def.addDefinition(PredefinedMetricDefinition.MAX_TTFB);
			// TTFB standard deviation uses the same switch as duration standard deviation.
			if (collection_config.isStandardDeviationMetricsEnabled())
				txn_def.addDefinition(PredefinedMetricDefinition.TTFB_STANDARD_DEVIATION);
			txn_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
			txn_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			// CAN is checked again for this entry, so only transactions of qualifying entries get
			// CAN metrics even when the summary has them.
			if (isCANEnabled(profile, profile_entry))
			{
				txn_def.addDefinition(PredefinedMetricDefinition.CAN_ATTEMPTS);
				txn_def.addDefinition(PredefinedMetricDefinition.AVG_CAN_DUR);
			}
		}
		return txn_def;
	}
}
