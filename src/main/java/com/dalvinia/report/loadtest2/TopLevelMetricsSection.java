/*
 * Builds the top-level metrics section of a load-test report from one analysis object and
 * registers the section in the report index under that object and under a fixed id. The report
 * calls two entry points. initializeSharedDataProvider writes "shared.tlm." flags and chart tags
 * for the shared provider, and initializeDataProvider writes this section's own charts, tables,
 * export links and headline figures. Both branch on the provider flags "analyze_by_time" and
 * "analyze_by_users". Which charts appear depends on whether the relevant predefined metrics are
 * found in the metric set definitions (findDefinitionIndex >= 0). Each chart or table export is
 * wrapped in a resource, passed to registerResource, and the resulting tag or link is stored under
 * a string key.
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

public class TopLevelMetricsSection extends ReportSection {
    /**
     * Single source of all metrics, charts and tables for this section; set once in the
     * constructor and read by every builder method below.
     */
    private LoadtestAnalysisFacade _analysis;

    /**
     * Used twice: as the section id handed to the parent constructor and as a second lookup key in
     * the report index.
     */
    public final static String REPORT_ID = "Summary";

    public TopLevelMetricsSection(ReportSection parent, LoadtestAnalysisFacade analysis) {
        super(parent, REPORT_ID);
        _analysis = analysis;
        // Registers this section under both the analysis object and REPORT_ID, so a lookup by
        // either key finds it; getReport() is usable here only because super has already attached
        // the section to its parent.
        getReport().getIndex().addEntry(analysis, this);
        getReport().getIndex().addEntry(REPORT_ID, this);
    }

    @Override
    public String getTitle() {
        return TextFactory.getText("Top-level_Metrics");
    }

    @Override
    public String getDescription() {
        return TextFactory.getText("SummarySection.description");
    }

    @Override
    protected String getTemplateName() {
        return "loadtest/TopLevelMetrics.html";
    }

    @Override
    public void initializeSharedDataProvider(ReportDataProvider provider) {
        // The base class fills its own shared entries first; the keys below are then added on top
        // of them.
        super.initializeSharedDataProvider(provider);

        // The result supplies the test summary definition and the metric set map; several
        // availability checks and all by-time charts read from it.
        LoadtestResult result = _analysis.getResult();

        // By-users block: every chart here uses the user-level definition and set, with USER_LEVEL
        // as the x-axis metric instead of elapsed time.
        if (provider.getBoolean("analyze_by_users")) {
            MetricSetDefinition userlevel_metric_def = _analysis.getUserLevelMetricSetDefinition();
            IMetricSet userlevel_metric_set = _analysis.getUserLevelMetricSet();

            // This flag is only ever written as true, here or in the by-time block; when the
            // metric is missing, the key is not written at all.
            if (_analysis.hasAveragePageDurationMetric()) {
                provider.addBoolean("shared.tlm.average_pg_dur", true);

                // render response time chart
                provider.addLink("shared.tlm.pdur-byusers", getChartTag(registerResource(new ChartResource(getReport(), "pdur-byusers",
                        WpiChartFactory.
                                createLoadtestPageDurationMinMaxAvgChart(
                                        _analysis,
                                        userlevel_metric_def,
                                        userlevel_metric_set,
                                        null,
                                        PredefinedMetricDefinition.USER_LEVEL,
                                        true,
                                        true, false, true))
                )));
            }

            // Pages/sec availability is tested against the result's test summary definition, not
            // the analysis set definition used by the bandwidth and failure checks, while the
            // by-time block asks hasPagesPerSecondMetric instead.
            if (result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGES_PER_SEC) >= 0) {
                provider.addBoolean("shared.tlm.pages_per_sec", true);
                provider.addLink("shared.tlm.pps-byusers", getChartTag(registerResource(new ChartResource(getReport(), "pps-byusers",
                        WpiChartFactory.createChart(
                                userlevel_metric_def,
                                userlevel_metric_set,
                                new MetricDefinition[]{PredefinedMetricDefinition.PAGES_PER_SEC},
                                PredefinedMetricDefinition.USER_LEVEL,
                                true, true, false, true)
                ))));
            }

            // Outgoing bandwidth decides whether any HTTP bandwidth chart exists; incoming
            // bandwidth only chooses between a one-series and a two-series chart. Example: OUT
            // present and IN missing gives a chart of OUT alone, both present give one chart
            // titled "Bandwidth", and OUT missing writes false even if IN exists.
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT) >= 0) {
                provider.addBoolean("shared.tlm.has-http-bandwidth-byusers", true);
                // A negative index means the definition does not contain the metric, so only
                // outgoing bandwidth is plotted.
                if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_IN) < 0) {
                    provider.addLink("shared.tlm.bandwidth-byusers",
                            getChartTag(registerResource(new ChartResource(getReport(),
                                    "bandwidth-byusers",
                                    WpiChartFactory.createChart(userlevel_metric_def, userlevel_metric_set,
                                            new MetricDefinition[]{PredefinedMetricDefinition.BANDWIDTH_OUT},
                                            PredefinedMetricDefinition.USER_LEVEL,
                                            true, true, false, true)))));
                } else {
                    // Two-series overload: takes a localized chart title and a null in the slot
                    // where the by-time version passes TOTAL_USERS as its extra series.
                    provider.addLink("shared.tlm.bandwidth-byusers",
                            getChartTag(registerResource(new ChartResource(getReport(),
                                    "bandwidth-byusers",
                                    WpiChartFactory.createChart(userlevel_metric_def, userlevel_metric_set,
                                            new MetricDefinition[]{PredefinedMetricDefinition.BANDWIDTH_OUT,
                                                    PredefinedMetricDefinition.BANDWIDTH_IN},
                                            TextFactory.getText("Bandwidth"),
                                            null,
                                            PredefinedMetricDefinition.USER_LEVEL,
                                            true, true, false, true)))));
                }
            } else
                provider.addBoolean("shared.tlm.has-http-bandwidth-byusers", false);

            // Same pattern as HTTP bandwidth, keyed on the browser-engine transmit rate: TX
            // decides whether the chart exists and RX decides whether it gets a second series.
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC) >= 0) {
                provider.addBoolean("shared.tlm.has-browser-bandwidth-byusers", true);

                if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC) < 0) {
                    provider.addLink("shared.tlm.browser-bandwidth-byusers",
                            getChartTag(registerResource(new ChartResource(getReport(),
                                    "browser-bandwidth-byusers",
                                    WpiChartFactory.createChart(userlevel_metric_def, userlevel_metric_set,
                                            new MetricDefinition[]{PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC},
                                            PredefinedMetricDefinition.USER_LEVEL,
                                            true, true, false, true)))));
                } else {
                    // In this combined chart the series order is RX then TX; the by-time combined
                    // chart lists TX first.
                    provider.addLink("shared.tlm.browser-bandwidth-byusers",
                            getChartTag(registerResource(new ChartResource(getReport(),
                                    "browser-bandwidth-byusers",
                                    WpiChartFactory.createChart(userlevel_metric_def, userlevel_metric_set,
                                            new MetricDefinition[]{PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC,
                                                    PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC},
                                            TextFactory.getText("Bandwidth"),
                                            null,
                                            PredefinedMetricDefinition.USER_LEVEL, true, true, false, true)))));
                }
            } else
                provider.addBoolean("shared.tlm.has-browser-bandwidth-byusers", false);

            // Failures prefer TOTAL_PAGES_FAILED and fall back to TOTAL_ERRORS. If neither is
            // defined, no has-failures key, chart, name or description is written for the by-users
            // view.
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED) >= 0) {
                provider.addBoolean("shared.tlm.has-failures", true);

                provider.addLink("shared.tlm.failures-byusers", getChartTag(registerResource(new ChartResource(getReport(), "failures-byusers",
                        WpiChartFactory.createTestFailuresChart(
                                _analysis,
                                userlevel_metric_def,
                                userlevel_metric_set, true, true, true)
                ))));
                // The name and description strings follow whichever metric was chosen, so the
                // labels match the chart shown.
                provider.addString("shared.tlm.failures-byusers-name", TextFactory.getText("Failures"));
                provider.addString("shared.tlm.failures-byusers-description", TextFactory.getText("SummarySection.failures.byusers.description"));
            } else if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_ERRORS) >= 0) {
                provider.addBoolean("shared.tlm.has-failures", true);
                provider.addLink("shared.tlm.failures-byusers", getChartTag(registerResource(new ChartResource(getReport(), "failures-byusers",
                        WpiChartFactory.createChart(userlevel_metric_def, userlevel_metric_set,
                                new MetricDefinition[]{PredefinedMetricDefinition.TOTAL_ERRORS},
                                PredefinedMetricDefinition.USER_LEVEL, true, true, false, true)))));
                // In the TOTAL_ERRORS fallback the label and description come from the metric
                // definition itself rather than from localized text keys.
                provider.addString("shared.tlm.failures-byusers-name", PredefinedMetricDefinition.TOTAL_ERRORS.getName());
                provider.addString("shared.tlm.failures-byusers-description", PredefinedMetricDefinition.TOTAL_ERRORS.getDescription());
            }

            // Waiting users are taken from the test summary definition; when absent, the
            // availability key is not written.
            if (result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_PAGE_USERS) >= 0) {
                provider.addBoolean("shared.tlm.waiting_users_by_users_available", true);
                provider.addLink("shared.tlm.waitusers-byusers",
                        getChartTag(registerResource(new ChartResource(getReport(), "waitusers-byusers",
                                WpiChartFactory.createWaitingUsersChart(
                                        _analysis, userlevel_metric_def, userlevel_metric_set,
                                        true, true, true, true)))));
            }
        }

        // Runs independently of the by-users block. When both flags are set, keys such as
        // average_pg_dur, pages_per_sec and has-failures are written true twice, while chart links
        // use distinct keys without the "-byusers" suffix.
        if (provider.getBoolean("analyze_by_time")) {
            // by time charts (durations, pages/sec, bandwidth, failures, waiting users)
            MetricSetDefinition set_def = result.getDefinition().getTestSummaryDefinition();
            // The metric set is looked up in the result's map by the set id of the summary
            // definition, so the definition and data describe the same set.
            IMetricSet metric_set = result.getMetricSetMap().getSet(set_def.getSetId());

            // Unlike the by-users chart, this one passes TOTAL_USERS as an extra series and
            // ELAPSED_TIME as the x axis, and its last flag is false.
            if (_analysis.hasAveragePageDurationMetric()) {
                provider.addBoolean("shared.tlm.average_pg_dur", true);

                // render response time chart
                provider.addLink("shared.tlm.pdur", getChartTag(registerResource(new ChartResource(getReport(), "pdur",
                        WpiChartFactory.createLoadtestPageDurationMinMaxAvgChart(_analysis,
                                set_def, metric_set, PredefinedMetricDefinition.TOTAL_USERS, PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false))
                )));
            }

            // Every by-time chart here plots its metric together with TOTAL_USERS against
            // ELAPSED_TIME.
            if (_analysis.hasPagesPerSecondMetric()) {
                // add the pages/sec chart
                provider.addBoolean("shared.tlm.pages_per_sec", true);
                provider.addLink("shared.tlm.pps", getChartTag(registerResource(new ChartResource(getReport(), "pps",
                        WpiChartFactory.createChart(
                                set_def, metric_set,
                                new MetricDefinition[]{PredefinedMetricDefinition.PAGES_PER_SEC, PredefinedMetricDefinition.TOTAL_USERS},
                                PredefinedMetricDefinition.ELAPSED_TIME,
                                true, true, false, false)))));
            }

            // Same OUT/IN rule as the by-users bandwidth chart. In the one-series case TOTAL_USERS
            // is added to the metric array; in the two-series case it goes to the separate
            // argument slot after the title.
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT) >= 0) {
                provider.addBoolean("shared.tlm.has-http-bandwidth", true);
                if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_IN) < 0) {
                    provider.addLink("shared.tlm.bandwidth", getChartTag(registerResource(new ChartResource(getReport(), "bandwidth",
                            WpiChartFactory.createChart(
                                    set_def,
                                    metric_set,
                                    new MetricDefinition[]{PredefinedMetricDefinition.BANDWIDTH_OUT, PredefinedMetricDefinition.TOTAL_USERS},
                                    PredefinedMetricDefinition.ELAPSED_TIME,
                                    true, true, false, false)))));
                } else {
                    provider.addLink("shared.tlm.bandwidth", getChartTag(registerResource(new ChartResource(getReport(), "bandwidth",
                            WpiChartFactory.createChart(
                                    set_def,
                                    metric_set,
                                    new MetricDefinition[]{PredefinedMetricDefinition.BANDWIDTH_OUT, PredefinedMetricDefinition.BANDWIDTH_IN},
                                    TextFactory.getText("Bandwidth"),
                                    PredefinedMetricDefinition.TOTAL_USERS,
                                    PredefinedMetricDefinition.ELAPSED_TIME,
                                    true, true, false, false)))));
                }
            } else
                provider.addBoolean("shared.tlm.has-http-bandwidth", false);

            // Browser bandwidth by time: TX must be present, and RX only adds a second series.
            // TOTAL_USERS is carried in the array or in the title-overload slot, as for HTTP
            // bandwidth.
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC) >= 0) {
                provider.addBoolean("shared.tlm.has-browser-bandwidth", true);

                if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC) < 0) {
                    provider.addLink("shared.tlm.browser-bandwidth",
                            getChartTag(registerResource(new ChartResource(getReport(),
                                    "browser-bandwidth",
                                    WpiChartFactory.createChart(
                                            set_def,
                                            metric_set,
                                            new MetricDefinition[]{PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC, PredefinedMetricDefinition.TOTAL_USERS},
                                            PredefinedMetricDefinition.ELAPSED_TIME,
                                            true, true, false, false)))));
                } else {
                    provider.addLink("shared.tlm.browser-bandwidth",
                            getChartTag(registerResource(new ChartResource(getReport(),
                                    "browser-bandwidth",
                                    WpiChartFactory.createChart(
                                            set_def,
                                            metric_set,
                                            new MetricDefinition[]{PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC, PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC},
                                            TextFactory.getText("Bandwidth"),
                                            PredefinedMetricDefinition.TOTAL_USERS,
                                            PredefinedMetricDefinition.ELAPSED_TIME,
                                            true, true, false, false)))));
                }
            } else
                provider.addBoolean("shared.tlm.has-browser-bandwidth", false);

            // Same preference as the by-users failures: pages failed first, total errors second,
            // and nothing written when neither exists.
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED) >= 0) {
                provider.addBoolean("shared.tlm.has-failures", true);
                // The dedicated failures chart is built from the summary definition and set; its
                // last argument is false here but true in the by-users call.
                provider.addLink("shared.tlm.failures", getChartTag(registerResource(new ChartResource(getReport(), "failures",
                        WpiChartFactory.createTestFailuresChart(_analysis, set_def, metric_set, true, true, false)))));
                provider.addString("shared.tlm.failures-name", TextFactory.getText("Failures"));
                provider.addString("shared.tlm.failures-description", TextFactory.getText("SummarySection.failures.description"));
            } else if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_ERRORS) >= 0) {
                provider.addBoolean("shared.tlm.has-failures", true);
                // The fallback errors chart adds TOTAL_USERS as a second series, matching the
                // other by-time charts.
                provider.addLink("shared.tlm.failures", getChartTag(registerResource(new ChartResource(getReport(), "failures",
                        WpiChartFactory.createChart(set_def, metric_set,
                                new MetricDefinition[]{PredefinedMetricDefinition.TOTAL_ERRORS, PredefinedMetricDefinition.TOTAL_USERS},
                                PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false)))));
                // Shared name and description keys for the by-time failures chart, taken from the
                // errors metric definition in this fallback.
                provider.addString("shared.tlm.failures-name", PredefinedMetricDefinition.TOTAL_ERRORS.getName());
                provider.addString("shared.tlm.failures-description", PredefinedMetricDefinition.TOTAL_ERRORS.getDescription());
            }

            // Fetches the same summary definition as set_def again, typed as
            // TestSummaryMetricDefinition for the waiting-users chart; its metric set is looked up
            // from the map once more below.
            TestSummaryMetricDefinition summary_set_def = result.getDefinition().getTestSummaryDefinition();
            if (result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.BUSY_PAGE_USERS) >= 0) {
                // This availability key differs from the by-users one
                // ("waiting_users_by_users_available"), so each view is flagged on its own.
                provider.addBoolean("shared.tlm.waiting_users_available", true);
                provider.addLink("shared.tlm.waitusers", getChartTag(
                        registerResource(new ChartResource(getReport(), "waitusers",
                                WpiChartFactory.createWaitingUsersChart(_analysis, summary_set_def, result.getMetricSetMap().getSet(summary_set_def.getSetId()),
                                        true, true, false, true)))));
            }
        }
    }

    @Override
    protected void initializeDataProvider(ReportSectionDataProvider provider) {
        // Base-class entries are added before this section's own charts, tables and values.
        super.initializeDataProvider(provider);

        LoadtestResult result = _analysis.getResult();

        // Each helper checks its own condition, so all three are called unconditionally and add
        // nothing when their flag or goal settings are off.
        analyzeByTime(provider, result);

        analyzeByUsers(provider);

        analyzePerformanceGoals(provider);

        // Headline figures are added whatever analysis flags are set, so the template always has
        // these keys.
        provider.addString("user_capacity", _analysis.getUserCapacity().getEstimatedCapacity());
        provider.addString("maximum_users", _analysis.getMaxUsers());
        provider.addString("start_time", _analysis.getStartTime());
        provider.addString("duration", _analysis.getDuration());
        provider.addString("total_repeats", _analysis.getTotalRepeats());
        provider.addString("total_repeats_label", _analysis.getTotalRepeatsLabel());
        provider.addString("total_hits", _analysis.getTotalHits());
        provider.addString("peak_hit_rate", _analysis.getPeakHitsSec());
        provider.addString("peak_transfer_speed", _analysis.getPeakTransferSpeed());
        provider.addString("peak_cases_min", _analysis.getPeakCasesMin());
        provider.addString("total_failures", _analysis.getTotalFailures());
        provider.addString("total_failures_label", _analysis.getTotalFailuresLabel());

    }

    /**
     * By-time section content: a hits/sec chart whenever the flag is on, a cases/min chart and
     * detailed duration charts only when their metrics exist, and the summary table with its
     * export link.
     */
    private void analyzeByTime(ReportSectionDataProvider provider, LoadtestResult result) {
        if (provider.getBoolean("analyze_by_time")) {
            // by time charts (hits, cases, durations) and summary table
            MetricSetDefinition set_def = result.getDefinition().getTestSummaryDefinition();
            // Same definition and map lookup as in the shared provider, repeated because this
            // section-local provider is filled separately.
            IMetricSet metric_set = result.getMetricSetMap().getSet(set_def.getSetId());

            // render HPS chart together with total users
            provider.addLink("hps", getChartTag(registerResource(new ChartResource(getReport(), "hps",
                    WpiChartFactory.createChart(
                            set_def,
                            metric_set,
                            new MetricDefinition[]{PredefinedMetricDefinition.HITS_SEC, PredefinedMetricDefinition.TOTAL_USERS},
                            PredefinedMetricDefinition.ELAPSED_TIME,
                            true, true, false, false)
            ))));

            // render CPM chart (if case data is available) together with total users
            if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.CASES_PER_MIN) >= 0) {
                // Only written when cases/min is defined; there is no explicit false.
                provider.addBoolean("cases_per_min_available", true);
                provider.addLink("cpm", getChartTag(registerResource(new ChartResource(getReport(), "cpm",
                        WpiChartFactory.createChart(
                                set_def,
                                metric_set,
                                new MetricDefinition[]{PredefinedMetricDefinition.CASES_PER_MIN, PredefinedMetricDefinition.TOTAL_USERS},
                                PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false))
                )));
            }

            // Detailed durations add a plain detail chart. The colored variant and its legend
            // table are added only when there are at least two profile entries.
            if (_analysis.hasDetailedPageDurationMetrics()) {
                // render detailed response time chart
                provider.addBoolean("detailed_durations_available", true);
                provider.addLink("pdurdetail", getChartTag(registerResource(new ChartResource(getReport(), "pdurdetail",
                        WpiChartFactory.createPageDurationDetailChart(_analysis, true, true, true, true))
                )));

                // render colored detailed response time chart (if there is more than one profile entry)
                if (_analysis.getProfileEntries().size() > 1) {
                    // Example: one profile entry writes false and no legend table; two entries
                    // write true and add the colored chart and the testcase table. If detailed
                    // durations are unavailable, this key is not written at all.
                    provider.addBoolean("colored_detailed_durations_available", true);
                    provider.addLink("pdurdetailcolor", getChartTag(
                            registerResource(new ChartResource(getReport(), "pdurdetailcolor",
                                    WpiChartFactory.createPageDurationDetailChart(_analysis, false, true, true, false))
                            )));

                    // add testcase legend table
                    TabularDataListProvider testcase_table = new TabularDataListProvider(
                            new AbbreviatedTabularDataProvider(_analysis.getTestcaseAnalysis().getTestcaseListModel()),
                            getReport().getMetricRenderingContext());
                    // Two alignments are given, centered then left, for the first two columns of
                    // the legend table.
                    testcase_table.setColumnAlignment(new ReportTableColumn.Alignment[] {
                            ReportTableColumn.Alignment.CENTER, ReportTableColumn.Alignment.LEFT});
                    provider.addTable("testcase", testcase_table);
                } else
                    provider.addBoolean("colored_detailed_durations_available", false);
            }

            // load summary metrics table
            MetricSetTabularModel table_model = _analysis.getTableModel();

            // The same table model backs both the export and the displayed table, and both are
            // registered under the name "summary".
            provider.addLink("summary", getExportLink(registerResource(new ExportResource(getReport(), "summary", table_model))));
            provider.addTable("summary", new TabularDataListProvider(table_model, getReport().getMetricRenderingContext()));
        }
    }

    /**
     * By-users section content: hits/sec and cases/min charts against user level, plus the
     * user-level table and its export. Unlike the by-time block, the cases/min chart is added
     * without checking that the metric is defined.
     */
    private void analyzeByUsers(ReportSectionDataProvider provider) {
        if (provider.getBoolean("analyze_by_users")) {

            // by users charts (hps, cpm) and user level table
            MetricSetDefinition userlevel_metric_def = _analysis.getUserLevelMetricSetDefinition();
            IMetricSet userlevel_metric_set = _analysis.getUserLevelMetricSet();

            provider.addLink("hps-byusers", getChartTag(registerResource(new ChartResource(getReport(), "hps-byusers",
                    WpiChartFactory.createChart(
                            userlevel_metric_def,
                            userlevel_metric_set,
                            new MetricDefinition[]{PredefinedMetricDefinition.HITS_SEC},
                            PredefinedMetricDefinition.USER_LEVEL,
                            true, true, false, true))
            )));

            provider.addLink("cpm-byusers", getChartTag(
                    registerResource(new ChartResource(getReport(), "cpm-byusers",
                            WpiChartFactory.createChart(
                                    userlevel_metric_def,
                                    userlevel_metric_set,
                                    new MetricDefinition[]{PredefinedMetricDefinition.CASES_PER_MIN},
                                    PredefinedMetricDefinition.USER_LEVEL,
                                    true, true, false, true))
                    )));

            // The table is built from the user-level definition and set together with the
            // predefined REPORT_SUMMARY_USERLEVEL_METRICS argument.
            MetricSetTabularModel userlevel_table_model = new
                    CustomMetricSetTabularModel(userlevel_metric_def,
                    userlevel_metric_set, PredefinedMetricDefinition.REPORT_SUMMARY_USERLEVEL_METRICS);

            // The table is added under "userlevel"; its export below uses a different resource
            // name, "summary_users", from its link key, "userlevel-export".
            provider.addTable("userlevel", new TabularDataListProvider(userlevel_table_model, getReport().getMetricRenderingContext()));
            provider.addLink("userlevel-export", getExportLink(registerResource(new ExportResource(getReport(), "summary_users", userlevel_table_model))));
        }
    }

    private void analyzePerformanceGoals(ReportSectionDataProvider provider) {
        // Goals are shown only when the parent profile has a failure-rate goal and summary-level
        // page failure analysis is enabled. When the goal is null, the settings are not consulted,
        // and the disabled branch adds only the false flag.
        if (_analysis.getResult().getParentProfile().getFailureRateGoal() == null ||
                !_analysis.getResult().getAnalysisSettings().isSummaryLevelPageFailureAnalysisEnabled())
            provider.addBoolean("performance_goals_enabled", false);
        else {
            provider.addBoolean("performance_goals_enabled", true);
            MetricSetDefinition perfgoal_metric_def = _analysis.getPerformanceGoalMetricSetDefinition();
            IMetricSet perfgoal_metric_set = _analysis.getPerformanceGoalMetricSet();
            // A single table model feeds both the export link and the displayed goals table.
            MetricSetTabularModel perfgoal_table_model = new SimpleMetricSetTabularModel(perfgoal_metric_def, perfgoal_metric_set);
            provider.addLink("perfgoals-export", getExportLink(registerResource(new ExportResource(getReport(), "testcase_goals", perfgoal_table_model))));

            TabularDataListProvider perfgoal_data = new TabularDataListProvider(perfgoal_table_model, getReport().getMetricRenderingContext());

            // first column is left aligned, the rest are centered
            int num_columns = perfgoal_table_model.getNumberColumns();
            ReportTableColumn.Alignment[] alignment = new ReportTableColumn.Alignment[num_columns + 2];
            alignment[0] = ReportTableColumn.Alignment.LEFT;
            for (int i = 1; i < alignment.length; i++)
                alignment[i] = ReportTableColumn.Alignment.CENTER;
            // Alignment is set on the list provider before it is added, so the table is added with
            // its alignment already in place.
            perfgoal_data.setColumnAlignment(alignment);
            provider.addTable("perfgoal", perfgoal_data);
        }
    }
}
