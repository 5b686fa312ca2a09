/*
 * Holds one assignment collector per field facade; callers add or merge collectors, then hand each
 * field's best assignment to an applicator, look up a single field, or prune fields whose best
 * assignment does nothing. Iterating methods lock the map itself, which the optional synchronized
 * wrapper requires.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Maps each field to the collector holding its candidate assignments.
 *
 */
public class FieldAssignmentMap {
    private final Map<FieldFacade, AssignmentCollector> _assignments;

    /**
     * When enable_concurrent is true, single calls go through Collections.synchronizedMap, whose
     * iterations must be guarded by locking the map itself, hence the synchronized blocks in
     * assignFields and pruneNoOps.
     */
    public FieldAssignmentMap(boolean enable_concurrent) {
        Map<FieldFacade, AssignmentCollector> assignments = new HashMap<FieldFacade, AssignmentCollector>();
        if (enable_concurrent) {
            assignments = Collections.synchronizedMap(assignments);
        }
        _assignments = assignments;
    }

    public void assignFields(FieldAssignmentApplicator applicator) {
        synchronized (_assignments) {
            for (Map.Entry<FieldFacade, AssignmentCollector> me : _assignments.entrySet()) {
                applicator.assignField(me.getKey(), me.getValue().getBestAssignment());
            }
        }
    }
    public void addAssignment(FieldFacade field, AssignmentCollector assignment) {
        if (null == field) {
            throw new NullPointerException("field");
        }
        if (null == assignment) {
            throw new NullPointerException("assignment");
        }
        // Adding an equal field again replaces its earlier collector; the collectors are not
        // combined.
        _assignments.put(field, assignment);
    }
    public void mergeAssignments(FieldAssignmentMap fields) {
        // For fields present in both maps, the other map's collector replaces this one's.
        _assignments.putAll(fields._assignments);
    }
    public Set<FieldFacade> getFields() {
        // The view is read-only but backed by the map, so later adds and prunes show through it.
        return Collections.unmodifiableSet(_assignments.keySet());
    }
    public Assignment getBestAssignment(FieldFacade field) {
        AssignmentCollector collector = _assignments.get(field);
        if (null == collector) {
            return null;
        }
        return collector.getBestAssignment();
    }

    public int size() {
        return _assignments.size();
    }

    /**
     * Removes any no-ops from the map.
     * Namely, removes all fields for which the best assignment
     *  is missing or can be pruned as a no-op.
     *
     * @return {@code true} if this map is empty following the operation
     */
    public boolean pruneNoOps() {
        synchronized (_assignments) {
            Iterator<Map.Entry<FieldFacade, AssignmentCollector>> it = _assignments.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<FieldFacade, AssignmentCollector> me = it.next();
                AssignmentCollector ac = me.getValue();
                final Assignment best = ac.getBestAssignment();
                // Removing through the iterator keeps the loop valid while entries are dropped.
                if (null == best || best.canPruneAsNoOp(me.getKey())) {
                    it.remove();
                }
            }
            return _assignments.isEmpty();
        }
    }
}
