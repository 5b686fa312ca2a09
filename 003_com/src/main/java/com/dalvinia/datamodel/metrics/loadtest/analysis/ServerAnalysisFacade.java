/*
 * Gives the analysis view of one server's metric set. Each peak figure renders the maximum of one
 * resource metric, or "n/a" when this server's set does not define that metric. The checklist is
 * created once and kept. User-level data is built once on demand by merging the server set across
 * the analysis user levels, after which the elapsed-time metric is dropped from it.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

import java.util.List;

public class ServerAnalysisFacade extends MetricSetAnalysisFacade
{
	public ServerAnalysisFacade(LoadtestAnalysisFacade analysis, ServerMetricDefinition def, MetricSet set)
	{
		super(def, set);
		_analysis = analysis;
	}

	public ServerMetricDefinition getServerDefinition()
	{
		// The cast holds because the constructor only accepts a ServerMetricDefinition for the set
		// definition.
		return (ServerMetricDefinition)_set_def;
	}

	public String getName()
	{
		return getSetDefinition().getName();
	}

	public String getPeakCPU()
	{
		int i = _set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT);
		// findDefinitionIndex returns -1 for a metric the server did not record, which is rendered
		// as "n/a" instead of a maximum.
		if(i == -1)
			return "n/a";
		else
			return renderMetricMaximum(PredefinedMetricDefinition.CPU_PCT);
	}

	public String getPeakMemory()
	{
		int i = _set_def.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT);
		if(i == -1)
			return "n/a";
		else
			return renderMetricMaximum(PredefinedMetricDefinition.MEMORY_PCT);
	}

	public String getPeakDisk()
	{
		int i = _set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME);
		if(i == -1)
			return "n/a";
		else
			return renderMetricMaximum(PredefinedMetricDefinition.DISK_PCT_IOTIME);
	}

	public String getPeakNetwork()
	{
		int i = _set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC);
		if(i == -1)
			return "n/a";
		else
			return renderMetricMaximum(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC);
	}

	public ServerPerformanceChecklist getChecklist()
	{
		if(_checklist == null)
			_checklist = new ServerPerformanceChecklist(this);
		return _checklist;
	}

	public MetricSetDefinition getUserlevelSetDefinition()
	{
		initUserlevelData();
		return _userlevel_set_def;
	}

	public MetricSet getUserlevelMetricSet()
	{
		initUserlevelData();
		return _userlevel_set;
	}

	private void initUserlevelData()
	{
		// The merged set doubles as the "already built" flag; both getters call this first, so
		// either one triggers the build.
		if(_userlevel_set != null)
			return;

		// A new definition is built from the server's definition so the merge and the later
		// removal work on it, not on the server's own definition.
		_userlevel_set_def = new MetricSetDefinition(0, getSetDefinition());
		List user_levels = _analysis.getAnalysisUserLevels();
		UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(user_levels);
		_userlevel_set = factory.createMergedMetricSet(
			_userlevel_set_def,
			getMetricSet(),
			_analysis.getResult());
		// The elapsed-time index is looked up in the new definition, and removeMetric is given
		// both the definition and the merged set so the columns stay aligned.
		int i = _userlevel_set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		_userlevel_set_def.removeMetric(_userlevel_set, i);
	}

	private LoadtestAnalysisFacade _analysis;

	private ServerPerformanceChecklist _checklist;

	private MetricSetDefinition _userlevel_set_def;

	private MetricSet _userlevel_set;
};
