/*
 * Fills the load-test "Summary" report section from one LoadtestAnalysisFacade. The constructor
 * registers the section in the report index under both the facade and the section id.
 * initializeSharedDataProvider publishes chart links and availability flags under "shared.tlm."
 * keys. initializeDataProvider fills section-local strings, charts and tables through
 * analyzeByTime, analyzeByUsers and analyzePerformanceGoals. Each chart follows the same path: a
 * WpiChartFactory chart is wrapped in a ChartResource, registered with the report through
 * registerResource, and turned into a link value by getChartTag. The "analyze_by_time" and
 * "analyze_by_users" flags read from each provider decide which of the two branches run, and both
 * may run.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

/**
 * Report section identified by REPORT_ID; every value it publishes is read from the single facade
 * stored at construction.
 */
public class TopLevelMetricsSection extends ReportSection
{
    /**
     * Assigned once in the constructor and read by every initializer method; no method checks it
     * for null, so each initializer relies on it being set.
     */
    private LoadtestAnalysisFacade _analysis;
    /**
     * Used both as the section id handed to the base constructor and as a string key in the report
     * index.
     */
    public static final String REPORT_ID = "Summary";

    public TopLevelMetricsSection(ReportSection parent, LoadtestAnalysisFacade analysis)
    {
        super(parent, REPORT_ID);

        _analysis = analysis;

        // Two index entries point at this section, so it can be found either by the analysis
        // object or by the id string.
        this.getReport().getIndex().addEntry(analysis, this);
        this.getReport().getIndex().addEntry(REPORT_ID, this);
    }

    @Override
    public String getTitle()
    {
        // Localized through TextFactory, unlike the hard-coded English description added in
        // initializeDataProvider.
        return TextFactory.getText("Top-level_Metrics");
    }

    @Override
    public String getDescription()
    {
        return TextFactory.getText("SummarySection.description");
    }

    @Override
    protected String getTemplateName()
    {
        return "loadtest/TopLevelMetrics.html";
    }

    @Override
    public void initializeSharedDataProvider(ReportDataProvider provider)
    {
        // The base class adds its entries first; the keys below are then added to the same
        // provider.
        super.initializeSharedDataProvider(provider);

        // Some availability checks below use this result's test-summary definition and others use
        // _analysis.getSetDefinition(), so a metric can be found by one lookup and not the other.
        LoadtestResult result = _analysis.getResult();

        // User-level branch: charts plot the facade's user-level metric set against USER_LEVEL. In
        // every createChart call here the last boolean is true, while in the time branch it is
        // false.
        if (provider.getBoolean("analyze_by_users"))
        {
            MetricSetDefinition userlevel_metric_def = _analysis.getUserLevelMetricSetDefinition();
            // Fetched once and shared by every chart in this branch.
            IMetricSet          userlevel_metric_set = _analysis.getUserLevelMetricSet();

            // Average page duration
            if (_analysis.hasAveragePageDurationMetric())
            {
                // This key is only ever set to true, here and in the time branch. When neither
                // branch finds the metric, the key is never written.
                provider.addBoolean("shared.tlm.average_pg_dur", true);

                // getChartTag returns a tag for the registered resource named "pdur-byusers"; that
                // tag, not the chart itself, is stored as the link value.
                provider.addLink("shared.tlm.pdur-byusers",
                    getChartTag(registerResource(new ChartResource(getReport(), "pdur-byusers",
                        WpiChartFactory.createLoadtestPageDurationMinMaxAvgChart(_analysis, userlevel_metric_def, userlevel_metric_set,
                            null, PredefinedMetricDefinition.USER_LEVEL, true, true, false, true)))));
            }

            // Pages per second
            if (result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGES_PER_SEC) >= 0)
            {
                // Availability is tested by index in the test-summary definition, where
                // findDefinitionIndex returns a negative value when the metric is absent. The time
                // branch uses hasPagesPerSecondMetric instead.
                provider.addBoolean("shared.tlm.pages_per_sec", true);

                provider.addLink("shared.tlm.pps-byusers",
                    getChartTag(registerResource(new ChartResource(getReport(), "pps-byusers",
                        WpiChartFactory.createChart(userlevel_metric_def, userlevel_metric_set,
                            new MetricDefinition[] { PredefinedMetricDefinition.PAGES_PER_SEC },
                            PredefinedMetricDefinition.USER_LEVEL, true, true, false, true)))));
            }

            // Network bandwidth
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT) >= 0)
            {
                // Unlike the page-duration and pages-per-second flags, this flag is written in
                // both cases, true here and false at the else branch.
                provider.addBoolean("shared.tlm.has-http-bandwidth-byusers", true);

                // With outbound bandwidth only, a one-series chart is built. When inbound
                // bandwidth is also present, a two-series chart titled "Bandwidth" is built, and
                // null is passed where the time branch passes TOTAL_USERS.
                if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_IN) < 0)
                {
                    provider.addLink("shared.tlm.bandwidth-byusers",
                        getChartTag(registerResource(new ChartResource(getReport(), "bandwidth-byusers",
                            WpiChartFactory.createChart(userlevel_metric_def, userlevel_metric_set,
                                new MetricDefinition[] { PredefinedMetricDefinition.BANDWIDTH_OUT },
                                PredefinedMetricDefinition.USER_LEVEL, true, true, false, true)))));
                }
                else
                {
                    provider.addLink("shared.tlm.bandwidth-byusers",
                        getChartTag(registerResource(new ChartResource(getReport(), "bandwidth-byusers",
                            WpiChartFactory.createChart(userlevel_metric_def, userlevel_metric_set,
                                new MetricDefinition[] { PredefinedMetricDefinition.BANDWIDTH_OUT, PredefinedMetricDefinition.BANDWIDTH_IN },
                                TextFactory.getText("Bandwidth"), null, 
                                PredefinedMetricDefinition.USER_LEVEL, true, true, false, true)))));
                }
            }
            else
            {
                provider.addBoolean("shared.tlm.has-http-bandwidth-byusers", false);
            }

            // Browser engine bandwidth
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC) >= 0)
            {
                // Same pattern as network bandwidth but keyed on the browser-engine transmit
                // metric. The two-series variant lists receive before transmit, while the time
                // branch lists transmit first.
                provider.addBoolean("shared.tlm.has-browser-bandwidth-byusers", true);

                if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC) < 0)
                {
                    provider.addLink("shared.tlm.browser-bandwidth-byusers",
                        getChartTag(registerResource(new ChartResource(getReport(), "browser-bandwidth-byusers",
                            WpiChartFactory.createChart(userlevel_metric_def, userlevel_metric_set,
                                new MetricDefinition[] { PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC },
                                PredefinedMetricDefinition.USER_LEVEL, true, true, false, true)))));
                }
                else
                {
                    provider.addLink("shared.tlm.browser-bandwidth-byusers",
                        getChartTag(registerResource(new ChartResource(getReport(), "browser-bandwidth-byusers",
                            WpiChartFactory.createChart(userlevel_metric_def, userlevel_metric_set,
                                new MetricDefinition[] { PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC, PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC },
                                TextFactory.getText("Bandwidth"), null, 
                                PredefinedMetricDefinition.USER_LEVEL, true, true, false, true)))));
                }
            }
            else
            {
                provider.addBoolean("shared.tlm.has-browser-bandwidth-byusers", false);
            }

            // Errors
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED) >= 0)
            {
                // Failed pages take priority over raw errors. If both metrics exist, only the
                // TOTAL_PAGES_FAILED chart is built, and if neither exists,
                // "shared.tlm.has-failures" is not written at all.
                provider.addBoolean("shared.tlm.has-failures", true);

                provider.addLink("shared.tlm.failures-byusers",
                    getChartTag(registerResource(new ChartResource(getReport(), "failures-byusers",
                        WpiChartFactory.createTestFailuresChart(_analysis, userlevel_metric_def, userlevel_metric_set, true, true, true)))));

                // Name and description come from localized text here, but from the TOTAL_ERRORS
                // metric's own getName and getDescription in the fallback branch.
                provider.addString("shared.tlm.failures-byusers-name", TextFactory.getText("Failures"));
                provider.addString("shared.tlm.failures-byusers-description", TextFactory.getText("SummarySection.failures.byusers.description"));
            }
            else
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_ERRORS) >= 0)
            {
                // Fallback used only when TOTAL_PAGES_FAILED is absent; it charts TOTAL_ERRORS
                // against USER_LEVEL with the generic chart builder.
                provider.addBoolean("shared.tlm.has-failures", true);

                provider.addLink("shared.tlm.failures-byusers",
                    getChartTag(registerResource(new ChartResource(getReport(), "failures-byusers",
                        WpiChartFactory.createChart(
                            userlevel_metric_def, userlevel_metric_set, new MetricDefinition[] { PredefinedMetricDefinition.TOTAL_ERRORS },
                                PredefinedMetricDefinition.USER_LEVEL, true, true, false, true)))));

                provider.addString("shared.tlm.failures-byusers-name", PredefinedMetricDefinition.TOTAL_ERRORS.getName());
                provider.addString("shared.tlm.failures-byusers-description", PredefinedMetricDefinition.TOTAL_ERRORS.getDescription());
            }

            // Waiting (busy) users
            if (result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_PAGE_USERS) >= 0)
            {
                // Busy-user availability is checked in the test-summary definition, not in
                // _analysis.getSetDefinition().
                provider.addBoolean("shared.tlm.waiting_users_by_users_available", true);

                provider.addLink("shared.tlm.waitusers-byusers",
                    getChartTag(registerResource(new ChartResource(getReport(), "waitusers-byusers",
                        WpiChartFactory.createWaitingUsersChart(_analysis, userlevel_metric_def, userlevel_metric_set, true, true, true, true)))));
            }
        }

        // Time branch: it runs independently of the user-level branch, so with both flags set, the
        // keys shared by both branches, such as "shared.tlm.average_pg_dur", are written twice.
        if (provider.getBoolean("analyze_by_time"))
        {
            MetricSetDefinition set_def = result.getDefinition().getTestSummaryDefinition();
            // The metric set is looked up in the result's set map by the id of the test-summary
            // definition; the same lookup is repeated in analyzeByTime and for the waiting-users
            // chart.
            IMetricSet      metric_set  = result.getMetricSetMap().getSet(set_def.getSetId());

            // Average page duration
            if (_analysis.hasAveragePageDurationMetric())
            {
                provider.addBoolean("shared.tlm.average_pg_dur", true);

                // Here TOTAL_USERS and ELAPSED_TIME are passed where the user-level call passes
                // null and USER_LEVEL.
                provider.addLink("shared.tlm.pdur",
                    getChartTag(registerResource(new ChartResource(getReport(), "pdur",
                        WpiChartFactory.createLoadtestPageDurationMinMaxAvgChart(_analysis, set_def, metric_set,
                            PredefinedMetricDefinition.TOTAL_USERS, PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false)))));
            }

            // Pages per second
            if (_analysis.hasPagesPerSecondMetric())
            {
                provider.addBoolean("shared.tlm.pages_per_sec", true);

                // Most time-based charts plot TOTAL_USERS as a second series next to the primary
                // metric, over ELAPSED_TIME.
                provider.addLink("shared.tlm.pps",
                    getChartTag(registerResource(new ChartResource(getReport(), "pps",
                        WpiChartFactory.createChart(set_def, metric_set,
                            new MetricDefinition[] { PredefinedMetricDefinition.PAGES_PER_SEC, PredefinedMetricDefinition.TOTAL_USERS },
                            PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false)))));
            }

            // Network bandwidth
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT) >= 0)
            {
                provider.addBoolean("shared.tlm.has-http-bandwidth", true);

                if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_IN) < 0)
                {
                    // The one-series bandwidth variant adds TOTAL_USERS to the metric array. The
                    // two-series variant passes TOTAL_USERS as a separate argument after the
                    // "Bandwidth" title.
                    provider.addLink("shared.tlm.bandwidth",
                        getChartTag(registerResource(new ChartResource(getReport(), "bandwidth",
                            WpiChartFactory.createChart(set_def, metric_set,
                                new MetricDefinition[] { PredefinedMetricDefinition.BANDWIDTH_OUT, PredefinedMetricDefinition.TOTAL_USERS },
                                PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false)))));
                }
                else
                {
                    provider.addLink("shared.tlm.bandwidth",
                        getChartTag(registerResource(new ChartResource(getReport(), "bandwidth",
                            WpiChartFactory.createChart(set_def, metric_set,
                                new MetricDefinition[] { PredefinedMetricDefinition.BANDWIDTH_OUT, PredefinedMetricDefinition.BANDWIDTH_IN },
                                TextFactory.getText("Bandwidth"), PredefinedMetricDefinition.TOTAL_USERS, PredefinedMetricDefinition.ELAPSED_TIME,
                                true, true, false, false)))));
                }
            }
            else
            {
                provider.addBoolean("shared.tlm.has-http-bandwidth", false);
            }

            // Browser engine bandwidth
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC) >= 0)
            {
                provider.addBoolean("shared.tlm.has-browser-bandwidth", true);

                if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC) < 0)
                {
                    provider.addLink("shared.tlm.browser-bandwidth",
                        getChartTag(registerResource(new ChartResource(getReport(), "browser-bandwidth",
                            WpiChartFactory.createChart(set_def, metric_set,
                                new MetricDefinition[] { PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC, PredefinedMetricDefinition.TOTAL_USERS },
                                PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false)))));
                }
                else
                {
                    provider.addLink("shared.tlm.browser-bandwidth",
                        getChartTag(registerResource(new ChartResource(getReport(), "browser-bandwidth",
                            WpiChartFactory.createChart(set_def, metric_set,
                                new MetricDefinition[] { PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC, PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC },
                                TextFactory.getText("Bandwidth"), PredefinedMetricDefinition.TOTAL_USERS, PredefinedMetricDefinition.ELAPSED_TIME,
                                true, true, false, false)))));
                }
            }
            else
            {
                provider.addBoolean("shared.tlm.has-browser-bandwidth", false);
            }

            // Errors
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED) >= 0)
            {
                provider.addBoolean("shared.tlm.has-failures", true);

                // Its final argument is false, where the user-level failures chart passes true.
                provider.addLink("shared.tlm.failures",
                    getChartTag(registerResource(new ChartResource(getReport(), "failures",
                        WpiChartFactory.createTestFailuresChart(_analysis, set_def, metric_set, true, true, false)))));

                provider.addString("shared.tlm.failures-name", TextFactory.getText("Failures"));
                provider.addString("shared.tlm.failures-description", TextFactory.getText("SummarySection.failures.description"));
            }
            else
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_ERRORS) >= 0)
            {
                provider.addBoolean("shared.tlm.has-failures", true);

                // Fallback to TOTAL_ERRORS plotted with TOTAL_USERS, used only when failed-page
                // data is missing.
                provider.addLink("shared.tlm.failures",
                    getChartTag(registerResource(new ChartResource(getReport(), "failures",
                        WpiChartFactory.createChart(
                            set_def, metric_set, new MetricDefinition[] { PredefinedMetricDefinition.TOTAL_ERRORS, PredefinedMetricDefinition.TOTAL_USERS },
                                PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false)))));

                provider.addString("shared.tlm.failures-name", PredefinedMetricDefinition.TOTAL_ERRORS.getName());
                provider.addString("shared.tlm.failures-description", PredefinedMetricDefinition.TOTAL_ERRORS.getDescription());
            }

            // Waiting (busy) users
            TestSummaryMetricDefinition summary_set_def = result.getDefinition().getTestSummaryDefinition();
            // Same definition as set_def, held here with its TestSummaryMetricDefinition type for
            // the waiting-users chart, which fetches its metric set from the map again.
            if (result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_PAGE_USERS) >= 0)
            {
                provider.addBoolean("shared.tlm.waiting_users_available", true);

                provider.addLink("shared.tlm.waitusers",
                    getChartTag(registerResource(new ChartResource(getReport(), "waitusers",
                        WpiChartFactory.createWaitingUsersChart(_analysis, summary_set_def, result.getMetricSetMap().getSet(summary_set_def.getSetId()),
                            true, true, false, true)))));
            }
        }
    }

    @Override
    protected void initializeDataProvider(ReportSectionDataProvider provider)
    {
        super.initializeDataProvider(provider);

        // Fixed English text; it does not go through TextFactory like getDescription.
        provider.addString("description", 
            "This section provides an overview of key metrics recorded during the load test, including user capacity, total pages, and performance statistics.");

        LoadtestResult result = _analysis.getResult();

        // Analyze by time
        analyzeByTime(provider, result);

        // Analyze by # of active users
        analyzeByUsers(provider);

        // Performance goals
        analyzePerformanceGoals(provider);

        // User capacity
        String userCapacity = _analysis.getUserCapacity().getEstimatedCapacity();
        
        // The estimated capacity string is published under two keys, "user_capacity" and
        // "capacity", with the same value.
        provider.addString("user_capacity", userCapacity);
        
        provider.addString("capacity", userCapacity);

        // Test overview
        provider.addString("maximum_users", _analysis.getMaxUsers());
        // Each overview value below is published twice, once under a plain key and once under a
        // "top-level-metrics." key. Completed pages reuse the total-repeats value.
        provider.addString("start_time", _analysis.getStartTime());
        provider.addString("top-level-metrics.start-time", _analysis.getStartTime());
        provider.addString("duration", _analysis.getDuration());
        provider.addString("top-level-metrics.duration", _analysis.getDuration());
        provider.addString("total_repeats", _analysis.getTotalRepeats());
        provider.addString("top-level-metrics.completed-pages", _analysis.getTotalRepeats());
        provider.addString("total_repeats_label", _analysis.getTotalRepeatsLabel());
        provider.addString("total_hits", _analysis.getTotalHits());
        provider.addString("top-level-metrics.total-hits", _analysis.getTotalHits());
        provider.addString("peak_hit_rate", _analysis.getPeakHitsSec());
        provider.addString("top-level-metrics.peak-hits-sec", _analysis.getPeakHitsSec());
        provider.addString("peak_transfer_speed", _analysis.getPeakTransferSpeed());
        provider.addString("top-level-metrics.peak-transfer-speed", _analysis.getPeakTransferSpeed());
        provider.addString("peak_cases_min", _analysis.getPeakCasesMin());
        provider.addString("top-level-metrics.peak-cases-min", _analysis.getPeakCasesMin());
        
        // Error metrics
        provider.addString("total_errors", String.valueOf(_analysis.getTotalErrorCount()));
        // Numeric counts are turned into strings with String.valueOf; "total_pages_with_errors"
        // always carries the raw page-failure count, even when exclusions apply.
        provider.addString("total_pages_with_errors", String.valueOf(_analysis.getTotalPageFailuresRaw()));
        
        // Exclusion-specific data
        if (_analysis.hasExclusionRules())
        {
            // With exclusion rules, "total_failures" and "top-level-metrics.total-pages-failed"
            // carry the filtered page-failure value, and the unfiltered value moves to
            // "total_failures_raw". The before- and after-exclusion error counts are both
            // published.
            provider.addBoolean("has_exclusion_rules", true);
            provider.addString("total_errors_after_exclusion", String.valueOf(_analysis.getTotalErrorCountAfterExclusions()));
            provider.addString("total_pages_with_errors_after_exclusion", String.valueOf(_analysis.getPageFailureCountAfterExclusions()));
            provider.addString("excluded_error_count", String.valueOf(_analysis.getExcludedErrorCount()));
            provider.addString("total_failures", _analysis.getTotalPageFailuresFiltered());
            provider.addString("top-level-metrics.total-pages-failed", _analysis.getTotalPageFailuresFiltered());
            provider.addString("total_failures_raw", _analysis.getTotalFailures());
            provider.addString("total_error_count", String.valueOf(_analysis.getTotalErrorCount()));
        }
        else
        {
            // Without exclusions, the two failure keys carry getTotalFailures directly, and the
            // exclusion-only keys are not written.
            provider.addBoolean("has_exclusion_rules", false);
            provider.addString("total_failures", _analysis.getTotalFailures());
            provider.addString("top-level-metrics.total-pages-failed", _analysis.getTotalFailures());
        }
        
        // Written in both exclusion cases.
        provider.addString("total_failures_label", _analysis.getTotalFailuresLabel());
    }

    /**
     * Reads its "analyze_by_time" flag from the section provider, not the shared one; result is
     * the same facade result fetched by the caller.
     */
    private void analyzeByTime(ReportSectionDataProvider provider, LoadtestResult result)
    {
        if (provider.getBoolean("analyze_by_time"))
        {
            MetricSetDefinition set_def = result.getDefinition().getTestSummaryDefinition();
            // The hits-per-second chart below is added whenever this branch runs, with no
            // availability check.
            IMetricSet      metric_set  = result.getMetricSetMap().getSet(set_def.getSetId());

            // Hits per second
            provider.addLink("hps", 
                getChartTag(registerResource(new ChartResource(getReport(), "hps",
                    WpiChartFactory.createChart(set_def, metric_set,
                        new MetricDefinition[] { PredefinedMetricDefinition.HITS_SEC, PredefinedMetricDefinition.TOTAL_USERS },
                        PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false)))));

            // Cases per minute
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.CASES_PER_MIN) >= 0)
            {
                // Set only when cases per minute exist, so the flag is absent rather than false
                // otherwise.
                provider.addBoolean("cases_per_min_available", true);

                provider.addLink("cpm", 
                    getChartTag(registerResource(new ChartResource(getReport(), "cpm",
                        WpiChartFactory.createChart(set_def, metric_set,
                            new MetricDefinition[] { PredefinedMetricDefinition.CASES_PER_MIN, PredefinedMetricDefinition.TOTAL_USERS },
                            PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false)))));
            }

            // Detailed page statistics chart
            if (_analysis.hasDetailedPageDurationMetrics())
            {
                // The detailed page-duration chart and the colored charts depend on
                // hasDetailedPageDurationMetrics.
                provider.addBoolean("detailed_durations_available", true);

                provider.addLink("pdurdetail",
                    getChartTag(registerResource(new ChartResource(getReport(), "pdurdetail",
                        WpiChartFactory.createPageDurationDetailChart(_analysis, true, true, true, true)))));

                // Colored version available only if analyzing multiple test-cases
                if (_analysis.getProfileEntries().size() > 1)
                {
                    // The colored chart and test-case table need more than one profile entry. For
                    // example, with one entry the flag is false and neither is added.
                    provider.addBoolean("colored_detailed_durations_available", true);

                    provider.addLink("pdurdetailcolor",
                        getChartTag(registerResource(new ChartResource(getReport(), "pdurdetailcolor",
                            WpiChartFactory.createPageDurationDetailChart(_analysis, false, true, true, false)))));

                    // The test-case list model is wrapped in an AbbreviatedTabularDataProvider.
                    // The alignment array sets two columns: the first centered, the second
                    // left-aligned.
                    TabularDataListProvider testcase_table = new TabularDataListProvider(
                        new AbbreviatedTabularDataProvider(_analysis.getTestcaseAnalysis().getTestcaseListModel()), getReport().getMetricRenderingContext());
                    testcase_table.setColumnAlignment(new ReportTableColumn.Alignment[] { ReportTableColumn.Alignment.CENTER, ReportTableColumn.Alignment.LEFT });
                    provider.addTable("testcase", testcase_table);
                }
                else
                {
                    provider.addBoolean("colored_detailed_durations_available", false);
                }
            }

            // Metric set table
            MetricSetTabularModel table_model = _analysis.getTableModel();
            // The same table model backs both the export resource and the rendered table, and both
            // use the name "summary".
            provider.addLink("summary", getExportLink(registerResource(new ExportResource(getReport(), "summary", table_model))));
            provider.addTable("summary", new TabularDataListProvider(table_model, getReport().getMetricRenderingContext()));
        }
    }

    /**
     * User-level charts and table, built only when the section provider's "analyze_by_users" flag
     * is set.
     */
    private void analyzeByUsers(ReportSectionDataProvider provider)
    {
        if (provider.getBoolean("analyze_by_users"))
        {
            MetricSetDefinition userlevel_metric_def  = _analysis.getUserLevelMetricSetDefinition();
            IMetricSet          userlevel_metric_set  = _analysis.getUserLevelMetricSet();

            // Hits per second and cases per minute are charted without an availability check,
            // unlike analyzeByTime, which checks CASES_PER_MIN first.
            provider.addLink("hps-byusers",
                getChartTag(registerResource(new ChartResource(getReport(), "hps-byusers",
                    WpiChartFactory.createChart(userlevel_metric_def, userlevel_metric_set,
                        new MetricDefinition[] { PredefinedMetricDefinition.HITS_SEC },
                        PredefinedMetricDefinition.USER_LEVEL, true, true, false, true)))));

            provider.addLink("cpm-byusers",
                getChartTag(registerResource(new ChartResource(getReport(), "cpm-byusers",
                    WpiChartFactory.createChart(userlevel_metric_def, userlevel_metric_set,
                        new MetricDefinition[] { PredefinedMetricDefinition.CASES_PER_MIN },
                        PredefinedMetricDefinition.USER_LEVEL, true, true, false, true)))));

            // User-level metric table
            MetricSetTabularModel userlevel_table_model =
                new CustomMetricSetTabularModel(userlevel_metric_def, userlevel_metric_set, PredefinedMetricDefinition.REPORT_SUMMARY_USERLEVEL_METRICS);
            // The custom model limits the table to REPORT_SUMMARY_USERLEVEL_METRICS. Its export
            // resource is named "summary_users", while the link key is "userlevel-export".
            provider.addTable("userlevel", new TabularDataListProvider(userlevel_table_model, getReport().getMetricRenderingContext()));
            provider.addLink("userlevel-export", getExportLink(
                registerResource(new ExportResource(getReport(), "summary_users", userlevel_table_model))));
        }
    }

    /**
     * The goal table appears only when the parent profile has a failure-rate goal and
     * summary-level page-failure analysis is enabled. Otherwise only the false flag is written.
     */
    private void analyzePerformanceGoals(ReportSectionDataProvider provider)
    {
        // Performance goal table
        if ((_analysis.getResult().getParentProfile().getFailureRateGoal() != null) &&
            (_analysis.getResult().getAnalysisSettings().isSummaryLevelPageFailureAnalysisEnabled()))
        {
            provider.addBoolean("performance_goals_enabled", true);

            MetricSetDefinition perfgoal_metric_def  = _analysis.getPerformanceGoalMetricSetDefinition();
            IMetricSet          perfgoal_metric_set  = _analysis.getPerformanceGoalMetricSet();
            MetricSetTabularModel perfgoal_table_model =
                new SimpleMetricSetTabularModel(perfgoal_metric_def, perfgoal_metric_set);

            provider.addLink("perfgoals-export", getExportLink(
                registerResource(new ExportResource(getReport(), "testcase_goals", perfgoal_table_model))));
            TabularDataListProvider perfgoal_data = new TabularDataListProvider(perfgoal_table_model, getReport().getMetricRenderingContext());
            // The alignment array holds two more entries than getNumberColumns reports. The first
            // is left-aligned and the rest centered; for example, 3 columns give 5 entries: LEFT
            // then four CENTER.
            int num_columns = perfgoal_table_model.getNumberColumns();
            ReportTableColumn.Alignment[] alignment = new ReportTableColumn.Alignment[num_columns + 2];
            alignment[0] = ReportTableColumn.Alignment.LEFT;
            for (int i = 1; i < alignment.length; ++i)
            {
                alignment[i] = ReportTableColumn.Alignment.CENTER;
            }
            perfgoal_data.setColumnAlignment(alignment);
            provider.addTable("perfgoal", perfgoal_data);
        }
        else
        {
            // Written so the template can test the flag even when the goal table is skipped.
            provider.addBoolean("performance_goals_enabled", false);
        }
    }
}
