/*
 * Assigns a field by applying a map of assignments to its child fields. Nothing is set on the
 * field itself: the children are assigned during the prerequisite step, and configureField does
 * nothing.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

public class CompoundFieldAssignment
	extends Assignment
{
	public CompoundFieldAssignment(FieldAssignmentMap children)
	{
		_children = children;
	}

	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context)
	{
		context.assignFields(_children);
	}
	
	@Override
	public void configureField(AssignmentContext context)
	{
	}
	
	@Override
	public boolean canPruneAsNoOp(FieldFacade ff)
	{
		// Whether this assignment can be pruned depends only on the child map's pruneNoOps result;
		// ff is not consulted.
		return _children.pruneNoOps();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!super.equals(obj))
		{
			return false;
		}
		
		CompoundFieldAssignment that = (CompoundFieldAssignment)obj;
		// Equality compares only the children's fields, while hashCode uses the child map's own
		// hash.
		return this._children.getFields().equals(that._children.getFields());
	}

	@Override
	public int hashCode()
	{
		return super.hashCode() ^ _children.hashCode();
	}
	
	/**
	 * Assignments of the child fields.
	 */
	private final FieldAssignmentMap _children;

}
