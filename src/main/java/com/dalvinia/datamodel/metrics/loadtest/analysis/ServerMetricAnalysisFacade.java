/*
 * Builds, for one metric, a combined set with the test summary's elapsed time and total users. It
 * adds that metric from each server that records it, labeled with the server's name and a chart
 * color. A second set regroups the combined data by the test's analysis user levels. Both sets are
 * built on first request and cached. The user-level build reads the combined set through its
 * getters, so it triggers the combined build first.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.AllServersMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.merging.MetricSetBuilder;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

import java.awt.Color;
import java.util.List;

/**
 * Combines metrics across all servers
 *
 */
public class ServerMetricAnalysisFacade
{
	public ServerMetricAnalysisFacade(LoadtestAnalysisFacade analysis, MetricDefinition metric_def)
	{
		_analysis = analysis;
		_metric_def = metric_def;
	}
	
	public MetricDefinition getMetricDef()
	{
		return _metric_def; 
	}

	public LoadtestAnalysisFacade getTestAnalysis()
	{
		return _analysis;
	}
	
	public MetricSetDefinition getCombinedSetDefinition()
	{
		initCombinedSet();
		return _combined_set_def;
	}
	
	public IMetricSet getCombinedMetricSet()
	{
		initCombinedSet();
		return _combined_set;
	}
	
	private void initCombinedSet()
	{
		// The built set is the marker for both combined fields.
		if(_combined_set != null)
			return; // ensure data only initialized once
		
		AllServersMetricDefinition server_defs = _analysis.getResult().getDefinition().getServerDefinition();
		MetricSetBuilder builder = new MetricSetBuilder();
		TestSummaryMetricDefinition summary_def = _analysis.getResult().getDefinition().getTestSummaryDefinition();
		IMetricSet summary_set = _analysis.getResult().getMetricSetMap().getSet(summary_def.getSetId());
		// Elapsed time and total users are added first from the test summary set, ahead of any
		// server columns.
		builder.addMetric(summary_def, PredefinedMetricDefinition.ELAPSED_TIME, summary_set, true);
		builder.addMetric(summary_def, PredefinedMetricDefinition.TOTAL_USERS, summary_set);

		// The color index advances for every server, including skipped ones, so a color follows
		// the server's position. With servers A, B and C, where B lacks the metric, A gets color 0
		// and C gets color 2.
		int color_index = 0;
		for(ServerMetricDefinition server_def : server_defs.getServerMetricDefinitions())
		{
			if(server_def.findDefinitionIndex(_metric_def) >= 0)
			{
				Color color = WpiChartFactory.getDefaultColor(color_index);
				builder.addMetric(server_def, _metric_def, _analysis.getResult().getMetricSetMap().getSet(server_def.getSetId()), server_def.getName(), color);
			}
			color_index++;
		}
		_combined_set_def = builder.getMetricSetDefinition(); 
		_combined_set = builder.getMetricSet(); 
	}
	
	public MetricSetDefinition getUserlevelSetDefinition()
	{
		initUserlevelData();
		return _userlevel_set_def;
	}

	public IMetricSet getUserlevelMetricSet()
	{
		initUserlevelData();
		return _userlevel_set;
	}
	
	private void initUserlevelData()
	{
		if(_userlevel_set != null)
			return;
		
		// The user-level definition is created from the combined definition, and the combined set
		// is then merged by user level into it.
		_userlevel_set_def = new MetricSetDefinition(0, getCombinedSetDefinition());
		List<UserLevel> user_levels = _analysis.getAnalysisUserLevels();
		_userlevel_set = new UserLevelMergedMetricSetFactory(user_levels).createMergedMetricSet(_userlevel_set_def, getCombinedMetricSet(), _analysis.getResult());
		// Each removal looks up its index afresh, so removing elapsed time first does not throw
		// off the lookup for total users; only the per-server columns remain.
		_userlevel_set_def.removeMetric(_userlevel_set, _userlevel_set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME));
		_userlevel_set_def.removeMetric(_userlevel_set, _userlevel_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS));
	}
	
	private LoadtestAnalysisFacade _analysis;
	private MetricDefinition _metric_def;
	private MetricSetDefinition _combined_set_def;
	private IMetricSet _combined_set;
	private MetricSetDefinition _userlevel_set_def;
	private IMetricSet _userlevel_set;
}
