package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A <code>FieldAssignmentMap</code> maps field assignments.
 * Field assignments are tracked down the parent-child relationship
 * so that childless parents can replaced with childrens' assignments.
 * Only the <i>be</i>st assignment is retained.
 * 
 */
public class FieldAssignmentMap {
	
	public void assignFields(FieldAssignmentApplicator applicator) {
		for (Map.Entry<FieldFacade, AssignmentCollector> entry : _assignments.entrySet()) {
			applicator.assignField(entry.getKey(), entry.getValue().getBestAssignment());
		}
	}

	public void addAssignment(FieldFacade field, AssignmentCollector assignment) {
		if (field == null) {
			throw new NullPointerException("field");
		}
		if (assignment == null) {
			throw new NullPointerException("assignment");
		}
		// A second collector for the same field replaces the first.
		_assignments.put(field, assignment);
	}
	
	/**
	 * Add the entries from the other map to this map.
	 * @param other the other map, not <code>null</code>
	 */
	public void mergeAssignments(FieldAssignmentMap other) {
		// Where both maps hold a field, the other map's collector wins.
		_assignments.putAll(other._assignments);
	}
	
	public Set<FieldFacade> getFields() {
		return Collections.unmodifiableSet(_assignments.keySet());
	}
	
	public Assignment getBestAssignment(FieldFacade field) {
		AssignmentCollector collector = _assignments.get(field);
		if (collector == null) return null;
		return collector.getBestAssignment();
	}
	
	public int size() {
		return _assignments.size();
	}
	
	public boolean pruneNoOps() {
		Iterator<Map.Entry<FieldFacade, AssignmentCollector>> i = _assignments.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<FieldFacade, AssignmentCollector> entry = i.next();
			Assignment a = entry.getValue().getBestAssignment();
			// Fields with no best assignment, such as those kept by map-all mode, are always
			// removed.
			if (a == null || a.canPruneAsNoOp(entry.getKey())) {
				i.remove();
			}
		}
		// True when nothing is left to apply.
		return _assignments.isEmpty();
	}
	
	private final Map<FieldFacade,AssignmentCollector> _assignments = new HashMap<FieldFacade,AssignmentCollector>();

}
