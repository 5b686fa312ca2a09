/*
 * Builds the bandwidth part of the baseline report as a compound section. It registers a
 * bandwidth-requirements chart resource built from the shared report model. It then nests a
 * minimum-bandwidth table section and a per-testcase bandwidth section under itself, and supplies
 * the template name plus the localized title, description and chart captions.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class BandwidthSection extends CompoundSection
{
    public static final String      NAME = "bandwidth";

    public BandwidthSection(ReportSection parent, BaselineReportModel model)
    {
        super(parent,NAME);
        registerResource(
                new ChartResource(getReport(),"bandwidth",WpiChartFactory.createBandwidthRequirementsChart(model))
        );
        // Both children receive the same model instance as this section, so all three read the
        // same analysis data.
        addSection(new MinimumBandwidthSection(this,model));
        addSection(new TestcaseBandwidthSection(this,model));
    }

    @Override
    protected String getTemplateName() { return "baseline/Bandwidth.html"; }

    @Override
    public String getTitle() { return TextFactory.getText("Bandwidth_Analysis"); }

    @Override
    public String getDescription()
    { return TextFactory.getText("Baseline.Bandwidth.description"); }

    public String getChartTitle() { return TextFactory.getText("Baseline.Bandwidth.chart_title"); }
    public String getChartDescription() { return TextFactory.getText("Baseline.Bandwidth.chart_description"); }
}
