package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;

/**
 * Notifies listeners that a sample has been added to a metric set.
 */
public class FireSampleAddedEvent extends MetricEvent {
	/**
	 * Constructor.
	 */
	public FireSampleAddedEvent(IMetricSet set, ISample sample,
			MetricSetListener[] listeners) {
		super(SaveSchedulingPriority.NOTIFY_LISTENERS);
		// Only the listener array is checked; a null set or sample is passed on to listeners as
		// is.
		if (listeners == null)
			throw new NullPointerException();
		_set = set;
		_added = sample;
		_listeners = listeners;
	}

	/**
	 * Notifies all listeners that this sample was added.
	 */
	public void run() {
		// run() takes no lock. A RuntimeException from one listener is logged and the remaining
		// listeners are still notified. Errors still propagate.
		for (MetricSetListener listener : _listeners)
			try {
				listener.sampleAdded(_set, _added);
			} catch (RuntimeException re) {
				Debug.log.out(
						"FireSampleAddedEvent.run() - uncaught exception from listener: ",
						re);
			}
	}
	
    private final IMetricSet _set;
    private final ISample _added;
    private final MetricSetListener[] _listeners;
}
