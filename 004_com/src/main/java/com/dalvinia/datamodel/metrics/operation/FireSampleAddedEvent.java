/*
 * Queued event that, when run, hands one added sample and its set to each listener in the given
 * array, at listener-notification priority.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;

/** 
 * Notifies listeners of a new sample in a metric set.
 */
public class FireSampleAddedEvent extends MetricEvent
{
	public FireSampleAddedEvent(IMetricSet set,ISample added,MetricSetListener[] listeners) 
	{
		super(SaveSchedulingPriority.NOTIFY_LISTENERS);
		
		// Only the listener array is checked; a null set or sample is passed on to listeners as
		// given.
		if (listeners == null)
			throw new NullPointerException();
		
		_set = set;
		_added = added;
		_listeners = listeners;
	}
	
	public void run() 
	{
		for (MetricSetListener listener : _listeners)
		{
			try
			{
				listener.sampleAdded(_set,_added);
			}
			catch (RuntimeException re)
			{
				Debug.log.out("FireSampleAddedEvent.run() - uncaught exception from listener: ",re);
			}
		}
	}
	
	private final IMetricSet _set;
	private final ISample _added;
	private final MetricSetListener[] _listeners;
}
