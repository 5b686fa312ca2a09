/*
 * Delivers one sample-added notification for a metric set to a fixed listener array, calling each
 * listener in array order.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.Sample;

public class FireSampleAddedEvent extends MetricEvent {

	private final MetricSet _set;
	private final Sample _added;
	private final MetricSetListener[] _listeners;

	public FireSampleAddedEvent(MetricSet set, Sample sample, MetricSetListener[] listeners) {
		super(SaveSchedulingPriority.NOTIFY_LISTENERS);
		// A null array is refused at construction so run never fails on it.
		if (listeners == null)
			throw new NullPointerException();
		_set = set;
		_added = sample;
		_listeners = listeners;
	}

	@Override
	public void run() {
		for (MetricSetListener listener : _listeners) {
			try {
				listener.sampleAdded(_set, _added);
			}
			catch (RuntimeException e) {
				Debug.log.out("FireSampleAddedEvent.run() - uncaught exception from listener: ", e);
			}
		}
	}
}
