/*
 * Removes the children at given indexes from a composite and keeps them so undo can reinsert them
 * at their original positions. Indexes must be in ascending order. execute removes from the
 * highest index down, and undo inserts from the lowest index up.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iComposite;

import java.util.Collection;
import java.util.Stack;
import java.util.Vector;

public class CompositeDeleteCommand extends Command 
{
    public CompositeDeleteCommand(iComposite composite, int[] arrIndex)
    {
        super("Delete", Object.class);
		
		_indexes = arrIndex;
		_composite = composite;
    }

	public CompositeDeleteCommand(iComposite composite, Collection<Integer> sorted_indexes)
	{
        super("Delete", Object.class);
		
		_composite = composite;
		// Copied in the collection's iteration order, which must already be ascending for both
		// removal and undo to keep positions right.
		_indexes = new int[sorted_indexes.size()];
		int i = 0;
		for(int idx: sorted_indexes)
		{
			_indexes[i++] = idx;
		}
	}

	public CompositeDeleteCommand(iComposite composite, int[] arrIndex, Stack stackListeners)
	{
		super("Delete", Object.class, stackListeners);
		
		_indexes = arrIndex;
		_composite = composite;
	}

	public void execute() throws Exception
	{
		// With no indexes, nothing is removed and no event is sent.
		if(_indexes.length == 0)
		{
			return;
		}
		
		for(int i = 1; i <= _indexes.length; i++)
		{
			// Removing from the highest index first keeps the lower indexes valid. For the indexes
			// {1, 3}, the child at 3 goes first and then the child at 1, leaving _vecDeleted as
			// [c3, c1].
			int j =_indexes[_indexes.length - i];
			
			iComposite child = _composite.childAt(j);
			
			_vecDeleted.addElement(child);
			_composite.remove(child);
		}
		
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
	}
	
	public boolean referencesObject(Object obj)
	{
		// Only the composite itself counts as referenced. Deleted children always give false.
		if (_composite == obj)
		{
			return true;
		}
		else if (_vecDeleted.contains(obj))
		{
			return false;
		}
		
		return false;
	}

	public void prepare()
	{
	}

	public void running()
	{
	}

	public void finish()
	{
	}

	protected void doUndo()
	{
		// children were removed from the last index down, so restore them in ascending order
		for(int i = 1; i <= _indexes.length; i++)
		{
			// Continuing the example {1, 3}: first c1 goes back in at 1, then c3 goes back in at
			// 3. Each child lands where it was because every lower position has already been
			// filled.
			iComposite child = (iComposite) _vecDeleted.elementAt(_indexes.length - i);
			_composite.add(child, _indexes[i-1]);
		}
	}
	
	private int[]		_indexes;
	protected iComposite	_composite;
	
	protected Vector _vecDeleted = new Vector();
}
