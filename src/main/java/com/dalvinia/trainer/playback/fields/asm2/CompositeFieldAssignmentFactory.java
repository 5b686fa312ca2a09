package com.dalvinia.trainer.playback.fields.asm2;

import java.util.Collection;
import java.util.Iterator;

/**
 * Factory that combines multiple internal detectors, reporting the best
 * maximum confidence among them.
 */
public abstract class CompositeFieldAssignmentFactory
	<F extends FieldAssignmentFactory>
	implements FieldAssignmentFactory
{
	/**
	 * The collection must be non-empty, or the first next() throws NoSuchElementException. It is
	 * kept by reference, and its confidence is computed only once here.
	 */
	protected CompositeFieldAssignmentFactory(Collection<? extends F> detectors)
	{
		_detectors = detectors;
		Iterator<? extends F> it = detectors.iterator();
		AssignmentConfidence conf = it.next().getMaximumConfidence();
		while (it.hasNext())
		{
			AssignmentConfidence nextconf = it.next().getMaximumConfidence();
			// Strictly better only, so on ties the earlier detector's value stays.
			if (nextconf.isBetterThan(conf))
			{
				conf = nextconf;
			}
		}
		_confidence = conf;
	}

	@Override
	public AssignmentConfidence getMaximumConfidence()
	{
		return _confidence;
	}

	/**
	 * Internal detectors, in the order supplied to the constructor.
	 */
	protected final Collection<? extends F> _detectors;

	/**
	 * The best maximum confidence among the underlying detectors.
	 */
	private final AssignmentConfidence _confidence;

}
