/*
 * Removes children like a delete and also puts the removed children on the clipboard. Because of
 * that, undo, inherited from the delete command, puts them back.
 */
package com.aldelix.trainer.command;

import com.aldelix.model.iComposite;

import java.util.Stack;

public class CompositeCutCommand extends CompositeDeleteCommand
{
    public CompositeCutCommand(iComposite composite, int[] arrIndex)
    {
        super(composite, arrIndex);

		// Renames the command from the inherited "Delete" name.
		setName("Cut URL");
    }

	public CompositeCutCommand(iComposite composite, int[] arrIndex, Stack stackListeners)
	{
		super(composite, arrIndex, stackListeners);

		setName("Cut URL");
	}

	@Override
	public void execute() throws Exception
	{
		super.execute();

		// _vecDeleted holds the removed children in reverse index order, and the clipboard
		// receives them in that order.
		setClipboard(_vecDeleted);
	}

	@Override
	public void prepare()
	{
	}

	@Override
	public void running()
	{
	}

	@Override
	public void finish()
	{
	}
}
