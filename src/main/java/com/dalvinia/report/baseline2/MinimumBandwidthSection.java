/*
 * Renders the estimated minimum-bandwidth table inside its parent bandwidth section. The
 * constructor builds a MinimumBandwidthAnalysisFacade from the model and keeps its table model.
 * That table model is exposed both as an export resource named "minband_export" and as template
 * data under "minband_table".
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

public class MinimumBandwidthSection extends ReportSection
{
    public static final String  NAME = "min_bandwidth";

    private MetricSetTabularModel _table_model;
    public MinimumBandwidthSection(ReportSection parent, BaselineReportModel model)
    {
        super(parent,NAME);
        // A new facade is created here, so the analysis runs once, when the section is
        // constructed.
        _table_model = new MinimumBandwidthAnalysisFacade(model).getTableModel();
        registerResource(new ExportResource(getReport(),"minband_export",_table_model));
    }

    @Override
    protected String getTemplateName()
    { return "baseline/MinimumBandwidth.html"; }

    @Override
    public String getTitle()
    { return TextFactory.getText("Minimum_Bandwidth_Requirement_(estimated)"); }

    @Override
    protected void registerData(HashMap report_data)
    {
        super.registerData(report_data);
        report_data.put("minband_table",new TabularDataListProvider(_table_model,getReport().getMetricRenderingContext()));
    }

    /**
     * Not navigable on its own; isShownInParent below places it among the parent's data set
     * sections.
     */
    @Override
    public boolean isNavigable()
    { return false; }

    /**
     * Return true if the section is shown in the parent's data set sections, false if it is shown
     * in the parent's next level down
     */
    @Override
    public boolean isShownInParent()
    { return true; }
}
