/*
 * Builds the User Capacity section of an HTML load-test report from the user-capacity analysis
 * obtained from the load-test analysis passed in. The constructor registers the section in the
 * report index under REPORT_ID. initializeSharedDataProvider writes capacity figures under
 * "shared.usercap." keys into a provider shared with other sections, while initializeDataProvider
 * fills this section's own provider with goals, a chart link, a table and an export link.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacity2AnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;

/**
 * HTML report section presenting User Capacity.
 */
public class UserCapacity2Section extends ReportSection
{
  public UserCapacity2Section(ReportSection parent, LoadtestAnalysisFacade analysis)
  {
    super(parent, REPORT_ID);
    // The section is indexed under REPORT_ID as soon as it is created, before its analysis fields
    // are assigned.
    getReport().getIndex().addEntry(REPORT_ID, this);

    _parent_analysis = analysis;
    _analysis = analysis.getUserCapacity();
  }

  public String getTitle()
  {
    return TextFactory.getText("User_Capacity");
  }

  public String getDescription()
  {
    return TextFactory.getText("UserCapacity2Section.description");
  }

  protected String getTemplateName()
  {
    return "loadtest/UserCapacity2.html";
  }

  public void initializeSharedDataProvider(ReportDataProvider provider)
  {
    provider.addString("shared.usercap.est_cap", _analysis.getEstimatedCapacity());
    // The has_2nd_line flag is written in both branches, so templates can test it safely, while
    // the line text itself is added only when the line exists.
    if (_analysis.hasSecondCapacityLine())
    {
      provider.addBoolean("shared.usercap.has_2nd_line", true);
      provider.addString("shared.usercap.2nd_line", _analysis.getSecondCapacityLine());
    }
    else
    {
      provider.addBoolean("shared.usercap.has_2nd_line", false);
    }
    if (_analysis.hasThirdCapacityLine())
    {
      provider.addBoolean("shared.usercap.has_3rd_line", true);
      provider.addString("shared.usercap.3rd_line", _analysis.getThirdCapacityLine());
    }
    else
    {
      provider.addBoolean("shared.usercap.has_3rd_line", false);
    }
    // The maximum users analyzed is always added, whatever the capacity lines are.
    provider.addString("shared.usercap.max_users", _analysis.getMaximumUsersAnalyzed());
  }

  protected void initializeDataProvider(ReportSectionDataProvider provider)
  {
    // The superclass's entries are added first, so they remain even when the lite check below
    // returns early.
    super.initializeDataProvider(provider);
    
    if (_parent_analysis.areLiteRestrictionsEnabled())
    {
      // With lite restrictions, none of the goals, chart, table or export entries are added, and
      // templates reading them get the parent chain's placeholders.
      return;
    }

    provider.addString("goals_total", _analysis.getTotalGoals());
    provider.addString("goals_page", _analysis.getPageGoals());
    provider.addString("goals_txn", _analysis.getTransactionGoals());
    provider.addString("goals_test", _analysis.getTestGoals());

    // The chart is registered as a report resource named "usercap", and the tag returned for it is
    // stored as the "chart" link.
    provider.addLink("chart", getChartTag(registerResource(new ChartResource(getReport(), "usercap", WpiChartFactory.createUserCapacity2Chart(_analysis)))));

    // The table is rendered with the report's metric rendering context, so number formatting
    // follows the report rather than this section.
    provider.addTable("table", new TabularDataListProvider(_analysis.getTableModel(), getReport().getMetricRenderingContext()));

    // The same table model is registered again as an export resource, so the export link carries
    // the same data as the displayed table.
    provider.addLink("export", getExportLink(registerResource(new ExportResource(getReport(), "usercap", _analysis.getTableModel()))));
  }

  private final UserCapacity2AnalysisFacade _analysis;

  private final LoadtestAnalysisFacade _parent_analysis;

  public static final String REPORT_ID = "UserCapacity";
}
