/*
 * Adapts a FieldAssignmentDetector to the configuration-detector interface: the harness supplies
 * the prospects for a field, and each one is handed to the wrapped detector, which adds what it
 * finds to the collector.
 */
package com.dalvinia.trainer.playback.fields.asm2;

class FieldConfigurationViaAssignmentDetector implements FieldConfigurationDetector {
	public FieldConfigurationViaAssignmentDetector(FieldAssignmentDetector detector) {
		if (detector == null) {
			throw new NullPointerException("detector");
		}
		_assignment_detector = detector;
	}

	public AssignmentConfidence getMaximumConfidence() {
		return _assignment_detector.getMaximumConfidence();
	}

	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector) {
		AssignmentProspectIterator assignmentprospect = harness.createProspectIterator(fieldsource);
		AssignmentConfidence max_confidence = getMaximumConfidence();

		// previous() walks the prospects backward, and the loop ends early once the collector
		// would refuse assignments even at this detector's maximum confidence, so no further
		// prospects are tried.
		while (assignmentprospect.previous() && collector.willAcceptAssignments(max_confidence)) {
			harness._progress_listener.checkForCancellation();
			_assignment_detector.findAssignments(fieldsource, assignmentprospect, collector);
		}
	}

	private final FieldAssignmentDetector _assignment_detector;
}
