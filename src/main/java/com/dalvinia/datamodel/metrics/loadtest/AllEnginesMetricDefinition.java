/*
 * Composite metric set holding one definition per engine in a mutable list. Adding and removing
 * change the subsets directly, while getEngineList returns a read-only view of that same list, so
 * the view shows later changes. Indexes from findEngineIndex are positions in the list and shift
 * after a removal.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllEnginesMetricDefinition
	extends CompositeMetricSetDefinition
{
	public AllEnginesMetricDefinition(int set_id)
	{
		super(set_id);
	}
	
	@Override
	public List<? extends EngineMetricSetDefinition> getSubsets()
	{
		return _subsets;
	}
	
	public List<EngineMetricSetDefinition> getEngineList()
	{
		// The view is built lazily and cached, and because the field is transient it is null after
		// deserialization and is rebuilt on the next call.
		if (_external_list == null)
			_external_list = Collections.unmodifiableList(_subsets);
		return _external_list;
	}
	
	public boolean addEngineDefinition(EngineMetricSetDefinition engine_def)
	{
		return _subsets.add(engine_def);
	}
	
	public boolean removeEngineDefinition(EngineMetricSetDefinition engine_def)
	{
		// Removes the first element equal to engine_def and returns false if there is none.
		return _subsets.remove(engine_def);
	}
	
	@Override
	public int getNumberDefinitions()
	{
		// Counts the engines only, not the metrics inside them.
		return _subsets.size();
	}
	
	public EngineMetricSetDefinition getEngineMetricDefinition(int index)
	{
		return _subsets.get(index);
	}
	
	public int findEngineIndex(EngineMetricSetDefinition set_def)
	{
		return _subsets.indexOf(set_def);
	}
	
	public int getNumberEngines()
	{
		return _subsets.size();
	}
	
	protected ArrayList<EngineMetricSetDefinition> _subsets = new ArrayList<>();
	protected transient List<EngineMetricSetDefinition> _external_list = null;
	
	private static final long serialVersionUID = -6735981608432515345L;
}
