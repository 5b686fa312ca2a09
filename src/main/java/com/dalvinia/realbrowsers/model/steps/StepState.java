/*
 * Holds the per-step data kept in the execution context: whether preparation succeeded (true until
 * set otherwise) and an untyped key/value map, such as CompoundStep's "finished" flag.
 */
package com.dalvinia.realbrowsers.model.steps;

import java.util.HashMap;
import java.util.Map;

/**
 * Data gathered about a step during its execution.
 */
public class StepState 
{
	/**
	 * A key that was never put reads back as null.
	 */
	private Map _values = new HashMap();
	private boolean _prepare_succeeded = true;
	
	
	public void putValue(Object key, Object value)
	{
		_values.put(key, value);
	}
	
	
	public Object getValue(Object key)
	{
		return _values.get(key);
	}


	public void setPrepareSucceeded(boolean prepare_succeeded) 
	{
		_prepare_succeeded = prepare_succeeded;
	}


	public boolean isPrepareSucceeded() 
	{
		return _prepare_succeeded;
	}
}
