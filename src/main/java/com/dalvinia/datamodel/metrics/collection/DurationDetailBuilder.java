package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.DurationDetailMetric;

/**
 * Extensible class which builds a {@link DurationDetailMetric} over a given time interval.
 */
public class DurationDetailBuilder {

	public DurationDetailBuilder() {
	}
	
	/**
	 * Creates a snapshot of the supplied DurationDetailBuilder.  The
	 * new builder will have the same contents as the original.
	 */
	public DurationDetailBuilder(DurationDetailBuilder other) {
		_number_details = other._number_details;
		int array_size = other._times.length;
		_times = new int[array_size];
		// Only the recorded entries are copied, but the copy keeps the original capacity.
		System.arraycopy(other._times, 0, _times, 0, _number_details);
		_durations = new int[array_size];
		System.arraycopy(other._durations, 0, _durations, 0, _number_details);
	}


	public synchronized void addDuration(long time, long duration) {
		ensureSpace();
		// Time and duration are narrowed to int; values outside the int range wrap.
		_times[_number_details] = (int) time;
		_durations[_number_details] = (int) duration;
		++_number_details;
	}

	/**
	 * Returns the number of durations that have been recorded since the
	 * last buildMetric().
	 */
	public int getNumberDurations() {
		// Unsynchronized read, so the count may be stale while another thread adds durations.
		return _number_details;
	}
	
	public synchronized DurationDetailMetric buildMetric() {
		int[] times = new int[_number_details];
		System.arraycopy(_times, 0, times, 0, _number_details);
		int[] durations = new int[_number_details];
		System.arraycopy(_durations, 0, durations, 0, _number_details);
		DurationDetailMetric metric = new DurationDetailMetric(times,durations);
		// Only the count is reset; the arrays and their grown capacity are reused.
		_number_details = 0;
		return metric;
	}

	private void ensureSpace() {
		if (_number_details == _times.length) {
			// Capacity doubles when full: 10, then 20, then 40.
			int[] new_times = new int[_number_details*2];
			System.arraycopy(_times, 0, new_times, 0, _number_details);
			_times = new_times;
			int[] new_durations = new int[_number_details*2];
			System.arraycopy(_durations, 0, new_durations, 0, _number_details);
			_durations = new_durations;
		}
	}

	private int _number_details = 0;
	private int[] _times = new int[10];
	private int[] _durations = new int[10];

}
