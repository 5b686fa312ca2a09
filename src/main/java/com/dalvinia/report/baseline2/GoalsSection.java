/*
 * Builds the performance-goals section of the baseline report. It takes the profile-level goals
 * table from the model and exposes it both as an exportable resource and as template data under
 * the key "table". It also adds one PageGoalsSection child per HTTP testcase analysis held by the
 * model's goals analysis.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

public class GoalsSection extends CompoundSection
{
    public static final String  NAME = "goals";

    private MetricSetTabularModel _table_model;
    public GoalsSection(ReportSection parent, BaselineReportModel model)
    {
        super(parent,NAME);
        _table_model = model.getProfileGoalsAnalysis().getTableModel();
        registerResource(new ExportResource(getReport(),"table",_table_model));

        // Children follow the order of the analysis list, which ProfileGoalsAnalysis builds in the
        // order of the profile's entries.
        for (PageGoalsAnalysis testcase_goals : model.getProfileGoalsAnalysis().getTestcasePagesGoalAnalysis())
        {
            addSection(new PageGoalsSection(this,testcase_goals));
        }
    }

    @Override
    protected String getTemplateName()
    { return "baseline/Goals.html"; }

    @Override
    public String getTitle()
    { return TextFactory.getText("Performance_Goals"); }

    @Override
    protected void registerData(HashMap report_data)
    {
        super.registerData(report_data);
        // The same table model backs both the export resource and the rendered table, so both show
        // identical rows.
        report_data.put("table",new TabularDataListProvider(_table_model,getReport().getMetricRenderingContext()));
    }
}
