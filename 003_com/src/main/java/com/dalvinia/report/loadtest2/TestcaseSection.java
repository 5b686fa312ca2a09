/*
 * Builds the "All Pages" report section for one load-test profile entry, filling the template's
 * data provider with charts, tables and export links. The constructor registers the section in the
 * report index under its profile entry. initializeDataProvider then adds an average-duration
 * chart, the page summary table and its export, optional detailed page-duration charts, and an
 * optional performance-goal table. Each chart and export is wrapped in a resource registered with
 * the report before its tag or link is added. Each optional block also sets a boolean flag the
 * template can test.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

public class TestcaseSection extends ReportSection {
    private LoadtestAnalysisFacade _analysis;
    private ProfileEntryAnalysisFacade _profile;

    public static final String REPORT_ID="Testcase";

    public TestcaseSection(ReportSection parent,LoadtestAnalysisFacade analysis,ProfileEntryAnalysisFacade profile) {
        super(parent,REPORT_ID);

        _analysis=analysis;
        _profile=profile;

        // Runs in the constructor, so the index maps this profile entry to the section as soon as
        // the section exists.
        getReport().getIndex().addEntry(profile,this);
    }

    protected String getTemplateName() {
        return "loadtest/Testcase.html";
    }

    protected void initializeDataProvider(ReportSectionDataProvider dp) {
        super.initializeDataProvider(dp);

        MetricDefinition def=PredefinedMetricDefinition.AVG_DUR;
        // The chart title is the metric name followed by the localized word for seconds in
        // parentheses.
        String avgchartname=def.getName()+" ("+TextFactory.getText("seconds")+")";

        // The profile's set definition is cast to ProfileEntryMetricSetDefinition, so the profile
        // facade must supply that type or a ClassCastException is thrown here.
        dp.addLink("chart-avgdur",getChartTag(registerResource(new ChartResource(getReport(),"testcasepageavg",
                WpiChartFactory.createLoadtestTestcasePageSummaryChart((ProfileEntryMetricSetDefinition)_profile.getSetDefinition(),
                        _analysis.getResult().getMetricSetMap(),
                        PredefinedMetricDefinition.AVG_DUR,
                        avgchartname,false,true)))));

        // One model backs both the table and the export, so the exported rows match the displayed
        // ones.
        MetricSetTabularModel model=_profile.getPageSummary().getTableModel();
        dp.addTable("table-avgdur",new TabularDataListProvider(model, getReport().getMetricRenderingContext()));
        dp.addLink("export-avgdur",getExportLink(registerResource(new ExportResource(getReport(),"testcase",model))));

        // Both branches set has_detailed_durations, so the template always sees the flag either
        // true or false.
        if(_analysis.hasDetailedPageDurationMetrics()) {
            dp.addBoolean("has_detailed_durations",true);

            dp.addLink("chart_detdur", getChartTag(registerResource(new ChartResource(getReport(),"testcasepagedetailmono",
                    WpiChartFactory.createPageDurationDetailChart(_analysis.getResult(),_profile,true,true,true,true)))));

            // The color chart and its page list table are added only when the profile has more
            // than one page; with a single page the color flag is false and neither is registered.
            if(_profile.getPages().size()>1) {
                dp.addBoolean("has_detailed_durations_color",true);

                dp.addLink("chart_detdur_color", getChartTag(registerResource(new ChartResource(getReport(),"testcasepagedetailcolor",
                        WpiChartFactory.createPageDurationDetailChart(_analysis.getResult(),_profile,false,true,true,false)))));
            
                dp.addTable("table_detdur_color",new TabularDataListProvider(_profile.getPageSummary().getPageListModel(), getReport().getMetricRenderingContext()));
            }
            else {
                dp.addBoolean("has_detailed_durations_color",false);
            }
        }
        else {
            dp.addBoolean("has_detailed_durations",false);
        }

        // This scans the test case's goals on every call, and the flag is written in both
        // branches.
        if(isPerformanceGoalAnalysisEnabled()) {
            dp.addBoolean("analyze_perfgoals",true);
            MetricSetDefinition mdef=_profile.getPerformanceGoalMetricSetDefinition();
            MetricSet mset=_profile.getPerformanceGoalMetricSet();
            MetricSetTabularModel gmodel=new SimpleMetricSetTabularModel(mdef, mset);
            TabularDataListProvider gdp=new TabularDataListProvider(gmodel, getReport().getMetricRenderingContext());
            
            // The alignment array holds two more entries than the model's column count. The first
            // entry is left-aligned and every later one is centered; with 3 model columns that
            // gives 5 entries, one left and four centered.
            ReportTableColumn.Alignment[] alignment=new ReportTableColumn.Alignment[gmodel.getNumberColumns()+2];
            alignment[0]= ReportTableColumn.Alignment.LEFT;
            for(int index=1; index < alignment.length; index++) alignment[index]= ReportTableColumn.Alignment.CENTER;
            gdp.setColumnAlignment(alignment);
            
            dp.addTable("table-perfgoal",gdp);
            dp.addLink("export-perfgoal",getExportLink(registerResource(new ExportResource(getReport(),"testcase_goals",gmodel))));
        }
        else {
            dp.addBoolean("analyze_perfgoals",false);
        }
    }

    public String getTitle() {
        return TextFactory.getText("All_Pages");
    }

    /**
     * Returns true at the first page or transaction whose goal is not the matching no-goal type.
     * It returns false when every goal is a no-goal type or when the profile has no pages.
     */
    private boolean isPerformanceGoalAnalysisEnabled() {
        HTTPTestCase tc=_profile.getProfileEntry().getTestcase();

        for(PageAnalysisFacade page: _profile.getPages()) {
            if(!(tc.getPageDurationGoal(page.getPage()) instanceof NoPageDurationGoal)) return true;
            for(TransactionAnalysisFacade transaction: page.getTransactions()) {
                if(!(tc.getTransactionDurationGoal(transaction.getTransaction()) instanceof NoTransactionDurationGoal)) return true;
            }
        }
        
        return false;
    }
}
