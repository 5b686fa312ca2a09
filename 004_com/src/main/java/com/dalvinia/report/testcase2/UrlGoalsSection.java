/*
 * Builds a report section, collapsed by default, that shows a goals analysis's table through the
 * "testcase/url.html" template and offers an export of the same data. The constructor caches the
 * analysis's table model, and initializeDataProvider hands that one instance to both the displayed
 * table and the registered export resource.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.baseline2.TransactionGoalsAnalysis;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

/**
 * Report section showing goal comparison for each URL in the testcase.
 *
 */
public class UrlGoalsSection extends ReportSection
{
   public UrlGoalsSection(ReportSection parent,
                          TransactionGoalsAnalysis analysis)
   {
      super(parent, NAME);
      _analysis = analysis;
      _table_model = _analysis.getTableModel();
   }

   public String getTitle()
   {
      // The title joins the localized label and the analysis title with ": ".
      return TextFactory.getText("URL_goals_for_page") + ": " +
         _analysis.getTitle();
   }

   public boolean isExpandedByDefault() {return false;}

   protected String getTemplateName()
   {
      return "testcase/url.html";
   }

   protected void initializeDataProvider(ReportSectionDataProvider provider)
   {
      super.initializeDataProvider(provider);
      // Unlike UrlSection, the table here shows the model directly with the report's rendering
      // context, with no abbreviating wrapper.
      provider.addTable("table", new TabularDataListProvider(
         _table_model, getReport().getMetricRenderingContext()));
      provider.addLink("export", getExportLink(registerResource(
         new ExportResource(getReport(), "export", _table_model))));
   }

   private TransactionGoalsAnalysis _analysis;

   private MetricSetTabularModel _table_model;

   public static final String NAME = "url";
}
