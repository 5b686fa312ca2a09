/*
 * Shows the per-page goal table of one testcase within the goals section. It takes the table model
 * from its PageGoalsAnalysis and registers it both as an export resource named "table" and as
 * template data under the same key. It titles itself with a localized prefix followed by the
 * testcase name.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

public class PageGoalsSection extends ReportSection
{
    public static final String  NAME = "pagegoals";

    private PageGoalsAnalysis _testcase_goals;
    private MetricSetTabularModel _table_model;
    public PageGoalsSection(ReportSection parent, PageGoalsAnalysis testcase_goals)
    {
        super(parent,NAME);
        // The analysis has already built its metric set in its own constructor, so the table model
        // is complete here.
        _table_model = testcase_goals.getTableModel();
        _testcase_goals = testcase_goals;
        registerResource(new ExportResource(getReport(),"table",_table_model));
    }

    @Override
    protected String getTemplateName()
    { return "baseline/PageGoals.html"; }

    @Override
    public String getTitle()
    { return TextFactory.getText("Baseline.PageGoals.title")+" "+_testcase_goals.getTestcase().getName(); }

    @Override
    protected void registerData(HashMap report_data)
    {
        super.registerData(report_data);
        report_data.put("table",new TabularDataListProvider(_table_model,getReport().getMetricRenderingContext()));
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
