/*
 * Builds a report section for one server metric, showing it across servers by user level and over
 * time. Charts are created once in initializeSharedDataProvider and registered under shared link
 * names from getChartLinkName. initializeDataProvider then reads those links back and adds the
 * tables and export links. Each view is present only when its "analyze_by_users" or
 * "analyze_by_time" flag is set.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerMetricAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class ServerMetricSection extends ReportSection {
	private ServerMetricAnalysisFacade _analysis;
	
	/**
	 * Prefix for resource names; the metric id is appended, so a metric "cpu" gives
	 * "server-metric-cpu".
	 */
	public static final String REPORT_ID = "server-metric-";
	/**
	 * Evaluates to "server-metric-byusers", so user-level resources for "cpu" are named
	 * "server-metric-byuserscpu".
	 */
	public static final String USER_LEVEL_REPORT_ID = REPORT_ID + "byusers";

	public ServerMetricSection(ReportSection parent, ServerMetricAnalysisFacade analysis) {
		super(parent, REPORT_ID);
		_analysis = analysis;
	}
	
	@Override
	public String getTitle() {
		return _analysis.getMetricDef().getName();
	}
	
	@Override
	public String getDescription() {
		return _analysis.getMetricDef().getDescription();
	}

	@Override
	protected String getTemplateName() {
		return "loadtest/ServerMetric.html";
	}
	
	/**
	 * Builds the key that both data-provider methods use for one metric's chart link: id "cpu"
	 * gives "shared.server.chart.cpu" by time and "shared.server.chart.byusers.cpu" by users.
	 */
	public static String getChartLinkName(MetricDefinition metric_def, boolean analyzed_by_users) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("shared.server.chart.");
		if(analyzed_by_users)
			buffer.append("byusers.");
		buffer.append(metric_def.getId());
		return buffer.toString();
	}
	
	@Override
	public void initializeSharedDataProvider(ReportDataProvider provider) {
		super.initializeSharedDataProvider(provider);
		if(provider.getBoolean("analyze_by_users")) {
			MetricSetDefinition userlevel_definition = _analysis.getUserlevelSetDefinition();
			IMetricSet userlevel_metric_set = _analysis.getUserlevelMetricSet();
			// This call and the by-time call below differ only in the last flag, which is true
			// here for the user-level chart.
			WpiChart users_chart = WpiChartFactory.createMultipleServersMetricChart(userlevel_definition, userlevel_metric_set, _analysis.getMetricDef().getName(), true, true, false, true);
			provider.addLink(getChartLinkName(_analysis.getMetricDef(), true), getChartTag(registerResource(new ChartResource(getReport(), USER_LEVEL_REPORT_ID + _analysis.getMetricDef().getId(), users_chart))));
		}
		if(provider.getBoolean("analyze_by_time")) {
			WpiChart chart = WpiChartFactory.createMultipleServersMetricChart(_analysis.getCombinedSetDefinition(), _analysis.getCombinedMetricSet(), _analysis.getMetricDef().getName(), true, true, false, false);
			provider.addLink(getChartLinkName(_analysis.getMetricDef(), false), getChartTag(registerResource(new ChartResource(getReport(), REPORT_ID + _analysis.getMetricDef().getId(), chart))));
		}
	}

	@Override
	protected void initializeDataProvider(ReportSectionDataProvider provider) {
		super.initializeDataProvider(provider);
		
		// By-users view: the chart link is reused from the shared data, and the table is built
		// from the user-level set.
		if(provider.getBoolean("analyze_by_users")) {
			MetricSetDefinition userlevel_definition = _analysis.getUserlevelSetDefinition();
			IMetricSet userlevel_metric_set = _analysis.getUserlevelMetricSet();
			
			// The array is as long as the set's definition count, with slot 0 taken by USER_LEVEL
			// and definitions 0..n-2 filling the rest; for example, 3 definitions give
			// [USER_LEVEL, def0, def1]. A set with zero definitions makes the array empty, and
			// writing slot 0 throws ArrayIndexOutOfBoundsException.
			MetricDefinition[] userlevel_metrics = new MetricDefinition[userlevel_definition.getNumberDefinitions()];
			userlevel_metrics[0] = PredefinedMetricDefinition.USER_LEVEL;
			for(int i = 0; i < userlevel_metrics.length - 1; i++)
				userlevel_metrics[i + 1] = userlevel_definition.getDefinition(i);
			
			// Looks up the link stored under the same name by initializeSharedDataProvider, so the
			// section template refers to the shared chart instead of registering a second one.
			String chart_link = provider.getLink(getChartLinkName(_analysis.getMetricDef(), true));
			provider.addLink("chart_byusers", chart_link);	
	
			TabularDataProvider userlevel_table = new CustomMetricSetTabularModel(userlevel_definition, userlevel_metric_set, userlevel_metrics);
			provider.addTable("table_byusers", new TabularDataListProvider(userlevel_table, getReport().getMetricRenderingContext()));
			provider.addLink("export_byusers", getExportLink(registerResource(new ExportResource(getReport(), USER_LEVEL_REPORT_ID + _analysis.getMetricDef().getId(), userlevel_table))));
		}
		
		if(provider.getBoolean("analyze_by_time")) {
			String chart_link = provider.getLink(getChartLinkName(_analysis.getMetricDef(), false));
			provider.addLink("chart_bytime", chart_link);
			
			MetricSetDefinition combined_set_def = _analysis.getCombinedSetDefinition();
			IMetricSet combined_set = _analysis.getCombinedMetricSet();
			
			// The by-time table shows every metric in the combined set, with no column list.
			TabularDataProvider table = new SimpleMetricSetTabularModel(combined_set_def, combined_set);

			// Only the on-page table is abbreviated; the export below uses the full model.
			provider.addTable("table_bytime", new TabularDataListProvider(new AbbreviatedTabularDataProvider(table), getReport().getMetricRenderingContext()));
			provider.addLink("export_bytime", getExportLink(registerResource(new ExportResource(getReport(), REPORT_ID + _analysis.getMetricDef().getId(), table))));
		}
	}
}
