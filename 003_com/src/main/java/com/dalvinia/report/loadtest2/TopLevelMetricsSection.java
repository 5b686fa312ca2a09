/*
 * Builds the top-level summary section of a load test report from a LoadtestAnalysisFacade.
 * initializeSharedDataProvider publishes chart links, flags and labels under "shared.tlm." keys.
 * initializeDataProvider fills this section's own provider by calling analyzeByTime,
 * analyzeByUsers and analyzePerformanceGoals, then adds summary strings. Both providers gate their
 * charts on the "analyze_by_time" and "analyze_by_users" booleans read from the provider. Every
 * chart follows the same path: WpiChartFactory builds it, a ChartResource wraps it,
 * registerResource adds it to the report, and getChartTag turns it into the link that is stored.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

public class TopLevelMetricsSection extends ReportSection
{
  /**
   * Source of every metric set, chart input and summary value in this section; set once in the
   * constructor and never replaced.
   */
  private LoadtestAnalysisFacade _analysis;
  
  /**
   * Serves both as the section id passed to the superclass and as one of the two index keys.
   */
  public static final String REPORT_ID = "Summary";
    
  public TopLevelMetricsSection( ReportSection parentSection, LoadtestAnalysisFacade analysis )
  {
    super( parentSection, REPORT_ID );
    _analysis = analysis;
    
    // Adds two index entries that point to this section, one keyed by the analysis facade and one
    // by REPORT_ID.
    getReport().getIndex().addEntry( analysis, this );
    getReport().getIndex().addEntry( REPORT_ID, this );    
  }
  
  public String getTitle()
  {
    return TextFactory.getText( "Top-level_Metrics" );
  }
  
  public String getDescription()
  {
    return TextFactory.getText( "SummarySection.description" );
  }
  @Override
  protected String getTemplateName()
  {    
    return "loadtest/TopLevelMetrics.html";
  }
  
  @Override
  public void initializeSharedDataProvider( ReportDataProvider dataProvider )
  {
    // The superclass initialization runs before any "shared.tlm." entries are added.
    super.initializeSharedDataProvider( dataProvider );
    LoadtestResult result = _analysis.getResult();
        
    //add graphs by user level
    if( dataProvider.getBoolean( "analyze_by_users" ) )
    {
      // This user-level definition and set feed every by-users chart in this branch.
      MetricSetDefinition usersDef = _analysis.getUserLevelMetricSetDefinition();
      MetricSet usersSet = _analysis.getUserLevelMetricSet();
      
      //Average Page Duration data
      if( _analysis.hasAveragePageDurationMetric() )
      {
        // This flag may be set again by the by-time branch below, which checks it first.
        dataProvider.addBoolean( "shared.tlm.average_pg_dur", true );
        dataProvider.addLink("shared.tlm.pdur-byusers", 
          getChartTag( 
            registerResource(
              new ChartResource( getReport(), "pdur-byusers",
                WpiChartFactory.createLoadtestPageDurationMinMaxAvgChart( result, usersDef, usersSet, null, PredefinedMetricDefinition.USER_LEVEL, true, true, false, true ))) ) );      
      }
    
      //Pages/sec data  
      if( result.getDefinition().getTestSummaryDefinition().findDefinitionIndex( PredefinedMetricDefinition.PAGES_PER_SEC) >= 0 )
      {
        // Whether PAGES_PER_SEC exists is checked in the test summary definition, while the chart
        // itself draws from the user-level set.
        dataProvider.addBoolean( "shared.tlm.pages_per_sec", true );
        dataProvider.addLink("shared.tlm.pps-byusers", 
          getChartTag( 
              registerResource(
                new ChartResource( getReport(), "pps-byusers",
                  WpiChartFactory.createChart( usersDef, usersSet, new MetricDefinition[]{ PredefinedMetricDefinition.PAGES_PER_SEC }, PredefinedMetricDefinition.USER_LEVEL, true, true, false, true ))) ) );      
    
      }
      
      
      //Bandwidth Data      
      if( _analysis.getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.BANDWIDTH_IN ) < 0 )
      {
        // No flag guards the bandwidth link, so it is published whenever "analyze_by_users" is
        // true. Without BANDWIDTH_IN in the analysis set definition, only BANDWIDTH_OUT is
        // charted.
        dataProvider.addLink("shared.tlm.bandwidth-byusers", 
          getChartTag( 
            registerResource(
              new ChartResource( getReport(), "bandwidth-byusers",
                WpiChartFactory.createChart( usersDef, usersSet, new MetricDefinition[]{ PredefinedMetricDefinition.BANDWIDTH_OUT }, PredefinedMetricDefinition.USER_LEVEL, true, true, false, true ))) ) );
      } else {
        // With BANDWIDTH_IN present, both directions share one chart titled by the "Bandwidth"
        // text. This overload takes that title and a null before the USER_LEVEL axis.
        dataProvider.addLink("shared.tlm.bandwidth-byusers", 
        getChartTag( 
          registerResource(
            new ChartResource( getReport(), "bandwidth-byusers",
              WpiChartFactory.createChart( usersDef, usersSet, 
                new MetricDefinition[]{ PredefinedMetricDefinition.BANDWIDTH_OUT, PredefinedMetricDefinition.BANDWIDTH_IN }, 
                TextFactory.getText( "Bandwidth" ), null, PredefinedMetricDefinition.USER_LEVEL, true, true, false, true ))) ) ); 
      }
      
      
      //Test Failures/Errors
      if( _analysis.getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.TOTAL_PAGES_FAILED ) >= 0 )
      {
        // TOTAL_PAGES_FAILED takes precedence over TOTAL_ERRORS. If neither metric is defined,
        // has-failures, the link and the name and description strings are all left unset.
        dataProvider.addBoolean( "shared.tlm.has-failures", true );        
        dataProvider.addLink("shared.tlm.failures-byusers", 
          getChartTag( 
              registerResource(
                new ChartResource( getReport(), "failures-byusers",
                  WpiChartFactory.createTestFailuresChart( result, usersDef, usersSet, true, true, true ))) ) );

        // The name and description come from localized text here, but from the TOTAL_ERRORS
        // definition itself in the fallback branch.
        dataProvider.addString( "shared.tlm.failures-byusers-name", TextFactory.getText( "Failures" ) );
        dataProvider.addString( "shared.tlm.failures-byusers-description", TextFactory.getText( "SummarySection.failures.byusers.description" ) );
      } else 
      if( _analysis.getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.TOTAL_ERRORS ) >= 0 )
      {
        dataProvider.addBoolean( "shared.tlm.has-failures", true );        
        dataProvider.addLink("shared.tlm.failures-byusers", 
          getChartTag( 
            registerResource(
              new ChartResource( getReport(), "failures-byusers",
                WpiChartFactory.createChart( usersDef, usersSet, new MetricDefinition[]{ PredefinedMetricDefinition.TOTAL_ERRORS }, 
                    PredefinedMetricDefinition.USER_LEVEL, true, true, false, true ))) ) );
        dataProvider.addString( "shared.tlm.failures-byusers-name", PredefinedMetricDefinition.TOTAL_ERRORS.getName() );
        dataProvider.addString( "shared.tlm.failures-byusers-description", PredefinedMetricDefinition.TOTAL_ERRORS.getDescription() );
      }      
      
      // The waiting-users chart is added only when BUSY_PAGE_USERS is in the test summary
      // definition; otherwise its availability flag stays unset.
      if( result.getDefinition().getTestSummaryDefinition().findDefinitionIndex( PredefinedMetricDefinition.BUSY_PAGE_USERS) >= 0 )
      {
        dataProvider.addBoolean( "shared.tlm.waiting_users_by_users_available", true );
        dataProvider.addLink("shared.tlm.waitusers-byusers", 
          getChartTag( 
            registerResource(
              new ChartResource( getReport(), "waitusers-byusers",
                WpiChartFactory.createWaitingUsersChart( result, usersDef, usersSet, true, true, true, true ))) ) );          
      }           
    }
        
    
    if( dataProvider.getBoolean( "analyze_by_time") )
    {
      // The by-time charts use the test summary definition, and its data set is looked up by the
      // definition's set id in the result's metric set map.
      MetricSetDefinition def = result.getDefinition().getTestSummaryDefinition();    
      MetricSet set = result.getMetricSetMap().getSet( def.getSetId() );

      //Page Duration Data
      if( _analysis.hasAveragePageDurationMetric() )
      {
        // The flag is added only if the by-users branch has not already set it. Either way it ends
        // up true.
        if( !dataProvider.getBoolean( "shared.tlm.average_pg_dur") )
          dataProvider.addBoolean( "shared.tlm.average_pg_dur", true );
      
        // By-time charts pass TOTAL_USERS as a companion metric and plot against ELAPSED_TIME,
        // where the by-users charts plot against USER_LEVEL.
        dataProvider.addLink("shared.tlm.pdur", 
          getChartTag( 
            registerResource(
              new ChartResource( getReport(), "pdur",
                WpiChartFactory.createLoadtestPageDurationMinMaxAvgChart( result, def, set, PredefinedMetricDefinition.TOTAL_USERS, PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false ))) ) );
      }
      
      //Pages/sec Data
      if( _analysis.hasPagesPerSecondMetric() )
      {
        // Here pages/sec is gated by hasPagesPerSecondMetric rather than by a definition index
        // lookup as in the by-users branch.
        if( !dataProvider.getBoolean( "shared.tlm.pages_per_sec") )
          dataProvider.addBoolean( "shared.tlm.pages_per_sec", true );
      
        dataProvider.addLink("shared.tlm.pps", 
          getChartTag( 
              registerResource(
                new ChartResource( getReport(), "pps",
                  WpiChartFactory.createChart( def, set, new MetricDefinition[]{ PredefinedMetricDefinition.PAGES_PER_SEC, PredefinedMetricDefinition.TOTAL_USERS }, PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false ))) ) );     
      }
            
      //Bandwidth Data
      if( _analysis.getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.BANDWIDTH_IN ) < 0 )
      {
        // Without BANDWIDTH_IN, BANDWIDTH_OUT and TOTAL_USERS go together in the metric array.
        dataProvider.addLink("shared.tlm.bandwidth", 
          getChartTag( 
            registerResource(
              new ChartResource( getReport(), "bandwidth",
                WpiChartFactory.createChart( def, set, new MetricDefinition[]{ PredefinedMetricDefinition.BANDWIDTH_OUT, PredefinedMetricDefinition.TOTAL_USERS }, PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false ))) ) );        
      } else {
        // With BANDWIDTH_IN present, TOTAL_USERS moves out of the array into its own argument
        // after the title.
        dataProvider.addLink("shared.tlm.bandwidth", 
          getChartTag( 
            registerResource(
              new ChartResource( getReport(), "bandwidth",
                WpiChartFactory.createChart( def, set, new MetricDefinition[]{ PredefinedMetricDefinition.BANDWIDTH_OUT, PredefinedMetricDefinition.BANDWIDTH_IN }, 
                  TextFactory.getText( "Bandwidth" ), PredefinedMetricDefinition.TOTAL_USERS, PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false ))) ) );
      }
      
      
      //Failure Data
      if( _analysis.getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.TOTAL_PAGES_FAILED ) >= 0 )
      {
        // Same precedence as the by-users branch, but stored under keys without the "-byusers"
        // suffix.
        dataProvider.addBoolean( "shared.tlm.has-failures", true );        
        dataProvider.addLink("shared.tlm.failures", 
          getChartTag( 
              registerResource(
                new ChartResource( getReport(), "failures",
                  WpiChartFactory.createTestFailuresChart( result, def, set, true, true, false ))) ) );

        dataProvider.addString( "shared.tlm.failures-name", TextFactory.getText( "Failures" ) );
        dataProvider.addString( "shared.tlm.failures-description", TextFactory.getText( "SummarySection.failures.description" ) );
      } else 
      if( _analysis.getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.TOTAL_ERRORS ) >= 0 )
      {
        dataProvider.addBoolean( "shared.tlm.has-failures", true );        
        dataProvider.addLink("shared.tlm.failures", 
          getChartTag( 
            registerResource(
              new ChartResource( getReport(), "failures",
                WpiChartFactory.createChart( def, set, new MetricDefinition[]{ PredefinedMetricDefinition.TOTAL_ERRORS, PredefinedMetricDefinition.TOTAL_USERS }, PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false ))) ) );

        dataProvider.addString( "shared.tlm.failures-name", PredefinedMetricDefinition.TOTAL_ERRORS.getName() );
        dataProvider.addString( "shared.tlm.failures-description", PredefinedMetricDefinition.TOTAL_ERRORS.getDescription() );
      }
      
      
      // sumDef is the same test summary definition as def, held in its declared type for
      // createWaitingUsersChart. Its set is fetched again by the same set id.
      TestSummaryMetricDefinition sumDef = result.getDefinition().getTestSummaryDefinition();
      
      //Waiting Users Data
      if( result.getDefinition().getTestSummaryDefinition().findDefinitionIndex( PredefinedMetricDefinition.BUSY_PAGE_USERS) >= 0 )
      {
        dataProvider.addBoolean( "shared.tlm.waiting_users_available", true );
        dataProvider.addLink("shared.tlm.waitusers", 
          getChartTag( 
            registerResource(
              new ChartResource( getReport(), "waitusers",
                WpiChartFactory.createWaitingUsersChart( result, sumDef, result.getMetricSetMap().getSet( sumDef.getSetId() ), true, true, false, true ))) ) );                
      }           
    }
  }
  
  /**
   * Order: superclass setup, then the time, users and goal parts, then scalar summary strings that
   * are added whatever the analysis flags are.
   */
  @Override
  protected void initializeDataProvider( ReportSectionDataProvider dataProvider )
  {
    super.initializeDataProvider( dataProvider );

    // The result passed in is the same one the analysis facade holds.
    analyzeByTime( dataProvider, _analysis.getResult() );
    
    analyzeByUsers( dataProvider);
    analyzePerformanceGoals( dataProvider );
    
    // This is the same estimate UserCapacity2Section publishes as "shared.usercap.est_cap", since
    // both read getEstimatedCapacity from analysis.getUserCapacity().
    dataProvider.addString( "user_capacity", _analysis.getUserCapacity().getEstimatedCapacity() );
    dataProvider.addString( "maximum_users", _analysis.getMaxUsers() );
    dataProvider.addString( "start_time", _analysis.getStartTime() );
    dataProvider.addString( "duration", _analysis.getDuration() );
    
    dataProvider.addString( "total_repeats", _analysis.getTotalRepeats() );
    dataProvider.addString( "total_repeats_label", _analysis.getTotalRepeatsLabel() );
    dataProvider.addString( "total_hits", _analysis.getTotalHits() );
    dataProvider.addString( "peak_hit_rate", _analysis.getPeakHitsSec() );
    dataProvider.addString( "peak_transfer_speed", _analysis.getPeakTransferSpeed() );    
    dataProvider.addString( "peak_cases_min", _analysis.getPeakCasesMin() );
    dataProvider.addString( "total_failures", _analysis.getTotalFailures() );
    dataProvider.addString( "total_failures_label", _analysis.getTotalFailuresLabel() );    
  }
  
  /**
   * Adds nothing unless "analyze_by_time" is true. When it is true, hits/sec and the summary table
   * are always added, and the other charts depend on which metrics exist.
   */
  private void analyzeByTime( ReportSectionDataProvider dataProvider, LoadtestResult result )
  {
    if( dataProvider.getBoolean( "analyze_by_time" ) )
    {
      MetricSetDefinition def = result.getDefinition().getTestSummaryDefinition();    
      MetricSet set = result.getMetricSetMap().getSet( def.getSetId() );
      
      // The hits/sec chart is added without any metric-presence check.
      dataProvider.addLink("hps", 
        getChartTag( 
          registerResource(
            new ChartResource( getReport(), "hps",
              WpiChartFactory.createChart( def, set, new MetricDefinition[]{ PredefinedMetricDefinition.HITS_SEC, PredefinedMetricDefinition.TOTAL_USERS }, PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false ))) ) );
    
      // When CASES_PER_MIN is missing, "cases_per_min_available" is never added at all, unlike the
      // colored-durations flag, which is set to false explicitly.
      if( _analysis.getSetDefinition().findDefinitionIndex( PredefinedMetricDefinition.CASES_PER_MIN ) >= 0 )
      {
        dataProvider.addBoolean( "cases_per_min_available", true );
        dataProvider.addLink("cpm", 
          getChartTag( 
            registerResource(
              new ChartResource( getReport(), "cpm",
                WpiChartFactory.createChart( def, set, new MetricDefinition[]{ PredefinedMetricDefinition.CASES_PER_MIN, PredefinedMetricDefinition.TOTAL_USERS }, PredefinedMetricDefinition.ELAPSED_TIME, true, true, false, false ))) ) );      
      }
  
      if( _analysis.hasDetailedPageDurationMetrics() )
      {
        dataProvider.addBoolean( "detailed_durations_available", true );
        
        // Both detail charts come from the same facade and differ only in their boolean arguments.
        dataProvider.addLink("pdurdetail", 
            getChartTag( 
              registerResource(
                new ChartResource( getReport(), "pdurdetail",
                  WpiChartFactory.createPageDurationDetailChart( _analysis, true, true, true, true ))) ) );
        // The colored chart and the testcase table need more than one profile entry. With exactly
        // one entry, the flag is false and neither is added.
        if( _analysis.getProfileEntries().size() > 1 )
        {
          dataProvider.addBoolean( "colored_detailed_durations_available", true );
          
          dataProvider.addLink("pdurdetailcolor", 
            getChartTag( 
              registerResource(
                new ChartResource( getReport(), "pdurdetailcolor",
                  WpiChartFactory.createPageDurationDetailChart( _analysis, false, true, true, false ))) ) );
      
          TabularDataListProvider tdp = new TabularDataListProvider( _analysis.getTestcaseAnalysis().getTestcaseListModel(), getReport().getMetricRenderingContext() );
          // Two alignments are supplied: the first column is centered and the second is
          // left-aligned.
          tdp.setColumnAlignment( new ReportTableColumn.Alignment[]{ ReportTableColumn.Alignment.CENTER, ReportTableColumn.Alignment.LEFT } );
          dataProvider.addTable( "testcase", tdp );
        }
        else
        {
          dataProvider.addBoolean( "colored_detailed_durations_available", false );
        }
      }

      // The export link and the displayed table share one model, and both are stored under the key
      // "summary".
      MetricSetTabularModel model = _analysis.getTableModel();
      dataProvider.addLink( "summary", getExportLink( registerResource( new ExportResource( getReport(), "summary", model  ) ) ) );
      dataProvider.addTable( "summary", new TabularDataListProvider( model, getReport().getMetricRenderingContext() ) ); 
    }    
  }
    
  /**
   * Adds nothing unless "analyze_by_users" is true. Unlike the shared by-users charts, hits/sec
   * and cases/min are added here without checking that their metrics exist.
   */
  private void analyzeByUsers( ReportSectionDataProvider dataProvider)
  {
    if( dataProvider.getBoolean( "analyze_by_users") )
    {
      MetricSetDefinition userDef = _analysis.getUserLevelMetricSetDefinition();
      MetricSet userSet = _analysis.getUserLevelMetricSet();
      
      //Hits/sec Data
      dataProvider.addLink("hps-byusers", 
        getChartTag( 
          registerResource(
            new ChartResource( getReport(), "hps-byusers",
              WpiChartFactory.createChart( userDef, userSet, new MetricDefinition[]{ PredefinedMetricDefinition.HITS_SEC }, PredefinedMetricDefinition.USER_LEVEL, true, true, false, true ))) ) );    
  
      
      
      //Cases/min Data
      dataProvider.addLink("cpm-byusers", 
        getChartTag( 
          registerResource( 
            new ChartResource( getReport(), "cpm-byusers", 
              WpiChartFactory.createChart( userDef, userSet, new MetricDefinition[]{ PredefinedMetricDefinition.CASES_PER_MIN }, PredefinedMetricDefinition.USER_LEVEL, true, true, false, true ))) ) );
            
      //User Level Summary Data
      CustomMetricSetTabularModel model = new CustomMetricSetTabularModel( userDef, userSet, PredefinedMetricDefinition.REPORT_SUMMARY_USERLEVEL_METRICS );
      // The table shows only the REPORT_SUMMARY_USERLEVEL_METRICS columns of the user-level set.
      // Its export reuses the same model under the resource name "summary_users".
      dataProvider.addTable( "userlevel", new TabularDataListProvider( model, getReport().getMetricRenderingContext() ) );
      dataProvider.addLink( "userlevel-export", getExportLink( registerResource( new ExportResource( getReport(), "summary_users", model ) ) ) );
    }
    
  }
  
  /**
   * Goal output needs both a non-null failure-rate goal on the parent profile and summary-level
   * page failure analysis enabled. Otherwise only the false flag is added.
   */
  private void analyzePerformanceGoals( ReportSectionDataProvider dataProvider )
  {
    if( _analysis.getResult().getParentProfile().getFailureRateGoal() != null && _analysis.getResult().getAnalysisSettings().isSummaryLevelPageFailureAnalysisEnabled() )
    {
      dataProvider.addBoolean( "performance_goals_enabled", true );
      
      MetricSetDefinition def = _analysis.getPerformanceGoalMetricSetDefinition();
      MetricSet set = _analysis.getPerformanceGoalMetricSet();
      
      MetricSetTabularModel model = new SimpleMetricSetTabularModel( def, set );
      // The export and the displayed table are built from the same SimpleMetricSetTabularModel.
      dataProvider.addLink( "perfgoals-export", getExportLink( registerResource( new ExportResource( getReport(), "testcase_goals", model  ) ) ) );
      
      TabularDataListProvider tdp = new TabularDataListProvider( model, getReport().getMetricRenderingContext() );
      // The array has two more entries than getNumberColumns(). For example, with 3 columns it
      // holds 5 alignments: the first LEFT and the other four CENTER.
      ReportTableColumn.Alignment[] alignments = new ReportTableColumn.Alignment[model.getNumberColumns()+2];
      alignments[0] = ReportTableColumn.Alignment.LEFT;
      for(int i=1; i<alignments.length; ++i )
        alignments[i] = ReportTableColumn.Alignment.CENTER;
      tdp.setColumnAlignment( alignments );

      dataProvider.addTable( "perfgoal", tdp );
    } else {
      dataProvider.addBoolean( "performance_goals_enabled", false );
    }
  }
}
