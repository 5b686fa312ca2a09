/*
 * Produces the slowest-pages detail section for one analysis metric, offering a table, an export
 * link and a chart for a by-time analysis and for a by-users analysis, each only when the data
 * provider's "analyze_by_time" or "analyze_by_users" flag is true. Charts are registered as report
 * resources, and their tags are stored as links under names built by getChartLinkName. For the
 * average-duration metric this happens in the shared data provider; for any other metric it
 * happens in the section's own provider. initializeDataProvider then reads each chart link back
 * under that same name and republishes it as "chart_bytime" or "chart_byusers", so the chart must
 * already be registered where the section provider can find it.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PeakPageAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class SlowestPagesDetailSection extends CompoundSection
{
	/**
	 * Supplies the analysis metric for the title, the page count, the by-time table and the
	 * by-time chart.
	 */
	private PeakPageAnalysisFacade _ppd_analysis;
	/**
	 * Supplies the by-users table and chart; its own analysis metric is used only to build the
	 * by-users link name.
	 */
	private PeakPageAnalysisFacade _userlevel_analysis;
	
	public static final String NAME="SlowestPages";
	public SlowestPagesDetailSection(ReportSection section,PeakPageAnalysisFacade ppd_analysis, PeakPageAnalysisFacade userlevel_analysis)
	{
		super(section, NAME);
		_ppd_analysis=ppd_analysis;
		_userlevel_analysis=userlevel_analysis;
	}
	
	public String getTitle()
	{
		// The title comes from a text key ending in the metric id, so each analysis metric needs
		// its own "SlowestPagesSection.<id>" text.
		return TextFactory.getText("SlowestPagesSection." + _ppd_analysis.getAnalysisMetric().getId());
	}
	
	public String getSubTitle()
	{
		return TextFactory.getText("Combined_chart");
	}

	protected String getTemplateName()
	{
		return "loadtest/SlowestPagesDetail.html";
	}

	public String getDescription()
	{
		return TextFactory.getText("SlowestPagesSection.description",_ppd_analysis.getNumberPages());
	}

	public boolean isExpandedByDefault()
	{
		return false;
	}
	
	/**
	 * Average-duration charts are built once into the shared provider; the check in
	 * initializeDataProvider is its exact opposite, so each chart is built in exactly one of the
	 * two places.
	 */
	public void initializeSharedDataProvider(ReportDataProvider dataProvider)
	{
		super.initializeSharedDataProvider(dataProvider);
		
		// average duration charts are shared
		if(_ppd_analysis.getAnalysisMetric().equals(PredefinedMetricDefinition.AVG_DUR))
		{
			initializeCharts(dataProvider);
		}
	}
	
	protected void initializeDataProvider(ReportSectionDataProvider dataProvider)
	{
		super.initializeDataProvider(dataProvider);
		
		// if the analysis metric is different than avg duration 
		if(!_ppd_analysis.getAnalysisMetric().equals(PredefinedMetricDefinition.AVG_DUR))
		{
			initializeCharts(dataProvider);
		}
		
		if(dataProvider.getBoolean("analyze_by_users"))
		{
			MetricSetTabularModel table = _userlevel_analysis.getTableModel();
			
			dataProvider.addTable("table_byusers",new TabularDataListProvider(table,getReport().getMetricRenderingContext()));
			dataProvider.addLink("export_byusers",getExportLink(registerResource(
				new ExportResource(getReport(),"SlowestPagesByUsers",table))));
			// The chart link is copied from a link already registered under the shared name; the
			// by-users name uses the user-level analysis metric, while initializeCharts registered
			// it under that same metric's name.
			dataProvider.addLink("chart_byusers",dataProvider.getLink(getChartLinkName(_userlevel_analysis.getAnalysisMetric(),true)));
		}

		if(dataProvider.getBoolean("analyze_by_time"))
		{
			MetricSetTabularModel table = _ppd_analysis.getTableModel();
			
			dataProvider.addTable("table_bytime",new TabularDataListProvider(table,getReport().getMetricRenderingContext()));
			dataProvider.addLink("export_bytime",getExportLink(registerResource(
				new ExportResource(getReport(),"SlowestPages",table))));
			dataProvider.addLink("chart_bytime",dataProvider.getLink(getChartLinkName(_ppd_analysis.getAnalysisMetric(),false)));
		}
	}
	
	/**
	 * Both charts share one title, the metric name followed by the localized "seconds" text in
	 * brackets; they differ in the source analysis, the last boolean flag and the resource name.
	 */
	private void initializeCharts(ReportDataProvider dataProvider)
	{
		MetricDefinition pageDur=_ppd_analysis.getAnalysisMetric();
		String title=pageDur.getName() + " (" + TextFactory.getText("seconds") + ")";
		
		if(dataProvider.getBoolean("analyze_by_users"))
		{
			WpiChart bu_chart=WpiChartFactory.createPeakPageDurationSummaryChart(
				_userlevel_analysis,
				_ppd_analysis.getAnalysisMetric(),
				title,
				false,
				true,
				true);
			// The resource name includes the metric id, so charts for different metrics do not
			// collide; by-users names get an extra "byusers." segment.
			String bu_tag=getChartTag(registerResource(new ChartResource(getReport(),"slowestPages.byusers." + pageDur.getId(),bu_chart)));
			dataProvider.addLink(getChartLinkName(_userlevel_analysis.getAnalysisMetric(),true),bu_tag);
		}
	
		if(dataProvider.getBoolean("analyze_by_time"))
		{
			WpiChart bt_chart=WpiChartFactory.createPeakPageDurationSummaryChart(
				_ppd_analysis,
				_ppd_analysis.getAnalysisMetric(),
				title,
				false,
				true,
				false);
			String bt_tag=getChartTag(registerResource(new ChartResource(getReport(),"slowestPages." + pageDur.getId(),bt_chart)));
			dataProvider.addLink(getChartLinkName(_ppd_analysis.getAnalysisMetric(),false),bt_tag);
		}
	}
	
	/**
	 * Builds the key under which a chart tag is stored: for metric id <id>, by users gives
	 * "shared.slow_pages.chart.byusers.<id>" and by time gives "shared.slow_pages.chart.<id>";
	 * registration and lookup must both use this method so the names match.
	 */
	public static String getChartLinkName(MetricDefinition metric, boolean analyzeByUsers)
	{
		StringBuffer sb=new StringBuffer();
		sb.append("shared.slow_pages.chart.");
		if(analyzeByUsers)
			sb.append("byusers.");
		
		sb.append(metric.getId());
		
		return sb.toString();
	}

}
