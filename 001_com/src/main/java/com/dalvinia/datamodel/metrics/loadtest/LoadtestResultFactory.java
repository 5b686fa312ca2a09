/*
 * Builds the tree of metric set definitions that a load test collects. The tree has one test
 * summary set, one set per load profile entry, one set per page or step under each entry, and one
 * set per HTTP transaction under each page. Each set takes its ID from result_def.getNextSetID()
 * as it is created, so IDs are requested in a depth-first walk of the profile, with parents before
 * their children. The MetricCollectionConfiguration turns groups of metrics on or off at every
 * level. Bandwidth-only mode drops most success, failure and duration metrics, and the standard
 * deviation and detailed duration flags add optional metrics.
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

/**
 * The <code>LoadtestResultFactory</code> is used to create the
 * <code>LoadtestResultDefinition</code> for an execution wrapper.
 */

public class LoadtestResultFactory {

	/**
	 * Creates a <code>LoadtestResultDefinition</code> for the specified <code>LoadProfile</code>.
	 *
	 * @param profile		the load profile to build its result definition from
	 * @param collection_config	the metric collection configuration for the execution wrapper that will collect metrics
	 * @return the loadtest's result definition
	 */
	public static LoadtestResultDefinition createLoadtestResultDefinition(LoadProfile profile, MetricCollectionConfiguration collection_config)
	{
		LoadtestResultDefinition result_def = new LoadtestResultDefinition();

		// CAN summary metrics are wanted if any single entry qualifies. The flags are ORed over
		// all entries, so an empty profile leaves this false.
		boolean can_metrics_enabled = false;
		for (LoadProfileEntry profile_entry : profile.getEntries()) {
			can_metrics_enabled |= isCANEnabled(profile,profile_entry);
		}

		// Create the name and elapsed time metrics for the test summary
		TestSummaryMetricDefinition test_def = result_def.getTestSummaryDefinition();
		test_def.setName(TextFactory.getText("Test_Summary"));

		test_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		
		test_def.addDefinition(PredefinedMetricDefinition.HITS);
		test_def.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
		test_def.addDefinition(PredefinedMetricDefinition.HITS_SEC);
		test_def.addDefinition(PredefinedMetricDefinition.PAGES_SUCCEEDED);
		test_def.addDefinition(PredefinedMetricDefinition.PAGES_FAILED);
		test_def.addDefinition(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
		
		// bandwidth-only runs skip the cases rate
		if (!collection_config.isBandwidthMetricsOnly())
			test_def.addDefinition(PredefinedMetricDefinition.CASES_PER_MIN);

		// Scans every entry for its testcase type, because the choice of bandwidth metrics below
		// depends on the whole profile and not on one entry.
		boolean has_http_testcases = false;
		boolean has_browser_testcases = false;
		for (LoadProfileEntry entry : profile.getEntries()) {
			if (entry.getITestcase() instanceof HTTPTestCase)
				has_http_testcases = true;
			if (entry.getITestcase() instanceof BrowserTestcase)
				has_browser_testcases = true;
		}
		// Browser testcases win over HTTP testcases. A profile that mixes both kinds gets only the
		// browser engine byte rates, with no BANDWIDTH_IN/OUT. A profile with neither kind, such
		// as an empty one, gets no bandwidth rates at all.
		if (has_browser_testcases) {
			test_def.addDefinition(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC);
			test_def.addDefinition(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC);
		}
		else if (has_http_testcases) {	// only add the network BW rates for pure HTTP testcases
			test_def.addDefinition(PredefinedMetricDefinition.BANDWIDTH_OUT);
			test_def.addDefinition(PredefinedMetricDefinition.BANDWIDTH_IN);
		}
		test_def.addDefinition(PredefinedMetricDefinition.MIN_PAGE_DUR);
		test_def.addDefinition(PredefinedMetricDefinition.AVG_PAGE_DUR);
		test_def.addDefinition(PredefinedMetricDefinition.MAX_PAGE_DUR);
		// Standard deviation is optional at every level and is inserted right after the matching
		// MAX metric.
		if (collection_config.isStandardDeviationMetricsEnabled())
			test_def.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION);

		test_def.addDefinition(PredefinedMetricDefinition.PAGES_PER_SEC);
		
		test_def.addDefinition(PredefinedMetricDefinition.PAGES_COMPLETED);
		test_def.addDefinition(PredefinedMetricDefinition.ERROR_LIST);

		test_def.addDefinition(PredefinedMetricDefinition.BUSY_PAGE_USERS);
		test_def.addDefinition(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME);
		test_def.addDefinition(PredefinedMetricDefinition.PAGE_FAILURE_RATE);

		test_def.addDefinition(PredefinedMetricDefinition.TRANSACTIONS_ABANDONED);

		// Same CAN pair that createTransactionDataDefinition adds to each qualifying transaction,
		// here at summary level.
		if (can_metrics_enabled) {
			test_def.addDefinition(PredefinedMetricDefinition.CAN_ATTEMPTS);
			test_def.addDefinition(PredefinedMetricDefinition.AVG_CAN_DUR);
		}

		// Create the data definitions for each testcase
		for (LoadProfileEntry profile_entry : profile.getEntries())
			test_def.getProfileEntryDefinitions().add(createTestcaseDataDefinition(profile, profile_entry, result_def, collection_config));
		// The summary set was filled before any entry set was created, so it requested its ID
		// first.
		return result_def;
	}

	/**
	 * Builds the set for one profile entry, then its page or step children. The entry's own set ID
	 * is requested before any child's ID.
	 */
	private static ProfileEntryMetricSetDefinition createTestcaseDataDefinition(LoadProfile profile, LoadProfileEntry profile_entry, LoadtestResultDefinition result_def, MetricCollectionConfiguration collection_config)
	{
		ProfileEntryMetricSetDefinition testcase_def = new ProfileEntryMetricSetDefinition(result_def.getNextSetID(), profile_entry);
		testcase_def.setName(profile_entry.getName());

		testcase_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		testcase_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
		// bandwidth-only runs skip success and failure metrics
		if (!collection_config.isBandwidthMetricsOnly()) {
			// With bandwidth-only on, the entry set keeps only ELAPSED_TIME, COMPLETIONS and
			// TOTAL_COMPLETIONS.
			testcase_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			testcase_def.addDefinition(PredefinedMetricDefinition.FAILURES);
			testcase_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
		}
		// Placed between the two bandwidth-only blocks so that it is kept in bandwidth-only runs.
		testcase_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		// bandwidth-only runs skip user and duration statistics
		if (!collection_config.isBandwidthMetricsOnly()) {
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

		// Create the page or step data definition for each page or step
		ITestcase testcase = profile_entry.getITestcase();
		if (testcase instanceof BrowserTestcase) {
			// SteppedTestcase is tested inside the browser branch, so a stepped browser testcase
			// takes this path and other browser testcases take the else path.
			if (testcase instanceof SteppedTestcase) {
				SteppedTestcase stepped_testcase = (SteppedTestcase) testcase;
				// Walks every descendant of the testcase's root step. Only steps with metrics
				// enabled get a set, so a disabled step and its definition are left out entirely.
				for (Step step : Steps.getAllDescendants(stepped_testcase.toStep())) {
					if (step.isMetricsEnabled())
						testcase_def.getPageStepMetricDefinitions().add(createStepDataDefinition(result_def, collection_config, step, null));
				}
			}
			else {
				// Browser testcases without a step model get getNumberStats() anonymous steps,
				// named by index. For example, 3 stats give "Step 0", "Step 1" and "Step 2", each
				// with a null Step.
				BrowserTestcase browser_testcase = (BrowserTestcase) testcase;
				for (int i = 0; i < browser_testcase.getNumberStats(); ++i) {
					String step_name = "Step " + i;
					testcase_def.getPageStepMetricDefinitions().add(createStepDataDefinition(result_def, collection_config, null, step_name));
				}
			}
		}
		else {
			// Every entry that is not a BrowserTestcase is cast to HTTPTestCase. Profile entries
			// are therefore expected to hold one of these two kinds.
			HTTPTestCase http_testcase = (HTTPTestCase) testcase;
			for (int i = 0; i < http_testcase.getNumberPages(); ++i) {
				// The first getNumberPages() children of the testcase are taken as its pages, in
				// order.
				WebPage page = (WebPage) http_testcase.childAt(i);
				testcase_def.getPageStepMetricDefinitions().add(createPageDataDefinition(profile, profile_entry, page, result_def, collection_config));
			}
		}
		return testcase_def;
	}

	/**
	 * Builds one page set and then one transaction set per transaction on the page. The page ID is
	 * requested before its transactions' IDs.
	 */
	private static PageMetricSetDefinition createPageDataDefinition(LoadProfile profile, LoadProfileEntry profile_entry, WebPage page, LoadtestResultDefinition result_def, MetricCollectionConfiguration collection_config)
	{
		HTTPTestCase testcase = (HTTPTestCase) profile_entry.getITestcase();
		PageMetricSetDefinition page_def = new PageMetricSetDefinition(result_def.getNextSetID(), page);

		// The name comes from the testcase's title for the page rather than from the page alone.
		page_def.setName(testcase.getTitle(page));

		page_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		page_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
		// Kept in bandwidth-only runs, as at the entry level.
		page_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		// bandwidth-only runs skip the page successes and failures
		if (!collection_config.isBandwidthMetricsOnly()) {
			page_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			page_def.addDefinition(PredefinedMetricDefinition.FAILURES);
			page_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
			// bandwidth-only runs skip durations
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
		// This check sits outside the bandwidth-only block, so detailed durations depend only on
		// their own flag. createBandwidthTestCollectionConfiguration turns that flag off anyway.
		if (collection_config.isDetailedPageDurationsEnabled()) {
			page_def.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
		}

		// Add each transaction to the page
		for (int i = 0; i < page.getCompositeSize(); i++) {
			// Every element up to getCompositeSize() is read as a transaction, so the page's
			// transaction sets match its composite elements one to one.
			HttpTransaction txn = page.getTransaction(i);
			page_def.getTransactionDefinitions().add(createTransactionDataDefinition(profile, profile_entry, page, txn, result_def, collection_config));
		}
		return page_def;
	}

	/**
	 * Callers pass either a real Step with a null name, for stepped testcases, or a null Step with
	 * a generated name such as "Step 0".
	 */
	private static StepMetricSetDefinition createStepDataDefinition(LoadtestResultDefinition result_def, MetricCollectionConfiguration collection_config, Step step, String step_name)
	{
		// No setName call is made here; the step or step_name is handed to the constructor
		// instead.
		StepMetricSetDefinition step_def = new StepMetricSetDefinition(result_def.getNextSetID(), step, step_name);

		step_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		step_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
		step_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		// bandwidth-only runs only collect completions
		if (!collection_config.isBandwidthMetricsOnly()) {
			step_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			step_def.addDefinition(PredefinedMetricDefinition.FAILURES);
			step_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
			// bandwidth-only runs skip durations
			step_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
			step_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
			step_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);
			if (collection_config.isStandardDeviationMetricsEnabled())
				step_def.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
			step_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			step_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
		}
		// Steps reuse the page duration detail metric, controlled by the same flag as pages.
		if (collection_config.isDetailedPageDurationsEnabled()) {
			step_def.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
		}
		return step_def;
	}
	
	/**
	 * Decides whether one entry gets CAN metrics. It is called once per entry for the summary, and
	 * again for every transaction, with the same profile and entry.
	 */
	private static boolean isCANEnabled(LoadProfile profile, LoadProfileEntry profile_entry) {
		// Real Browser testcases get no CAN metrics
		if (profile_entry.getITestcase() instanceof BrowserTestcase)
			return false;
		
		HTTPTestCase testcase = (HTTPTestCase) profile_entry.getITestcase();
	    // True when the HTTP testcase has at least one identity, or when the profile's proxy
	    // strategy supplies non-null credentials. For example, with 0 identities and credentials
	    // set, the result is still true.
	    return testcase.getNumberIdentities() > 0 || null != profile.getProxyConfiguration().getStrategy().getProxyCalculator().getProxyCredentials();
	}

	/**
	 * A transaction set is always created and named and its ID requested, even when it gets no
	 * metrics. The set tree and ID sequence therefore do not depend on the transaction flags.
	 */
	private static TransactionMetricSetDefinition createTransactionDataDefinition(LoadProfile profile, LoadProfileEntry profile_entry, WebPage page, HttpTransaction txn, LoadtestResultDefinition result_def, MetricCollectionConfiguration collection_config)
	{
		HTTPTestCase testcase = (HTTPTestCase) profile_entry.getITestcase();
		TransactionMetricSetDefinition txn_def = new TransactionMetricSetDefinition(result_def.getNextSetID(), txn);
		txn_def.setName(testcase.getTitle(txn));

		// isTransactionMetricsEnabled returns the collect-all flag regardless of its arguments.
		// Both that flag and bandwidth-only being off are needed before any metric is added.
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
			// Time-to-first-byte statistics exist only at transaction level, with their own
			// optional standard deviation.
			txn_def.addDefinition(PredefinedMetricDefinition.MIN_TTFB);
			txn_def.addDefinition(PredefinedMetricDefinition.AVG_TTFB);
			txn_def.addDefinition(PredefinedMetricDefinition.MAX_TTFB);
			if (collection_config.isStandardDeviationMetricsEnabled())
				txn_def.addDefinition(PredefinedMetricDefinition.TTFB_STANDARD_DEVIATION);
			txn_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
			txn_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			// Uses the same per-entry test as the summary, so every transaction of a qualifying
			// entry gets the CAN pair.
			if (isCANEnabled(profile,profile_entry)) {
				txn_def.addDefinition(PredefinedMetricDefinition.CAN_ATTEMPTS);
				txn_def.addDefinition(PredefinedMetricDefinition.AVG_CAN_DUR);
			}
		}
		return txn_def;
	}
}
