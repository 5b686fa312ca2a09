/*
 * Builds a report section, collapsed by default, that lists per-URL data from a
 * PageAnalysisFacade, using the same "testcase/url.html" template and "url" name as
 * UrlGoalsSection. Its table model is read once in the constructor and feeds both the on-page
 * table and the export link.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

/**
 * Report section showing information about each URL in the testcase.
 *
 */
public class UrlSection extends ReportSection
{
   public UrlSection(ReportSection parent, PageAnalysisFacade analysis)
   {
      super(parent, NAME);
      _analysis = analysis;
      _table_model = _analysis.getTableModel();
   }

   public String getTitle()
   {
      return TextFactory.getText("URLs_for_page") + ": " +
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
      // The displayed table goes through an AbbreviatedTabularDataProvider wrapper, while the
      // export resource below receives the unwrapped model.
      provider.addTable("table", new TabularDataListProvider(
         new AbbreviatedTabularDataProvider(_table_model),
         getReport().getMetricRenderingContext()));
      // The export resource is registered with the section, and its link is published to the
      // template under "export".
      provider.addLink("export", getExportLink(registerResource(
         new ExportResource(getReport(), "export", _table_model))));
   }

   private MetricSetTabularModel _table_model;

   private PageAnalysisFacade _analysis;

   public static final String NAME = "url";
}
