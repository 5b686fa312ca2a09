package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.util.progress.CancelledOperationException;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class CompositeFieldAssignmentDetector extends CompositeFieldAssignmentFactory<FieldAssignmentDetector> implements FieldAssignmentDetector
{
	private final boolean _graceful_failures;

	public CompositeFieldAssignmentDetector(Collection<FieldAssignmentDetector> detectors, boolean graceful_failures)
	{
		super(detectors);
		_graceful_failures = graceful_failures;
	}

	@Override
	public void findAssignments(FieldSource fieldsource,
			AssignmentSource source, AssignmentCollector collector)
	{
		AsmRuleTimings timings = AsmRuleTimings.CURRENT;
		// Detectors run in collection order, and that order decides when the loop may stop early.
		try_next_detector:
		for(FieldAssignmentDetector fad : _detectors)
		{
			try
			{
				final AssignmentConfidence conf = fad.getMaximumConfidence();

				// keep processing detectors unless this one would fail to find anything.
				if (collector.willAcceptAssignments(conf))
				{
					// nested composites record timings for their own detectors
					if (timings != null && !(fad instanceof CompositeFieldAssignmentDetector))
					{
						long t0 = System.nanoTime();
						// The finally records the elapsed time even when the detector throws.
						try { fad.findAssignments(fieldsource, source, collector); }
						finally { timings.record(AsmRuleTimings.nameOf(fad), System.nanoTime() - t0); }
					}
					else
						fad.findAssignments(fieldsource, source, collector);
				}
				// only keep trying otherwise if there is possibility of a better result.
				else if (getMaximumConfidence().isBetterThan(conf))
					continue try_next_detector;
				else // realistically, the detectors will have a descending order of confidence.
					break try_next_detector;
			}
			catch (CancelledOperationException coe) { throw coe; }
			catch (RuntimeException re)
			{
				// In graceful mode a failing detector is logged and the loop moves on to the next
				// one.
				if (_graceful_failures)
					Debug.log.out("CompositeFieldAssignmentDetector.findAssignments - assignment detector failure:", re);
				else
					throw re;
			}
		}
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}
}
