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
 * Application of completed Assignments to fields.
 * Also takes care of limited dependency ordering of operations to ensure that a field that is a prerequisite dependency of another is configured fully before the dependent fields is configured.
 *
 */
class FieldAssignmentApplicator
{

	/**
	 * Applies an assignment to a field.
	 */
	public void assignField( FieldFacade field, Assignment assignment )
	{
		// A null assignment is never deferred. It still marks the field as assigned, and that can
		// release pending fields.
		if ( assignment != null && !_assigned_fields.containsAll(assignment.getDependancies()) )
		{
			_pending_assignments.put(field, assignment);
		}
		else
		{
			if ( completeAssignment(field, assignment) )
			{
				// Only a newly assigned field can satisfy pending dependencies, so they are
				// rescanned only after success.
				this.resolvePendingAssignments();				
			}
		}

	}
	

	/**
	 * This is the real assignment call.
	 * 
	 * @return True if the assignment completed, otherwise false (throws an exception, logs error)
	 */
	private boolean completeAssignment(FieldFacade field, Assignment assignment)
	{
		if ( assignment != null )
		{
			try
			{
				AssignmentContext context = new UsableContext(field);
				// Equal assignments share one cached instance, so source prerequisites are set up
				// once per equal group while configureField runs for every field.
				Assignment valueassignment = _fullfilled_assignments.get(assignment);
				if ( valueassignment == null ) //consolidate if possible
				{
					assignment.initalizeSourcePrerequisites(context);
					
					// The cache entry is stored before configureField, so it stays even if
					// configuration throws.
					_fullfilled_assignments.put(assignment, assignment);
					
					valueassignment = assignment;
				}
							
				valueassignment.configureField( context );			
			}
			catch ( RuntimeException re )
			{
				// A failed field is not added to the assigned set, so its dependents stay pending
				// until resolveWithUnsatisfiedDependencies forces them.
				Debug.log.out("FieldAssignmentApplicator - could not complete assignment for field: "+field+" to "+assignment, re);
				return false;
			}		
		}
		
		// Returns false when the field was already assigned, which skips the pending rescan.
		return _assigned_fields.add( field );			
	}


	/**
	 * Resolves dependencies for assignments with uncompleted dependencies.
	 * NOTE: You must call resolveWithUnsatisfiedDependencies() or the associated assignments will not be configured.
	 */
	private boolean resolveAndAssignWithUnsatisfiedDependencies(FieldFacade field, Assignment assignment)
	{
		// track dependency completion to deal with possible cyclic field dependencies
		if ( _unsatisfied_resolutions_in_progress.add(field) == false )
			Debug.log.out("FieldAssignmentApplicator - duplicate calls to resolve same field");

		//NOTE: should we include circular dependencies in the completion check.  My guess is no, but havent really thought about it much.
		Set<FieldFacade> dependencies = new HashSet<>(assignment.getDependancies()); //get unsolved pending dependencies
		dependencies.removeAll(_assigned_fields); 
		
		boolean completed_dependency = false;
		
		for ( FieldFacade ff : dependencies )
		{
			//check for a dependent pending assignment 
			Assignment depassignment = _pending_assignments.remove(ff);

			if ( depassignment == null )
			{
				if ( _unsatisfied_resolutions_in_progress.contains(ff) )
				{
					Debug.log.out( new StringBuilder().append("FieldAssignmentApplicator - found circular field assignment dependency between ").
									append(ff).append(" and ").append(field).
									append("(with assignment ").append(assignment).append("). ").
									append("The dependency cycle will be broken arbitrarily.").
									toString() );
				}
			}
			else
			{
				completed_dependency = true;

				//open branches using depth first search
				resolveAndAssignWithUnsatisfiedDependencies(ff, depassignment);				
			}
		}
		
		// Runs even if some dependencies are still unassigned, which breaks any cycle.
		this.completeAssignment( field, assignment );

		_unsatisfied_resolutions_in_progress.remove(field);
		
		// True means other pending entries were removed, so the caller's iterator can no longer be
		// used.
		return completed_dependency;		
	}

	
	/**
	 * Force pending field assignments to be fully instantiated even if they have uncompleted dependencies (ie before the end of the visit).
	 */
	public void resolveWithUnsatisfiedDependencies()
	{
		if ( _pending_assignments.isEmpty() == true )
			return;
		
		boolean iterator_invalidated = false;
		do
		{
			iterator_invalidated = false;
			
			Iterator<Map.Entry<FieldFacade, Assignment>> it = _pending_assignments.entrySet().iterator();
			while ( it.hasNext() )
			{
				Map.Entry<FieldFacade, Assignment> me = it.next();
				FieldFacade field = me.getKey();
				Assignment assignment = me.getValue();
				// The entry is removed first, so the recursive resolution cannot find and complete
				// it a second time.
				it.remove();
				this.resolveAndAssignWithUnsatisfiedDependencies(field, assignment);
				iterator_invalidated = true;
				break; //start over because resolving removes other pending assignments recursively, or adds and removes them through a sub-map
			}
		}
		while ( iterator_invalidated == true );
	}

	
	/**
	 * Check pending assignments to see if all dependencies are resolve (can be configured).
	 * If so, complete the assignments, then check other assignments again until there are no more updates.  
	 */
	private void resolvePendingAssignments()
	{
		if ( _pending_assignments.isEmpty() )
			return;
				
		Set<Map.Entry<FieldFacade, Assignment>> entries = _pending_assignments.entrySet(); 
		while( true )
		{
			boolean rescan = false;
			
			// Completing one entry can satisfy an entry already passed in this scan, so the loop
			// repeats until a scan completes nothing.
			Iterator<Map.Entry<FieldFacade, Assignment>> it = entries.iterator();			
			while ( it.hasNext() )
			{
				Map.Entry<FieldFacade, Assignment> me = it.next();
				Assignment assignment = me.getValue();
				if ( _assigned_fields.containsAll(assignment.getDependancies()) )
				{
					FieldFacade field = me.getKey();
					it.remove();
					this.completeAssignment(field, assignment);
					rescan = true;
					break;
				}
			}

			// the assignment of one field may access another field, it is necessary to check other assignments again for possible completion
			if ( !rescan )
				break;
		}
	}

	
	class UsableContext extends AssignmentContext
	{
		UsableContext(FieldFacade field)
		{
			super(field);
		}
		
		@Override
		public void assignFields(FieldAssignmentMap map)
		{
			if (DEBUG_ASSIGNMENTS)
			{
				Debug.log.out( "FieldAssignmentApplicator - processing assignments for sub-map: "+map );
			}

			map.assignFields(FieldAssignmentApplicator.this);
			
			if (DEBUG_ASSIGNMENTS)
			{
				Debug.log.out( "FieldAssignmentApplicator - sub-map assignments completed for: "+map );
			}
		}

		@Override
		String createUniqueVariableName(String fieldname)
		{
			String varname;
			do
			{
				// Gives names like "# id [2]". The loop ends only if count(fieldname) gives a new
				// number each call. It skips any generated name already counted as a field name.
				varname = "# " + fieldname + " [" + FieldAssignmentApplicator.this._variable_name_counter.count(fieldname) + "]";
			}
			while ( FieldAssignmentApplicator.this._variable_name_counter.getCount(varname) != 0 );
			
			return varname;
		}
	}


	final Counter<String> _variable_name_counter = new Counter<String>();

	private final Set<FieldFacade> _assigned_fields = new HashSet<FieldFacade>();
	private final Set<FieldFacade> _unsatisfied_resolutions_in_progress = new HashSet<FieldFacade>();

	private final Map<FieldFacade, Assignment> _pending_assignments = new HashMap<FieldFacade, Assignment>();
	private final Map<Assignment, Assignment> _fullfilled_assignments = new HashMap<Assignment, Assignment>();
}
