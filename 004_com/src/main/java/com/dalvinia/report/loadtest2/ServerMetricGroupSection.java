/*
 * Builds one report section for a single server's group of metrics, filling the page template with
 * charts, tables and export links. The two charts, the title texts, the section id and the metric
 * columns are all supplied by the caller; this class only registers them as report resources and
 * derives the tables from the server's metric sets. Which views appear depends on the
 * "analyze_by_users" and "analyze_by_time" flags read from the section's data provider, and
 * either, both or neither may be present.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.chart.WpiChart;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.CustomMultipleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.ArrayList;
import java.util.Collections;

public class ServerMetricGroupSection extends ReportSection {
	private LoadtestAnalysisFacade _analysis;
	private ServerAnalysisFacade _server;
	private WpiChart _chart;
	private WpiChart _byusers_chart;
	private String _title;
	private String _heading;
	private String _section_id;
	/**
	 * Metric columns shown in both tables; in the by-users table they follow a leading user-level
	 * column.
	 */
	private MetricDefinition[] _table_metrics;
	
	public static final String REPORT_ID = "server-metric-group";

	/**
	 * Every argument is stored as given, and none is used until initializeDataProvider runs.
	 */
	public ServerMetricGroupSection(ReportSection parent, LoadtestAnalysisFacade analysis, ServerAnalysisFacade server, WpiChart chart, WpiChart byusers_chart, String title, String heading, String section_id, MetricDefinition[] table_metrics) {
		super(parent, REPORT_ID);
		_analysis = analysis;
		_server = server;
		_chart = chart;
		_byusers_chart = byusers_chart;

		_title = title;
		_heading = heading;
		_section_id = section_id;
		_table_metrics = table_metrics;
	}
	
	/**
	 * Builds the by-time table for one server from the whole test result, with columns for user
	 * count and time followed by the requested metrics.
	 */
	private CustomMultipleMetricSetTabularModel getTableModelByTime(LoadtestResult result, ServerAnalysisFacade server, MetricDefinition[] table_metrics) {
		return CustomMultipleMetricSetTabularModel.createModelWithUsersAndTime(result.getDefinition().getTestSummaryDefinition(), server.getSetDefinition(), table_metrics, result.getMetricSetMap());
	}
	
	@Override
	public String getTitle() {
		return _title;
	}
	
	@Override
	public String getHeading() {
		return _heading;
	}

	@Override
	protected String getTemplateName() {
		return "loadtest/ServerMetricGroup.html";
	}

	@Override
	protected void initializeDataProvider(ReportSectionDataProvider provider) {
		super.initializeDataProvider(provider);
		
		// By-users view: registers the user-count chart, then builds a table whose rows come from
		// the server's user-level metric set.
		if(provider.getBoolean("analyze_by_users")) {
			// Resources are named by the section id followed by the server name, so sections for
			// different servers get different names.
			provider.addLink("chart_by_users", getChartTag(registerResource(new ChartResource(getReport(), _section_id + _server.getName(), _byusers_chart))));
	
			MetricSetDefinition set_def = _server.getUserlevelSetDefinition();
			IMetricSet set = _server.getUserlevelMetricSet();
			// The user-level column is put first so each row can be read against its user count;
			// for example, table_metrics [A, B] gives columns [USER_LEVEL, A, B].
			ArrayList<MetricDefinition> metric_list = new ArrayList<MetricDefinition>();
			metric_list.add(PredefinedMetricDefinition.USER_LEVEL);
			Collections.addAll(metric_list, _table_metrics);
			MetricDefinition[] metrics_to_show = metric_list.toArray(new MetricDefinition[metric_list.size()]);
			CustomMetricSetTabularModel table_model_by_users = new CustomMetricSetTabularModel(set_def, set, metrics_to_show);
			provider.addTable("table_by_users", new TabularDataListProvider(table_model_by_users, getReport().getMetricRenderingContext()));
			// The export is built from the same model as the displayed table, so the file holds
			// the same rows and columns.
			provider.addLink("export_by_users", getExportLink(registerResource(new ExportResource(getReport(), _section_id + _server.getName(), table_model_by_users))));
		}
		
		if(provider.getBoolean("analyze_by_time")) {
			provider.addLink("chart_by_time", getChartTag(registerResource(new ChartResource(getReport(), _section_id + _server.getName(), _chart))));
	
			CustomMultipleMetricSetTabularModel table_model = getTableModelByTime(_analysis.getResult(), _server, _table_metrics);
			// Only the displayed by-time table is wrapped in AbbreviatedTabularDataProvider; the
			// export below gets the full, unwrapped model.
			provider.addTable("table_by_time", new TabularDataListProvider(new AbbreviatedTabularDataProvider(table_model), getReport().getMetricRenderingContext()));
			provider.addLink("export_by_time", getExportLink(registerResource(new ExportResource(getReport(), _section_id + _server.getName(), table_model))));
		}
	}
}
