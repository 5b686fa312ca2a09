/*
 * Scheduled event that adds one sample to one target metric set when run under the lock; both must
 * be non-null at construction.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;

public class SampleSaveEvent extends LockedMetricEvent {

	protected final ISample _addable;
	protected final IMetricSet _target;

	public SampleSaveEvent(SaveSchedulingPriority save_priority, ISample sample, IMetricSet addToMe) {
		super(save_priority);
		if (sample == null | addToMe == null)
			throw new NullPointerException();
		_addable = sample;
		_target = addToMe;
	}

	@Override
	protected void runLocked() {
		super.runLocked();
		_target.addSample(_addable);
	}
}
