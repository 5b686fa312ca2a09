/*
 * Shows the user-capacity analysis that the load test analysis facade provides through
 * getUserCapacity. The shared provider gets the estimated capacity, the maximum users analyzed,
 * and optional second and third capacity lines, each with an explicit true or false flag. The
 * section's own provider gets goal counts, a capacity chart, and a table whose model also backs
 * the export link.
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

public class UserCapacity2Section extends ReportSection
{
  /**
   * Holds only the user-capacity part of the load test analysis; it is taken once in the
   * constructor.
   */
  private UserCapacity2AnalysisFacade _analysis;
  public static final String REPORT_ID = "UserCapacity";
  
  public UserCapacity2Section( ReportSection parentSection, LoadtestAnalysisFacade analysis )
  {
    super( parentSection, REPORT_ID );
    // Unlike the summary section, this one is indexed only by REPORT_ID, not by the analysis
    // object.
    getReport().getIndex().addEntry( REPORT_ID, this );    
    
    _analysis = analysis.getUserCapacity();
  }
  
  public String getTitle()
  {
    return TextFactory.getText( "User_Capacity" );
  }
  
  public String getDescription()
  {
    return TextFactory.getText( "UserCapacity2Section.description" );
  }

  @Override
  protected String getTemplateName()
  {    
    return "loadtest/UserCapacity2.html";
  }
  
  @Override
  public void initializeSharedDataProvider( ReportDataProvider dataProvider )
  {
    dataProvider.addString( "shared.usercap.est_cap", _analysis.getEstimatedCapacity() );
    
    // The has_2nd_line flag is always set, but the line text only when it is true, so a template
    // reading the text should check the flag first.
    if( _analysis.hasSecondCapacityLine() )
    {
      dataProvider.addBoolean( "shared.usercap.has_2nd_line", true );
      dataProvider.addString( "shared.usercap.2nd_line", _analysis.getSecondCapacityLine() );
    } else {
      dataProvider.addBoolean( "shared.usercap.has_2nd_line", false );            
    }
    
    if( _analysis.hasThirdCapacityLine() )
    {
      dataProvider.addBoolean( "shared.usercap.has_3rd_line", true );
      dataProvider.addString( "shared.usercap.3rd_line", _analysis.getThirdCapacityLine() );
    } else {
      dataProvider.addBoolean( "shared.usercap.has_3rd_line", false );
    }
    
    dataProvider.addString( "shared.usercap.max_users", _analysis.getMaximumUsersAnalyzed() );
    
  }
   
  @Override
  protected void initializeDataProvider( ReportSectionDataProvider dataProvider )
  {
    super.initializeDataProvider( dataProvider );
    dataProvider.addString( "goals_total", _analysis.getTotalGoals() );
    dataProvider.addString( "goals_page", _analysis.getPageGoals() );
    dataProvider.addString( "goals_txn", _analysis.getTransactionGoals() );
    dataProvider.addString( "goals_test", _analysis.getTestGoals() );
    
    // The chart resource and the export resource below both use the name "usercap".
    dataProvider.addLink("chart", getChartTag( 
      registerResource(
        new ChartResource( getReport(), "usercap",
          WpiChartFactory.createUserCapacity2Chart(_analysis) ))) );
    dataProvider.addTable( "table", new TabularDataListProvider( _analysis.getTableModel(), getReport().getMetricRenderingContext() ) );
    dataProvider.addLink( "export", getExportLink( registerResource( new ExportResource( getReport(), "usercap", _analysis.getTableModel() ) ) ) );
  }
}
