package com.dalvinia.datamodel.metrics.operation;

/**
 * Abstract class for events that need to remain in sequence.
 * 
 */
public abstract class OrderedMetricEvent extends MetricEvent {
	/**
	 * Constructor.
	 */
	public OrderedMetricEvent(SaveSchedulingPriority priority) {
		super(priority);
	}

	/**
	 * Among ordered events of equal priority, construction order wins over scheduling order, so a
	 * rescheduled event keeps its place.
	 */
	@Override
	public int compareTo(MetricEvent event) {
		// compare as usual, based on priority
		int result = super.compareTo(event);

        // same priority, compare within sequence
		if (result == 0 && event instanceof OrderedMetricEvent)
			result = _sequence_id - ((OrderedMetricEvent) event)._sequence_id;
		return result;
	}

	/**
	 * Allocates next integer in the collection sequence.
	 */
	private static synchronized int nextSequenceId() {
		return _sequence++;
	}

	/**
	 * Assigned once at construction through a synchronized counter, so ids are distinct across
	 * threads.
	 */
	private final int _sequence_id = nextSequenceId();
	private static int _sequence = 0;
}
