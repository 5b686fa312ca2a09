/*
 * Records every assignment a detector offers, grouped by confidence in an EnumMap, so queries see
 * the levels in enum declaration order. addAssignment appends to a per-level list in arrival
 * order. willAcceptAssignments always says yes, so detectors that loop while the collector accepts
 * run to the end. getBestAssignment and getBestConfidence take the first non-empty level, treating
 * a lower ordinal as higher confidence, and hasMetConfidence builds on that same ordering.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * {@link AssignmentCollector} that collects all assignments made for later querying.
 */
public class CumulativeAssignmentCollector implements AssignmentCollector
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void addAssignment(Assignment assignment, AssignmentConfidence confidence)
    {
        // A null confidence also fails, because EnumMap.get(null) returns null and the following
        // put rejects the null key with a NullPointerException.
        if (assignment==null) throw new NullPointerException("assignment");
        List<Assignment> assignments=_assignments.get(confidence);
        if (assignments==null)
        {
            assignments=new ArrayList<Assignment>(5);//doesn't expect to be called many times per confidence level
            _assignments.put(confidence, assignments);
        }
        assignments.add(assignment);
    }
    
    /**
     * Get the {@link Assignment} with the most confidence.
     */
    @Override
    public Assignment getBestAssignment()
    {
        // EnumMap iterates keys in ordinal order, so the first non-empty list belongs to the
        // lowest-ordinal level, and within it the assignment added earliest wins.
        if (!_assignments.isEmpty())
        {
            for (List<Assignment> best: _assignments.values())
            {
                if (best.isEmpty()) continue;
                return best.get(0);
            }
        }
        return null;
    }
    
    @Override
    public AssignmentConfidence getBestConfidence()
    {
        if (!_assignments.isEmpty())
        {
            for(Map.Entry<AssignmentConfidence, List<Assignment>> me: _assignments.entrySet())
            {
                if (me.getValue().isEmpty()) continue;
                return me.getKey();
            }
        }
        return null;
    }
    
    /**
     * Returns true if assignments were made with at least a given confidence level.
     * 
     * @param confidence
     *            The level of confidence to query.
     */
    public boolean hasMetConfidence(AssignmentConfidence confidence)
    {
        if (confidence==null) throw new NullPointerException("confidence");
        AssignmentConfidence best=getBestConfidence();
        // Enum compareTo compares ordinals: if the best level has ordinal 1, a query at ordinal 2
        // gives 1-2<0 and returns true, while a query at ordinal 0 returns false. With no
        // assignments at all, the result is false.
        return best!=null && best.compareTo(confidence)<=0;
    }
    
    @Override
    public boolean willAcceptAssignments(AssignmentConfidence best_confidence)
    {
        return true;//just keep getting all the assignments
    }
    
    public Map<AssignmentConfidence, Collection<Assignment>> getAssignmentsByConfidence()
    {
        // With nothing recorded, an immutable empty map is returned. Otherwise a new EnumMap is
        // built whose values are read-only views of the live lists, so assignments added later
        // show through them.
        if (_assignments.isEmpty()) return Collections.emptyMap();
        Map<AssignmentConfidence, Collection<Assignment>> values=new EnumMap<AssignmentConfidence, Collection<Assignment>>(AssignmentConfidence.class);
        for (Map.Entry<AssignmentConfidence, List<Assignment>> me: _assignments.entrySet())
        {
            List<Assignment> assignments=me.getValue();
            if (assignments.isEmpty()) continue;
            values.put(me.getKey(), Collections.<Assignment>unmodifiableCollection(assignments));
        }
        return values;
    }
    
    private final Map<AssignmentConfidence, List<Assignment>> _assignments=new EnumMap<AssignmentConfidence, List<Assignment>>(AssignmentConfidence.class);
}
