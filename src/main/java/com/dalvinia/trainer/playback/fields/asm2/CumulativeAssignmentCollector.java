/*
 * Keeps every assignment offered, grouped per confidence level in an EnumMap that iterates in the
 * enum's declaration order. It never refuses assignments, so detectors keep offering all their
 * candidates. The best result is the first assignment under the earliest-declared confidence level
 * that has any.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CumulativeAssignmentCollector implements AssignmentCollector
{
	public CumulativeAssignmentCollector ()
	{
		
	}
	@Override
	public void addAssignment (final Assignment assignment,
							   final AssignmentConfidence confidence)
	{
		// A null confidence then fails inside EnumMap.put with a NullPointerException.
		if (assignment == null)
			throw new NullPointerException ("assignment");
		
		List<Assignment> assignments = this._assignments.get (confidence);
		if (assignments == null) {
			assignments = new ArrayList<Assignment> (5);
			this._assignments.put (confidence, assignments);
		}
		assignments.add (assignment);
	}
	@Override
	public Assignment getBestAssignment ()
	{
		// If two levels hold assignments, the level declared first in AssignmentConfidence wins,
		// and within it the first assignment added.
		if (!this._assignments.isEmpty ()) {
			for (List<Assignment> list : this._assignments.values ()) {
				if (!list.isEmpty ()) {
					return list.get (0);
				}
			}
		}
		return null;
	}
	@Override
	public AssignmentConfidence getBestConfidence ()
	{
		if (!this._assignments.isEmpty ()) {
			for (Map.Entry<AssignmentConfidence,List<Assignment>> me : this._assignments.entrySet ()) {
				if (!me.getValue ().isEmpty ()) {
					return me.getKey ();
				}
			}
		}
		return null;
	}
	public boolean hasMetConfidence (final AssignmentConfidence confidence)
	{
		if (confidence == null)
			throw new NullPointerException ("confidence");
		
		final AssignmentConfidence best_confidence = getBestConfidence ();
		// Earlier-declared confidences rank higher, so this is met when the best level is the
		// given one or any level declared before it. An empty collector never meets it.
		if (best_confidence != null && best_confidence.compareTo (confidence) <= 0)
			return true;
		return false;
	}
	@Override
	public boolean willAcceptAssignments (final AssignmentConfidence best_confidence)
	{
		return true;
	}
	/**
	 * Each returned collection is a read-only view over the live list, so later additions show
	 * through. Levels with no assignments are left out.
	 */
	public Map<AssignmentConfidence,Collection<Assignment>> getAssignmentsByConfidence ()
	{
		if (this._assignments.isEmpty ()) {
			return Collections.<AssignmentConfidence,Collection<Assignment>>emptyMap ();
		}
		
		final Map<AssignmentConfidence,Collection<Assignment>> values = 
			new EnumMap<AssignmentConfidence,Collection<Assignment>> (AssignmentConfidence.class);
		
		for (Map.Entry<AssignmentConfidence,List<Assignment>> me : this._assignments.entrySet ()) {
			final List<Assignment> assignments = me.getValue ();
			if (assignments.isEmpty ())
				continue;
			values.put (me.getKey (), Collections.unmodifiableCollection (assignments));
		}
		return values;
	}
	
	private final Map<AssignmentConfidence,List<Assignment>> _assignments = 
		new EnumMap<AssignmentConfidence,List<Assignment>> (AssignmentConfidence.class);
}
