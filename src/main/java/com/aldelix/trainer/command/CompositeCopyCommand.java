/*
 * Copies selected children of a composite to the clipboard without changing the composite. The
 * copy cannot be undone, so undo does nothing. The indexes are read from last to first, so the
 * copied vector holds the children in reverse order.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iComposite;

import java.util.Stack;
import java.util.Vector;

public class CompositeCopyCommand extends Command 
{
    public CompositeCopyCommand(iComposite composite, int[] arrIndex)
    {
        super("Copy", Object.class);
		
		_indexes = arrIndex;
		_composite = composite;

		setUndoable(false);
    }

	public CompositeCopyCommand(iComposite composite, int[] arrIndex, Stack stackListeners)
	{
		super("Copy", Object.class, stackListeners);
		
		_indexes = arrIndex;
		_composite = composite;
		
		setUndoable(false);
	}

	public void execute() throws Exception
	{
		// With no indexes, neither the clipboard nor any listener is touched.
		if(_indexes.length == 0)
		{
			return;
		}

		for(int i = 1; i <= _indexes.length; i++)
		{
			// Walks the indexes backwards. For the indexes {1, 4, 6} the vector becomes [child 6,
			// child 4, child 1].
			int j =_indexes[_indexes.length - i];

			_vecCopied.addElement(_composite.childAt(j));
		}

		setClipboard(_vecCopied);

		CommandEvent ev = new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass());
		sendEvent(ev);
	}
	
	public boolean referencesObject(Object obj)
	{
		// Only the composite itself counts as referenced. Copied children always give false.
		if (obj == _composite)
		{
			return true;
		}
		else if (_vecCopied.contains(obj))
		{
			return false;
		}
		
		return false;
	}

	protected void doUndo()
	{
	}
	
	private int[]		_indexes;
	private iComposite	_composite;
	
	private Vector _vecCopied = new Vector();
}
