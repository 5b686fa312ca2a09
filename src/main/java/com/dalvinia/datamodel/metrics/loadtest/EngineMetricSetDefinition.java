/*
 * Per-engine composite metric set whose subsets hold at most one test summary definition, together
 * with a log data block guarded by this object's lock. cloneSummaryDefinition replaces any earlier
 * summary with a copy taken from the test definition. getTestSummaryDefinition returns that copy,
 * or null before any clone or after clearSummaryDefinition.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.ArrayList;
import java.util.List;

public class EngineMetricSetDefinition
	extends CompositeMetricSetDefinition
{
	public EngineMetricSetDefinition(int set_id, String name)
	{
		super(set_id);
		setName(name);
	}
	
	public void cloneSummaryDefinition(LoadtestResultDefinition test_def)
	{
		// Clearing first keeps the list to a single summary at index 0.
		clearSummaryDefinition();
		
		TestSummaryMetricDefinition new_summary_def = test_def.getTestSummaryDefinition().copyDefinition(test_def);
		_subsets.add(new_summary_def);
	}
	
	public void clearSummaryDefinition()
	{
		_subsets.clear();
	}
	
	@Override
	public List<? extends MetricSetDefinition> getSubsets()
	{
		return _subsets;
	}
	
	public TestSummaryMetricDefinition getTestSummaryDefinition()
	{
		TestSummaryMetricDefinition summary = null;
		if (!_subsets.isEmpty())
			summary = _subsets.get(0);
		
		return summary;
	}
	
	/**
	 * Synchronized so that a log block set on one thread is visible to readers on another.
	 */
	public synchronized void setLogFile(DataBlock log)
	{
		_log_file = log;
	}
	
	public synchronized DataBlock getLogFile()
	{
		return _log_file;
	}
	
	private ArrayList<TestSummaryMetricDefinition> _subsets = new ArrayList<>();
	private DataBlock _log_file = null;
	
	private static final long serialVersionUID = -7712199163335336176L;
}
