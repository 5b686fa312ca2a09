/*
 * Runs a collection of configuration detectors in order against one harness and field source, and
 * all of them feed one shared collector. Cancellation always propagates; other runtime failures
 * are rethrown or logged per graceful_failures.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.util.progress.CancelledOperationException;

import java.util.Collection;

public class CompositeFieldConfigurationDetector
	extends CompositeFieldAssignmentFactory<FieldConfigurationDetector>
	implements FieldConfigurationDetector
{
	
	public CompositeFieldConfigurationDetector(
		Collection<? extends FieldConfigurationDetector> detectors,
		boolean graceful_failures)
	{
		super(detectors);
		_graceful_failures = graceful_failures;
	}

	@Override
	public void findAssignments(
		FieldAssignmentHarness harness,
		FieldSource fieldsource,
		AssignmentCollector collector)
	{
		for (FieldConfigurationDetector fad : _detectors)
		{
			try
			{
				AssignmentConfidence conf = fad.getMaximumConfidence();
				
				// The skip rule matches the assignment composite. Refused detectors are passed
				// over while a better confidence remains in the group. The loop ends when a
				// detector holding the group's best confidence is refused.
				if (collector.willAcceptAssignments(conf))
				{
					fad.findAssignments(harness, fieldsource, collector);
					continue;
				}
				else if (getMaximumConfidence().isBetterThan(conf))
				{
					continue;
				}
				break;
			}
			catch (CancelledOperationException coe)
			{
				throw coe;
			}
			catch (RuntimeException re)
			{
				if (!_graceful_failures)
				{
					throw re;
				}
				Debug.log.out("CompositeFieldConfigurationDetector.findAssignments - configuration detector failure", re);
			}
		}
	}
	
	private final boolean _graceful_failures; 

}
