/*
 * Compares one metric across all servers of a load test. The combined set holds elapsed time and
 * total users from the test summary, then one column of the chosen metric for each server that
 * records it, labelled with the server name and colored by the server's position. The user-level
 * view merges that combined set across the analysis user levels and then drops the elapsed-time
 * and total-users columns. Both sets are built lazily on first access and reused after that.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.AllServersMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.merging.MetricSetBuilder;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

import java.awt.Color;
import java.util.List;

public class ServerMetricAnalysisFacade
{
	public ServerMetricAnalysisFacade(LoadtestAnalysisFacade analysis, MetricDefinition metric)
	{
		_analysis = analysis;
		_metric_def = metric;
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

	public MetricSet getCombinedMetricSet()
	{
		initCombinedSet();
		return _combined_set;
	}

	private void initCombinedSet()
	{
		// The combined set serves as the "already built" flag, so the builder runs at most once
		// per facade.
		if(_combined_set != null)
			return;
		AllServersMetricDefinition all_servers = _analysis.getResult().getDefinition().getServerDefinition();
		MetricSetBuilder builder = new MetricSetBuilder();

		TestSummaryMetricDefinition metric_def = _analysis.getResult().getDefinition().getTestSummaryDefinition();
		MetricSet set = _analysis.getResult().getMetricSetMap().getSet(metric_def.getSetId());
		// Elapsed time and total users come from the test summary set and are added before any
		// server column.
		builder.addMetric(metric_def, PredefinedMetricDefinition.ELAPSED_TIME, set, true);
		builder.addMetric(metric_def, PredefinedMetricDefinition.TOTAL_USERS, set);

		// The counter advances for every server, skipped ones included, so a server's color
		// depends on its position in the list: if server 1 lacks the metric, server 2 still gets
		// color 2.
		int i = 0;
		for(ServerMetricDefinition server : all_servers.getServerMetricDefinitions())
		{
			// Servers whose definition lacks the metric add no column.
			if(server.findDefinitionIndex(_metric_def) >= 0)
			{
				Color color = WpiChartFactory.getDefaultColor(i);
				builder.addMetric(
					server,
					_metric_def,
					_analysis.getResult().getMetricSetMap().getSet(server.getSetId()),
					server.getName(),
					color);
			}
			i++;
		}

		_combined_set_def = builder.getMetricSetDefinition();
		_combined_set = builder.getMetricSet();
	}

	/**
	 * Get user level data, building it on first use.
	 */
	public MetricSetDefinition getUserlevelSetDefinition()
	{
		initUserlevelData();
		return _userlevel_set_def;
	}

	/**
	 * Get user level data, building it on first use.
	 */
	public MetricSet getUserlevelMetricSet()
	{
		initUserlevelData();
		return _userlevel_set;
	}

	private void initUserlevelData()
	{
		if(_userlevel_set != null)
			return;

		// The user-level definition starts from the combined definition, so building it also
		// builds the combined set if needed.
		_userlevel_set_def = new MetricSetDefinition(0, getCombinedSetDefinition());
		List user_levels = _analysis.getAnalysisUserLevels();
		UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(user_levels);
		_userlevel_set = factory.createMergedMetricSet(
			_userlevel_set_def,
			getCombinedMetricSet(),
			_analysis.getResult());
		// Each index is looked up just before its own removal instead of both up front, since the
		// first removal changes the definition the second lookup runs on.
		int i = _userlevel_set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		_userlevel_set_def.removeMetric(_userlevel_set, i);
		i = _userlevel_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		// After both removals only the per-server columns of the metric remain, merged by user
		// level.
		_userlevel_set_def.removeMetric(_userlevel_set, i);
	}

	private LoadtestAnalysisFacade _analysis;

	private MetricDefinition _metric_def;

	private MetricSetDefinition _combined_set_def;

	private MetricSet _combined_set;

	private MetricSetDefinition _userlevel_set_def;

	private MetricSet _userlevel_set;
};
