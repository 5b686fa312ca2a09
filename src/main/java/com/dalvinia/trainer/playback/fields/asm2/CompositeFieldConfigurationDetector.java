/*
 * Runs a list of configuration detectors in order against one field, passing each the same
 * harness, collector and index. A detector runs only if the collector will accept its maximum
 * confidence. Timing is recorded when a timing collector is present, except for
 * `FieldConfigurationViaAssignmentDetector` instances. Cancellation is always rethrown, and other
 * runtime failures are either logged or rethrown depending on the graceful flag.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.util.progress.CancelledOperationException;

import java.util.Collection;

public class CompositeFieldConfigurationDetector extends CompositeFieldAssignmentFactory<FieldConfigurationDetector> implements FieldConfigurationDetector
{
	private final boolean _graceful_failures;

	public CompositeFieldConfigurationDetector(Collection<? extends FieldConfigurationDetector> detectors, boolean graceful_failures)
	{
		super(detectors);
		_graceful_failures = graceful_failures;
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness,
			FieldSource fieldsource, AssignmentCollector collector, ConfiguredTransactionIndex index)
	{
		AsmRuleTimings timings = AsmRuleTimings.CURRENT;
		try_next_detector:
		for(FieldConfigurationDetector fad : _detectors)
		{
			try
			{
				// Because the confidence is read inside the try, a failure here is handled like a
				// failure from the detector itself.
				final AssignmentConfidence conf = fad.getMaximumConfidence();

				// keep processing detectors unless this one would fail to find anything.
				if (collector.willAcceptAssignments(conf))
				{
					if (timings != null && !(fad instanceof FieldConfigurationViaAssignmentDetector))
					{
						long t0 = System.nanoTime();
						// The `finally` records the elapsed time even when the detector throws.
						try { fad.findAssignments(harness, fieldsource, collector, index); }
						finally { timings.record(AsmRuleTimings.nameOf(fad), System.nanoTime() - t0); }
					}
					else
						fad.findAssignments(harness, fieldsource, collector, index);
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
				if (_graceful_failures)
					Debug.log.out("CompositeFieldConfigurationDetector.findAssignments - configuration detector failure", re);
				else
					throw re;
			}
		}
	}
}
