package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * A detector that never adds assignments; it only records which field is being examined and how
 * many, so another thread can show progress.
 */
public class FieldConfigurationMonitor implements FieldConfigurationDetector {
	public FieldConfigurationMonitor() {
		// Each new monitor replaces the one the static getters report on.
		_started_timestamp = System.currentTimeMillis();
		_current_monitor = this;
	}

	public AssignmentConfidence getMaximumConfidence() {
		return AssignmentConfidence.DEFINITE;
	}

	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector) {
		_currently_working_on = fieldsource.getField();
		++_count;
	}

	public static FieldFacade getMostRecentFieldFacade() {
		if (_current_monitor == null) {
			return null;
		}
		return _current_monitor._currently_working_on;
	}

	public static long getFieldCount() {
		if (_current_monitor == null) {
			return 0;
		}
		return _current_monitor._count;
	}

	/**
	 * Milliseconds since the current monitor was constructed, or 0 if none exists.
	 */
	public static long getDuration() {
		if (_current_monitor == null) {
			return 0;
		}
		return System.currentTimeMillis() - _current_monitor._started_timestamp;
	}

	// BEGIN FIELDS (volatile because these can be read live by another thread while the detection threads are active)
	private volatile long _count = 0;
	private volatile FieldFacade _currently_working_on = null;
	// END FIELDS

	// begin fields < *not* volatile, since they are set by constructor and never changed
	private long _started_timestamp;
	// end fields >

	// the most recently constructed monitor; the static methods above report on it
	private static volatile FieldConfigurationMonitor _current_monitor = null;
}
