/*
 * Groups the slowest-pages analysis into two SlowestPagesDetailSection children, one for average
 * duration and one for maximum duration. Each child gets the per-time and per-user analyses for
 * its metric, and the section registers itself in the report index under "ppd".
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class SlowestPagesSection extends CompoundSection
{
    public static final String REPORT_ID = "ppd";

    public SlowestPagesSection(ReportSection parent, LoadtestAnalysisFacade analysis)
    {
        super(parent, REPORT_ID);

        // The index entry is made before the children are added.
        getReport().getIndex().addEntry(REPORT_ID, this);

        // The AVG_DUR child is added first. SlowestPagesDetailSection builds that metric's charts
        // in the shared provider.
        addSection(new SlowestPagesDetailSection(this, analysis.getPeakPageAnalysis(PredefinedMetricDefinition.AVG_DUR),
                                                        analysis.getPeakPageAnalysisByUsers(PredefinedMetricDefinition.AVG_DUR)));
        addSection(new SlowestPagesDetailSection(this, analysis.getPeakPageAnalysis(PredefinedMetricDefinition.MAX_DUR),
                                                        analysis.getPeakPageAnalysisByUsers(PredefinedMetricDefinition.MAX_DUR)));
    }

    @Override
    public String getTitle()
    {
        return TextFactory.getText("Slowest_Pages");
    }

    @Override
    public boolean isExpandedByDefault()
    {
        return true;
    }
}
