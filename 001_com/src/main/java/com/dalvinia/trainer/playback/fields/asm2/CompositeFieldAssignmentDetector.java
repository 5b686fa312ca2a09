/*
 * Runs a collection of assignment detectors in order against one field source, and all of them
 * feed one shared collector. It reports no equivalency families of its own. When a detector
 * throws, the exception is either rethrown or logged and skipped, depending on graceful_failures,
 * but cancellation always propagates.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.util.progress.CancelledOperationException;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class CompositeFieldAssignmentDetector
	extends CompositeFieldAssignmentFactory<FieldAssignmentDetector>
	implements FieldAssignmentDetector
{

	public CompositeFieldAssignmentDetector(
		Collection<FieldAssignmentDetector> detectors,
		boolean graceful_failures)
	{
		super(detectors);
		_graceful_failures = graceful_failures;
	}
	
	@Override
	public void findAssignments(
		FieldSource fieldsource,
		AssignmentSource source,
		AssignmentCollector collector)
	{
		for (FieldAssignmentDetector fad : _detectors)
		{
			try
			{
				AssignmentConfidence conf = fad.getMaximumConfidence();
				
				// A refused detector is skipped while the composite's best confidence is still
				// better than its own, because a later detector may be accepted. If a detector
				// holding the composite's best confidence is refused, the loop stops. Example: the
				// composite's best is DEFINITE; a refused PARTIAL detector continues the loop, and
				// a refused DEFINITE detector breaks it.
				if (collector.willAcceptAssignments(conf))
				{
					fad.findAssignments(fieldsource, source, collector);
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
				// This is caught ahead of the RuntimeException handler, so a cancellation is never
				// logged and swallowed in graceful mode.
				throw coe;
			}
			catch (RuntimeException re)
			{
				if (!_graceful_failures)
				{
					throw re;
				}
				Debug.log.out("CompositeFieldAssignmentDetector.findAssignments - assignment detector failure:", re);
			}
		}
	}


	@Override
	public Set<String> getFieldEquivalencyFamilies()
	{
		return Collections.emptySet();
	}
	
	private final boolean _graceful_failures; 

}
