/*
 * Builds the tree of metric set definitions for a load test result from a load profile: one test
 * summary set, then one set per profile entry, one per page of that entry's testcase, and one per
 * HTTP transaction of each page. The public method fills the summary and then calls the private
 * builders top-down for each entry. Each builder draws its set id from the same
 * LoadtestResultDefinition through getNextSetID, so ids are taken depth-first: an entry, then its
 * first page, then that page's transactions, then the next page. The MetricCollectionConfiguration
 * decides which metrics each set holds: bandwidth-only mode drops most non-bandwidth metrics,
 * standard deviations and detailed page durations are opt-in, and transaction metrics also need a
 * per-transaction switch.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Construct a metric set definition from a load profile.
 *
 */
public class LoadtestResultFactory {

    /**
     * Create an LoadtestResultDefinition based on the profile.
     *
     */
    public static LoadtestResultDefinition createLoadtestResultDefinition(LoadProfile profile, 
                                                                          MetricCollectionConfiguration collection_config){
        // The fresh definition owns the set id counter that every private builder below draws
        // from, so one call builds one consistent id space.
        LoadtestResultDefinition def = new LoadtestResultDefinition();
        // Starts false and is OR-ed over all entries, so a single entry that enables CANs is
        // enough to add the CAN metrics to the summary; an empty profile leaves it false and adds
        // no entry sets at all.
        boolean cans_enabled = false; 
        
        //determine if CANs should be enabled for any entry
        for (LoadProfileEntry entry : profile.getEntries()){
            // The non-short-circuit |= still calls isCANEnabled for every entry after one has
            // returned true; for example, entries with 0, 2 and 0 identities and no proxy
            // credentials give false, then true, then true.
            cans_enabled |= isCANEnabled(profile, entry);
        }
        
        // Metrics are appended to the summary in the order of the addDefinition calls below, and
        // most are added whatever the configuration.
        TestSummaryMetricDefinition mds = def.getTestSummaryDefinition();
        mds.setName(TextFactory.getText("Test_Summary"));
        mds.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
        mds.addDefinition(PredefinedMetricDefinition.HITS);
        mds.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
        mds.addDefinition(PredefinedMetricDefinition.HITS_SEC);
        mds.addDefinition(PredefinedMetricDefinition.PAGES_SUCCEEDED);
        mds.addDefinition(PredefinedMetricDefinition.PAGES_FAILED);
        mds.addDefinition(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);

        // Cases per minute is one of only three summary metrics that depend on the configuration,
        // next to the standard deviation and the CAN metrics.
        if (! collection_config.isBandwidthMetricsOnly())
            mds.addDefinition(PredefinedMetricDefinition.CASES_PER_MIN);
        
        mds.addDefinition(PredefinedMetricDefinition.BANDWIDTH_OUT);
        mds.addDefinition(PredefinedMetricDefinition.BANDWIDTH_IN);
        mds.addDefinition(PredefinedMetricDefinition.MIN_PAGE_DUR);
        mds.addDefinition(PredefinedMetricDefinition.AVG_PAGE_DUR);
        mds.addDefinition(PredefinedMetricDefinition.MAX_PAGE_DUR);

            //only if enabled (as it can create overhead)
            if (collection_config.isStandardDeviationMetricsEnabled()){
                mds.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION);
            }
        
        mds.addDefinition(PredefinedMetricDefinition.PAGES_PER_SEC);
        mds.addDefinition(PredefinedMetricDefinition.PAGES_COMPLETED);
        mds.addDefinition(PredefinedMetricDefinition.ERROR_LIST);

        mds.addDefinition(PredefinedMetricDefinition.BUSY_PAGE_USERS);
        mds.addDefinition(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME);
        mds.addDefinition(PredefinedMetricDefinition.PAGE_FAILURE_RATE);

        mds.addDefinition(PredefinedMetricDefinition.TRANSACTIONS_ABANDONED);

        // The summary gets CAN metrics when any entry enables them, while each transaction set
        // checks only its own entry.
        if (cans_enabled){
            mds.addDefinition(PredefinedMetricDefinition.CAN_ATTEMPTS);
            mds.addDefinition(PredefinedMetricDefinition.AVG_CAN_DUR);
        }
        
        
        // Entry sets are built after the summary metrics and follow the profile's entry order, and
        // each call consumes set ids for the entry, its pages and their transactions.
        for (LoadProfileEntry entry : profile.getEntries())
            mds.getProfileEntryDefinitions().add( createTestcaseDataDefinition(profile, entry, def, collection_config) );

        return def;
    }


    private static ProfileEntryMetricSetDefinition createTestcaseDataDefinition(LoadProfile profile, //parent test run profile
                                                                                LoadProfileEntry entry,
                                                                                LoadtestResultDefinition lr_def,
                                                                                MetricCollectionConfiguration collection_config)
    {
        final HTTPTestCase tc = entry.getTestcase();

        // The entry's id is drawn before any page or transaction id below it, so in the shared
        // sequence an entry always comes ahead of its own pages and transactions.
        ProfileEntryMetricSetDefinition test_def = new ProfileEntryMetricSetDefinition(lr_def.getNextSetID(), entry );
        test_def.setName(entry.getName());

        // Elapsed time is added first at entry and page level whatever the configuration, and at
        // transaction level whenever that set gets metrics.
        test_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME); //duration

        //Per test data
        test_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);

        // In bandwidth-only mode the entry set keeps just elapsed time, completions and total
        // completions, plus its page sets.
        if (! collection_config.isBandwidthMetricsOnly()){
            test_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
            test_def.addDefinition(PredefinedMetricDefinition.FAILURES);
            test_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
        }
        test_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);

        if (! collection_config.isBandwidthMetricsOnly()){
            test_def.addDefinition(PredefinedMetricDefinition.USERS);
            test_def.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
            test_def.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
            test_def.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
            test_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
            test_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
            test_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);

            //only if enabled (as it can create overhead)
            if (collection_config.isStandardDeviationMetricsEnabled()){
                test_def.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
            }
            
            test_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
            test_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);            
        }
        
        // Per page data
        for (int j=0; j<tc.getCompositeSize(); j++)
        {
            // Every child of the testcase is cast to WebPage, so a child of any other type fails
            // here with a ClassCastException.
            WebPage page = (WebPage)tc.childAt(j);
            PageMetricSetDefinition page_def = createPageDataDefinition(profile, entry, page, lr_def, collection_config);
            test_def.getPageMetricDefinitions().add(page_def);
        }

        return test_def;
    }


    private static PageMetricSetDefinition createPageDataDefinition(LoadProfile profile, //parent test run profile
                                                                    LoadProfileEntry entry,
                                                                    WebPage page,
                                                                    LoadtestResultDefinition lr_def,
                                                                    MetricCollectionConfiguration collection_config)
    {
        final HTTPTestCase tc = entry.getTestcase();

        // Drawn after the parent entry's id and after the ids of all earlier pages and their
        // transactions, and before this page's transaction ids.
        int set_id = lr_def.getNextSetID();

        PageMetricSetDefinition page_def = new PageMetricSetDefinition(set_id, page);
        // The set is named with the testcase's title for the page, not the entry name used one
        // level up.
        page_def.setName( tc.getTitle(page) );

        page_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME); //duration

        //Per page data
        page_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
        page_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);

        // In bandwidth-only mode a page set keeps only elapsed time, completions and total
        // completions, plus duration detail if that is enabled.
        if (!collection_config.isBandwidthMetricsOnly()){
            page_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
            page_def.addDefinition(PredefinedMetricDefinition.FAILURES);
            page_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
            page_def.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
            page_def.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
            page_def.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);

            page_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
            page_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
            page_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);

            //only if enabled (as it can create overhead)
            if (collection_config.isStandardDeviationMetricsEnabled()){
                page_def.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
            }
            
            page_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
            page_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
        }




        // Detailed page durations are checked apart from the bandwidth-only flag, so they can
        // appear even in bandwidth-only mode.
        if (collection_config.isDetailedPageDurationsEnabled()){
            page_def.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
        }

        // Per transaction data
        for (int j=0; j<page.getCompositeSize(); j++)
        {
            // Each index below the page's composite size is read as a transaction, and each one
            // gets its own set.
            HttpTransaction item = page.getTransaction(j);
            TransactionMetricSetDefinition transaction_def =
                   createTransactionDataDefinition(profile, entry, page, item, lr_def, collection_config);
            page_def.getTransactionDefinitions().add(transaction_def);
        }

        return page_def;
    }


    private static boolean isCANEnabled(LoadProfile profile,
                                        LoadProfileEntry entry){
        // CAN metrics are on when the testcase has at least one identity or the proxy calculator
        // returns non-null credentials.
        HTTPTestCase tc = entry.getTestcase();

        //CANs are enabled when the testcase has identities or the proxy requires credentials
        return tc.getNumberIdentities() > 0
                || profile.getProxyConfiguration().getStrategy().getProxyCalculator().getProxyCredentials() != null;
    }


    private static TransactionMetricSetDefinition createTransactionDataDefinition(LoadProfile profile, //parent test run profile
                                                                                  LoadProfileEntry entry,
                                                                                  WebPage parent_page,
                                                                                  HttpTransaction item,
                                                                                  LoadtestResultDefinition lr_def, 
                                                                                  MetricCollectionConfiguration collection_config)

    {
        final HTTPTestCase tc = entry.getTestcase();

        // Drawn even when the set ends up empty, so every transaction still gets an id and a set
        // in its page's list.
        final int set_id = lr_def.getNextSetID();

        TransactionMetricSetDefinition item_def = new TransactionMetricSetDefinition(set_id, item);
        item_def.setName( tc.getTitle(item) );

        // The switch is asked per entry, page and transaction, so the same transaction can have
        // metrics in one entry and none in another.
        boolean show_transaction_metrics = collection_config.isTransactionMetricsEnabled(entry, parent_page, item);

        //include metrics only when transaction metrics are enabled for this transaction
        //and collection is not limited to bandwidth metrics
        if ( show_transaction_metrics && (! collection_config.isBandwidthMetricsOnly()) ){
            item_def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME); //duration

            //Per transaction data
            item_def.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
            item_def.addDefinition(PredefinedMetricDefinition.SUCCESSES);
            item_def.addDefinition(PredefinedMetricDefinition.FAILURES);
            item_def.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
            item_def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);

            item_def.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
            item_def.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
            item_def.addDefinition(PredefinedMetricDefinition.AVG_SPEED);

            item_def.addDefinition(PredefinedMetricDefinition.MIN_DUR);
            item_def.addDefinition(PredefinedMetricDefinition.AVG_DUR);
            item_def.addDefinition(PredefinedMetricDefinition.MAX_DUR);

            //only if enabled (as it can create overhead)
            if (collection_config.isStandardDeviationMetricsEnabled()){
                item_def.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
            }

            // Time-to-first-byte metrics exist only at transaction level; pages and entries carry
            // only durations.
            item_def.addDefinition(PredefinedMetricDefinition.MIN_TTFB);
            item_def.addDefinition(PredefinedMetricDefinition.AVG_TTFB);
            item_def.addDefinition(PredefinedMetricDefinition.MAX_TTFB);

            //only if enabled (as it can create overhead)
            if (collection_config.isStandardDeviationMetricsEnabled()){
                item_def.addDefinition(PredefinedMetricDefinition.TTFB_STANDARD_DEVIATION);
            }

            item_def.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
            item_def.addDefinition(PredefinedMetricDefinition.BUSY_USERS);

            // Checks only this transaction's entry, so transactions of entries without identities
            // get no CAN metrics, unless proxy credentials are present.
            if ( isCANEnabled(profile, entry) ){
                item_def.addDefinition(PredefinedMetricDefinition.CAN_ATTEMPTS);
                item_def.addDefinition(PredefinedMetricDefinition.AVG_CAN_DUR);
            }
        }
        

        // Note: there is no per transaction-element data

        return item_def;
    }


}
