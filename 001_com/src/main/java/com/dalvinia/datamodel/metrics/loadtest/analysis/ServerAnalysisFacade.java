/*
 * Exposes one server's metric set to analysis reports. It gives peak CPU, memory, disk and network
 * figures as text, and a checklist built over this facade. It also gives the server's metrics
 * regrouped by the test's analysis user levels. The checklist and the user-level data are built on
 * first request and cached.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

import java.util.List;

public class ServerAnalysisFacade extends MetricSetAnalysisFacade
{
	public ServerAnalysisFacade(LoadtestAnalysisFacade analysis, ServerMetricDefinition set_def, IMetricSet metric_set)
	{
		super(set_def, metric_set);
		_analysis = analysis; 
	}

	public ServerMetricDefinition getServerDefinition()
	{
		return (ServerMetricDefinition) _set_def;
	}
	
	public String getName()
	{
		return getSetDefinition().getName();
	}
	
	public String getPeakCPU()
	{
		// When the server's definition lacks the metric, this returns "n/a" instead of looking up
		// the maximum. Servers without that metric still get a displayable value.
		if(_set_def.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT) == -1)
			return "n/a";
		return renderMetricMaximum(PredefinedMetricDefinition.CPU_PCT);
	}
	
	public String getPeakMemory()
	{
		if(_set_def.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT) == -1)
			return "n/a";
		return renderMetricMaximum(PredefinedMetricDefinition.MEMORY_PCT);
	}
	
	public String getPeakDisk()
	{
		if(_set_def.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME) == -1)
			return "n/a";
		return renderMetricMaximum(PredefinedMetricDefinition.DISK_PCT_IOTIME);
	}
	
	public String getPeakNetwork()
	{
		// The network peak uses only transmitted bytes per second.
		if(_set_def.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC) == -1)
			return "n/a";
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
	
	public IMetricSet getUserlevelMetricSet()
	{
		initUserlevelData();
		return _userlevel_set;
	}
	
	private void initUserlevelData()
	{
		// The merged set serves as the marker for both fields, which are filled in one pass.
		if(_userlevel_set != null)
			return;
		
		// A new definition is created from the server's definition for the merged set; the
		// elapsed-time removal below acts on this new definition and on the merged set.
		_userlevel_set_def = new MetricSetDefinition(0, getSetDefinition());
		List<UserLevel> user_levels = _analysis.getAnalysisUserLevels();
		_userlevel_set = new UserLevelMergedMetricSetFactory(user_levels).createMergedMetricSet(_userlevel_set_def, getMetricSet(), _analysis.getResult());
		// After merging by user level, elapsed time is removed from both the merged set and its
		// definition.
		_userlevel_set_def.removeMetric(_userlevel_set, _userlevel_set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME));
	}

	private LoadtestAnalysisFacade _analysis;
	private ServerPerformanceChecklist _checklist;
	private MetricSetDefinition _userlevel_set_def;
	private IMetricSet _userlevel_set;
}
