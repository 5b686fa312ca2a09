/*
 * Removes one field from a data set and keeps its name and values so undo can add it back. The
 * field name is read from the index once, at construction.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;

public class DeleteFieldFromDataSetCommand extends Command {
	private DataSet _set;
	private String _name;
	private String[] _values;


	public DeleteFieldFromDataSetCommand(DataSet set, int index) {
		super("Remove field from a DataSet", set.getClass());
		_set = set;
		_name = set.getField(index);
	}


	public void execute() throws Exception {
		// The values are read on every execute, just before the field is removed.
		_values = _set.getValues(_name);
		_set.removeField(_name);
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, _set.getClass()));
	}


	protected void doUndo() {
		_set.addField(_name);
		_set.setValues(_name, _values);
	}


	public boolean referencesObject(Object o) {
		return _set.equals(o);
	}
}
