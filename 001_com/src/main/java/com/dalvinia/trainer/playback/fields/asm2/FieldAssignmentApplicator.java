package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.util.Counter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for ensuring that dependencies are satisified.
 */
class FieldAssignmentApplicator {
	/**
	 * A null assignment completes at once and marks the field assigned without configuring it.
	 * Otherwise the field waits until every dependency is assigned. A later pending assignment for
	 * the same field replaces the earlier one.
	 */
	public void assignField(FieldFacade field, Assignment assignment) {
		if(assignment == null || _assigned_fields.containsAll(assignment.getDependancies())) {
			// Only a newly assigned field can unblock pending assignments, so redundant ones skip
			// the rescan.
			if(completeAssignment(field, assignment)) {
				resolvePendingAssignments();
			} //unimportant redundant assignments, just ignore them
		} else {
			_pending_assignments.put(field, assignment); //assignment callbacks will be called after its dependencies are processed
		}
	}
	/**
	 * @return true for unique assignments
	 */
	private boolean completeAssignment(FieldFacade field, Assignment assignment) {
		if(assignment != null) {
			try {
				AssignmentContext context = new UsableContext(field);
				// Equal assignments share the first instance, so source prerequisites are
				// initialized once and later equal ones configure through it.
				Assignment valueassignment = _fullfilled_assignments.get(assignment);
				if(valueassignment == null) {
					assignment.initalizeSourcePrerequisites(context);
					_fullfilled_assignments.put(assignment, assignment);
					valueassignment = assignment;
				}
				valueassignment.configureField(context);
			} catch(RuntimeException re) {
				Debug.log.out("FieldAssignmentApplicator - could not complete assignment for field: "+field+" to "+assignment, re);
				return false;
			}
		}
		// Returns false when the field was already assigned.
		return _assigned_fields.add(field);
	}
	private boolean resolveAndAssignWithUnsatisfiedDependencies(FieldFacade field, Assignment assignment) {
		// The in-progress set lets a missing pending entry be recognized as a dependency cycle.
		if(!_unsatisfied_resolutions_in_progress.add(field)) {
			Debug.log.out("FieldAssignmentApplicator - duplicate calls to resolve same field");
		}
		Set<FieldFacade> dependencies = new HashSet<FieldFacade>(assignment.getDependancies());
		dependencies.removeAll(_assigned_fields);
		boolean completed_dependency = false;
		for(FieldFacade ff : dependencies) {
			// Taking the entry out of the pending map before recursing means each assignment is
			// resolved once, and it is what breaks cycles.
			Assignment depassignment = _pending_assignments.remove(ff); //avoid concurrent modification exceptions
			if(depassignment == null) {//this could occur when a dependency already encournted and removed has a dependency of its own which zeroed in on one prior dependency
				if(_unsatisfied_resolutions_in_progress.contains(ff)) {
					Debug.log.out("FieldAssignmentApplicator - found circular field assignment dependency between "+ff+" and "+field+"(with assignment "+assignment+"). The dependency cycle will be broken arbitrarily.");
				}
				continue;
			}
			completed_dependency = true;
			resolveAndAssignWithUnsatisfiedDependencies(ff, depassignment);
		}
		// The field is completed even if some dependencies never were.
		completeAssignment(field, assignment);
		_unsatisfied_resolutions_in_progress.remove(field);
		
		return completed_dependency;
	}
	
	/**
	 * This compensates for assignments having dependences on ones which were not provided.
	 */
	public void resolveWithUnsatisfiedDependencies() {
		if(_pending_assignments.isEmpty())
			return;
			
		//the dependencies have precedence
		boolean iterator_invalidated;
		// A resolution removes other pending entries recursively, or adds and removes them through
		// a sub-map, which invalidates this iterator. The scan therefore restarts after each one.
		do {
			iterator_invalidated = false; //this is to detect concurrent field resolution

			Iterator<Map.Entry<FieldFacade, Assignment>> it = _pending_assignments.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<FieldFacade, Assignment> me = it.next();
				FieldFacade field = me.getKey();
				Assignment assignment = me.getValue();
				
				// Removed before resolving so the recursion cannot pick this entry up again.
				it.remove();
				resolveAndAssignWithUnsatisfiedDependencies(field, assignment);
				iterator_invalidated = true;
				break;
			}
		} while(iterator_invalidated);
		//resolved all left over pending assignments!
	}
	private void resolvePendingAssignments() {
		if(_pending_assignments.isEmpty())
			return; //no more
		
		Set<Map.Entry<FieldFacade, Assignment>> entries = _pending_assignments.entrySet();
		boolean rescan;
		// Completing one entry can satisfy another that was already passed over, so passes repeat
		// until one completes nothing.
		do {
			rescan = false;
			Iterator<Map.Entry<FieldFacade, Assignment>> it = entries.iterator();
			while(it.hasNext()) {
				Map.Entry<FieldFacade, Assignment> me = it.next();
				Assignment assignment = me.getValue();
				if(_assigned_fields.containsAll(assignment.getDependancies())) {
					FieldFacade field = me.getKey();
					it.remove();
					completeAssignment(field, assignment);
					rescan = true;
					break;
				}
			}
		} while(rescan);
	}
	class UsableContext extends AssignmentContext {
		UsableContext(FieldFacade field) { 
			super(field);
		}
		@Override
		String createUniqueVariableName(String fieldname) {
			String varname;
			do {
				// The loop keeps drawing numbers from the counter while the candidate name itself
				// has a nonzero count.
				varname = "# "+fieldname+" ["+_variable_name_counter.count(fieldname)+"]";
			} while(_variable_name_counter.getCount(varname)!=0); //just in case someone actually named the variable "# my_param [1]" and we had 2 "my_param" fields
			return varname;
		}
		@Override
		public void assignFields(FieldAssignmentMap map) {
			if(DEBUG_ASSIGNMENTS) {
				Debug.log.out("FieldAssignmentApplicator - processing assignments for sub-map: "+map);
			}
			map.assignFields(FieldAssignmentApplicator.this);
			if(DEBUG_ASSIGNMENTS) {
				Debug.log.out("FieldAssignmentApplicator - sub-map assignments completed for: "+map);
			}
		}
	}
	final Counter<String> _variable_name_counter = new Counter<String>();
	
	private final Set<FieldFacade> _assigned_fields = new HashSet<FieldFacade>();
	private final Set<FieldFacade> _unsatisfied_resolutions_in_progress = new HashSet<FieldFacade>();
	private final Map<FieldFacade, Assignment> _pending_assignments = new HashMap<FieldFacade, Assignment>();
	/**
	 * This is just needed in order to prevent a slightly confusing side-effect instance of Assignments with different dependecies dependeing weather or not other fields have
	 * also had their assignments resolved.
	 */
	private final Map<Assignment, Assignment> _fullfilled_assignments = new HashMap<Assignment, Assignment>();
}
