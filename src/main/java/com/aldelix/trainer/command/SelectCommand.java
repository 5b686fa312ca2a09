/*
 * Non-undoable command whose execute only fires a SELECT event carrying the target class; it
 * references no objects.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;

public class SelectCommand extends Command {

	public SelectCommand(Class target_class) {
		super("Select", target_class);
		setUndoable(false);
	}

	public void execute() throws Exception {
		super.execute(new CommandEvent(this, CommandEvent.SELECT, getTargetClass()));
	}

	protected void doUndo() {
	}

	public boolean referencesObject(Object o) {
		return false;
	}
}
