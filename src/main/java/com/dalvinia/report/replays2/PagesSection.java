/*
 * Report section for one replay's page metrics table. The constructor takes the metric table model
 * from the testcase analysis facade once. It registers that model as the "export" resource.
 * registerData passes the same model to the template as "table", wrapped with the report's metric
 * rendering context, so the export and the rendered page use one data source.
 */
package com.dalvinia.report.replays2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.HashMap;

public class PagesSection extends ReportSection {
  private TestcaseReportModel _model;
  private MetricSetTabularModel _table_model;

  public static final String NAME = "Summary";

  public PagesSection(ReportSection parent, TestcaseReportModel model) {
    super(parent, NAME);
    _model = model;

    // The model is fetched only here, so the export and the template always share the same
    // instance.
    _table_model = _model.getTestcaseAnalysisFacade().getTableModel();
    registerResource(new ExportResource(getReport(), "export", _table_model));
  }

  @Override
  public String getTitle() {
    return TextFactory.getText("Testcase") + ": " + _model.getParentName();
  }

  @Override
  public String getDescription() {
    return TextFactory.getText("Replay") + ": " + _model.getTestcase().getName();
  }

  @Override
  protected String getTemplateName() {
    return "replays/Pages.html";
  }

  @Override
  protected void registerData(HashMap report_data) {
    super.registerData(report_data);

    report_data.put("table", new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext()));
  }
}
