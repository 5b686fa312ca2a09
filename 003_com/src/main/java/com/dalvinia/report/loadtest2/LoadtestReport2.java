/*
 * Assembles the load test report from a result. It creates one analysis facade, applies the chart
 * size and logo settings, then adds a header, the content sections and a footer. When the load
 * profile collected bandwidth metrics only, five sections are left out: executive summary, user
 * capacity, performance goals, slowest pages and configuration. Report-wide strings and flags are
 * added to the report data provider before initializeSharedDataProvider is called.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;

public class LoadtestReport2 extends CompoundReport
{
    public static final String REPORT_ID = "loadtest2";

    private LoadtestAnalysisFacade _analysis;

    public LoadtestReport2(LoadtestResult result)
    {
        super(result.getName());

        LoadtestAnalysisSettings analysis_settings = result.getAnalysisSettings();
        // Created once here and passed to every section, so all sections share the same analysis
        // object.
        _analysis = new LoadtestAnalysisFacade(result, analysis_settings);

        setDefaultChartSize(analysis_settings.getChartSize());

        setCustomLogo(analysis_settings.getCustomLogoPath());

        // True when the load profile's metric collection config reports bandwidth metrics only. It
        // decides which sections are added, and getDefaultSection repeats the same check.
        boolean limited_metric = result.getLoadProfile().getMetricCollectionConfig().isBandwidthMetricsOnly();

        // Add and configure the default header and footer
        HeaderSection header = new HeaderSection(getRootSection());
        setHeaderSection(header);

        if (!limited_metric)
        {
            addSection(new ExecutiveSummarySection(getRootSection(), _analysis));

            addSection(new UserCapacity2Section(getRootSection(), _analysis));

            addSection(new PerformanceGoalsSection(getRootSection(), _analysis));

            addSection(new SlowestPagesSection(getRootSection(), _analysis));
        }

        // Errors, servers, detailed metrics and engines are added whether or not limited_metric is
        // set.
        addSection(new ErrorsSection(getRootSection(), _analysis));

        addSection(new ServersSection(getRootSection(), _analysis));

        addSection(new DetailedMetricsSection(getRootSection(), _analysis));

        if (!limited_metric)
            addSection(new ConfigurationSection(getRootSection(), _analysis));

        addSection(new EnginesSection(getRootSection(), _analysis));


        FooterSection footer = new FooterSection(getRootSection());
        setFooterSection(footer);

        // analyze_by_users is the same key name that ExecutiveSummarySection reads from its
        // section data provider. These values are added before initializeSharedDataProvider is
        // called.
        ReportDataProvider data = getReportDataProvider();

        data.addString("header.title1", TextFactory.getText("Load_Test_Report"));
        data.addString("header.title2", _analysis.getName());

        data.addBoolean("analyze_by_users", _analysis.getResult().getAnalysisSettings().isAnalyzeByUsersEnabled());
        data.addBoolean("analyze_by_time", _analysis.getResult().getAnalysisSettings().isAnalyzeByTimeEnabled());

        initializeSharedDataProvider();

    }

    /**
     * Mirrors the bandwidth-only check in the constructor. In that mode no executive summary
     * section is added, so the lookup falls back to the section named Summary.
     */
    public ReportSection getDefaultSection()
    {
        if (_analysis.getResult().getLoadProfile().getMetricCollectionConfig().isBandwidthMetricsOnly())
            return getRootSection().getSectionByName("Summary");
        else
            return getRootSection().getSectionByName(ExecutiveSummarySection.NAME);
    }

    public String getReportKey()
    {
        return REPORT_ID;
    }

    public LoadtestAnalysisFacade getAnalysis() { return _analysis; }
}
