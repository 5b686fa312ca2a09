/*
 * Builds the load configuration page of the report for the loadtest/Configuration.html template.
 * The constructor only stores the analysis facade, and initializeDataProvider does the rest. It
 * first lets the parent seed the provider, then adds the test configuration strings and a
 * profile-entry table. Last, it adds a flat set of per-testcase keys plus the list of prefixes the
 * template needs to find them.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationSection extends ReportSection
{
    public static final String REPORT_ID = "configuration";

    /**
     * Analysis facade from the constructor; read only in initializeDataProvider.
     */
    private LoadtestAnalysisFacade _analysis;

    public ConfigurationSection(ReportSection parent, LoadtestAnalysisFacade analysis)
    {
        super(parent, REPORT_ID);
        _analysis = analysis;
    }

    protected String getTemplateName() { return "loadtest/Configuration.html"; }

    public String getTitle() { return TextFactory.getText("Load_Configuration"); }

    public String getDescription() { return TextFactory.getText("ConfigurationSection.description"); } //$NON-NLS-1$

    protected void initializeDataProvider(ReportSectionDataProvider data)
    {
        super.initializeDataProvider(data);

        data.addString("test_duration", _analysis.getConfig().getTestDuration());
        data.addString("start_users", _analysis.getConfig().getStartUsers());
        data.addString("increment", _analysis.getConfig().getIncrementDescription());
        data.addString("limit_users", _analysis.getConfig().getLimitToUsers());
        // Of the configuration values, only the estimated end users is formatted here, as an
        // integer. The others are added exactly as the configuration returns them.
        data.addString("est_users", NumberUtil.formatInteger(_analysis.getConfig().getEstimatedEndUsers()));

        data.addTable("testcase_table", new TabularDataListProvider(_analysis.getProfileEntryProvider(), getReport().getMetricRenderingContext()));

        // Each testcase gets a prefix tc0, tc1 and so on, in iteration order. With no testcases,
        // the list stays empty and no tc keys are added.
        List testcase_list = new ArrayList();
        int testcase_count = 0;

        for (TestcaseReportModel t : _analysis.getTestcase())
        {
            // For example, the third testcase has a counter of 2, which gives prefix tc2 and keys
            // such as tc2.name and tc2.num_pages.
            String prefix = "tc" + testcase_count;
            testcase_list.add(prefix);
            data.addString(prefix + ".name", t.getName());
            data.addString(prefix + ".num_pages", t.getNumberPages());
            data.addString(prefix + ".num_urls", t.getNumberTransactions());
            data.addString(prefix + ".num_images", t.getNumberImages());
            data.addString(prefix + ".total_size", t.getTotalSize());
            data.addString(prefix + ".avg_page_size", t.getAveragePageSize());
            data.addString(prefix + ".total_image_size", t.getTotalImageSize());
            data.addString(prefix + ".avg_image_size", t.getAverageImageSize());
            testcase_count++;
        }

        // Added after the loop, so it holds every prefix. The template can walk this list and join
        // each prefix with a field suffix to read that testcase's values.
        data.addStringList("testcase_list", testcase_list);

    }
}
