/*
 * Assembles the second baseline performance report for one load profile. The constructor builds a
 * single BaselineReportModel from the profile and its analysis settings, and passes it to the
 * summary, bandwidth and goals sections. These sections hang off the root section between a header
 * and a footer. Header strings are then added to the report's data provider before the shared
 * provider is initialized.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;

public class BaselineReport2 extends CompoundReport
{
    public static final String      REPORT_ID = "baseline2";
    public BaselineReport2(LoadProfile load_profile)
    {
        // The profile's name serves both as the report name and as the second header title below.
        super(load_profile.getName());
        BaselineReportModel model = new BaselineReportModel(load_profile,load_profile.getAnalysisSettings());
        setHeaderSection(new HeaderSection(getRootSection()));
        addSection(new SummarySection(getRootSection(),model));
        addSection(new BandwidthSection(getRootSection(),model));
        addSection(new GoalsSection(getRootSection(),model));
        setFooterSection(new FooterSection(getRootSection()));
        ReportDataProvider provider = getReportDataProvider();
        provider.addString("header.title1",TextFactory.getText("Baseline_Performance_Analysis"));
        provider.addString("header.title2",load_profile.getName());
        // Runs last, after every section and header string has been added.
        initializeSharedDataProvider();
    }

    /**
     * Return the default section of this report, which is the section which is initially
     * displayed in the HTML report.
     */
    @Override
    public ReportSection getDefaultSection()
    {
        return getRootSection().getSectionByName("Summary");
    }


    /**
     * Return the unique, internal report key for the report
     */
    @Override
    public String getReportKey()
    { return REPORT_ID; }

}
